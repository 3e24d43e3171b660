/* Stand-in for PacketEvents' UserProfile. */
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public record UserProfile(UUID uuid, String name) {
}
