/* The start: plays the Paper server's part with the stand-ins and runs the plugin whose plugin.yml is on
 * the classpath through a short scene. It computes no check result itself; what the plugin logs and
 * sends to the op is printed. */
package example;

import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class Start {

    private Start() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(Files.createTempDirectory("bedrockguard-server").toFile(), true);
        World world = server.getWorld();
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        server.loadPlugin();
        server.startTicking();

        Player op = server.join("Admin", new Location(world, 6.5, 64, 6.5));
        op.setOp(true);
        Player steve = server.joinBedrock("Steve", new Location(world, 0.5, 64, 0.5), "ANDROID", "TOUCH");
        Player alex = server.join("Alex", new Location(world, 0.5, 64, 6.5));

        System.out.println("-- Steve breaks five blocks at once");
        for (int x = -2; x <= 2; x++) {
            server.breakBlock(steve, world.getBlockAt(x, 63, -3));
        }
        System.out.println("-- Steve hits Alex from six blocks away");
        server.hit(steve, alex);
        Thread.sleep(1500);

        System.out.println("-- Admin: /bguard info Steve");
        server.dispatchCommand(op, "bguard info Steve");
        System.out.println("-- Admin: /bguard stats");
        server.dispatchCommand(op, "bguard stats");
        server.shutdown();
    }
}
