/*
 * Builds a fresh server in a temporary directory, lays the floor, optionally seeds the plugin's
 * config.yml, hooks the root logger and only then loads the plugin. This order puts a seeded
 * config in place before enable and captures the plugin's own startup lines. Tests then act
 * through the helpers: joining players, feeding client packets and running ticks. They read back
 * through the same helpers: log lines, delivered packets and violation levels. Closing shuts the
 * server down.
 */
package alnoria.bedrockguard;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Starts the stand-in server on a stone floor at y 63 with BedrockGuard enabled, and drives it by host calls. */
final class Harness implements AutoCloseable {

    final Server server;
    final World world;
    final Path root;
    /**
     * A copy-on-write list, so logged can stream it while other threads keep appending.
     */
    final List<String> log = new CopyOnWriteArrayList<>();

    Harness() throws Exception {
        this("");
    }

    /** configYaml, when not empty, is written as the data folder's config.yml before enabling. */
    Harness(String configYaml) throws Exception {
        root = Files.createTempDirectory("bguard");
        server = new Server(root.toFile(), true);
        world = server.getWorld();
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                // Feet at y 64 stand on this floor, which is why joins and moves use y 64.
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        // Written before loadPlugin so the plugin reads it at enable. With an empty string nothing
        // is written, and LifecycleTest shows the plugin then writes its own default config.
        if (!configYaml.isEmpty()) {
            Files.createDirectories(root.resolve("plugins/BedrockGuard"));
            Files.writeString(root.resolve("plugins/BedrockGuard/config.yml"), configYaml);
        }
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage gives the message before any parameter substitution, so logged
                // matches that raw text.
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.loadPlugin();
    }

    Location at(double x, double y, double z) {
        return new Location(world, x, y, z);
    }

    Player bedrock(String name) {
        // Centered on block 0,0 atop the floor. The ANDROID and TOUCH arguments reappear in log
        // lines as ANDROID/TOUCH.
        return server.joinBedrock(name, at(0.5, 64, 0.5), "ANDROID", "TOUCH");
    }

    Player java(String name, double z) {
        // Java players all stand at x 0.5 on the floor, so z alone sets their distance from a
        // Bedrock player at z 0.5.
        return server.join(name, at(0.5, 64, z));
    }

    void send(Player player, PacketTypeCommon type, int times) {
        for (int i = 0; i < times; i++) {
            server.receive(player, new PacketWrapper(type));
        }
    }

    void move(Player player, double x, double y, double z) {
        // The two flags mark a position-only update, so the zero yaw and pitch carry no meaning.
        // look below does the reverse, with zero coordinates.
        server.receive(player, new WrapperPlayClientPlayerFlying(true, false,
                new com.github.retrooper.packetevents.protocol.world.Location(x, y, z, 0, 0)));
    }

    void look(Player player, float yaw, float pitch) {
        server.receive(player, new WrapperPlayClientPlayerFlying(false, true,
                new com.github.retrooper.packetevents.protocol.world.Location(0, 0, 0, yaw, pitch)));
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    boolean logged(String text) {
        // A substring match over everything logged since the harness started, so a false result
        // means no earlier line in the test matched either.
        return log.stream().anyMatch(line -> line.contains(text));
    }

    List<PacketTypeCommon> delivered(Player player) {
        return PacketEvents.getAPI().getPlayerManager().getUser(player).getDeliveredPackets().stream()
                .map(PacketWrapper::getPacketType).toList();
    }

    static double vl(Player player, String check) {
        return BedrockGuardApi.getViolationLevel(player, check);
    }

    /** The three-second join grace, which the movement checks wait out. */
    static void waitGrace() throws InterruptedException {
        // Waits in real time rather than server ticks, with 100 ms beyond the three seconds as
        // margin.
        Thread.sleep(3100);
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
