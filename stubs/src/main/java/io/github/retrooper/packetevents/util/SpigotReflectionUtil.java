/* Stand-in for PacketEvents' SpigotReflectionUtil. */
package io.github.retrooper.packetevents.util;

import org.bukkit.Bukkit;

public final class SpigotReflectionUtil {

    private SpigotReflectionUtil() {}

    /** The server's next entity id, so a fake entity never shares one with a real entity. */
    public static int generateEntityId() {
        return Bukkit.getServer().nextEntityId();
    }
}
