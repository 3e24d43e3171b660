/*
 * Follows a violation from flag to outcome: levels that add up and decay, and alerts to operators.
 * It also covers a kick once the configured maximum is passed, cancellation by a ViolationEvent
 * listener, and a Discord webhook post. Flags come from Nuker bursts on the floor row at z -4, and
 * each test passes its own config to the harness.
 */
package alnoria.bedrockguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class ViolationTest {

    /** Breaks count blocks of the floor in one burst, starting at x. */
    private static void nuke(Harness h, Player player, int x, int count) {
        // Runs with no ticks in between, so a count of 3 or more flags from the third break on,
        // once per extra block.
        for (int i = 0; i < count; i++) {
            h.server.breakBlock(player, h.world.getBlockAt(x + i, 63, -4));
        }
    }

    @Test
    void levelsAddUpDecayAlertAndPunishUnlessCancelled() throws Exception {
        try (Harness h = new Harness("violations:\n  decay-per-second: 1.0\npunish:\n  max-vl: 2\n")) {
            h.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onViolation(ViolationEvent event) {
                    // Cancelling every Scaffold event keeps the floating placement below from
                    // raising the level or being logged.
                    event.setCancelled(event.getCheck().equals("Scaffold"));
                }
            }, h.server.getPlugin(BedrockGuard.class));
            Player op = h.server.join("Admin", h.at(5, 64, 5));
            op.setOp(true);
            Player steve = h.bedrock("Steve");

            h.server.placeBlock(steve, h.world.getBlockAt(0, 70, 0), h.world.getBlockAt(0, 69, 0), Material.DIRT);
            assertEquals(0.0, Harness.vl(steve, "Scaffold"));
            assertFalse(h.logged("Scaffold"));

            // Four breaks in one burst flag twice at 0.5 each. Decay between the two flags keeps
            // the level just under 1.0.
            nuke(h, steve, -8, 4);
            double level = Harness.vl(steve, "Nuker");
            assertTrue(level > 0.9 && level <= 1.0, "two flags of 0.5: " + level);
            assertTrue(op.getMessages().stream().anyMatch(m -> m.contains("Steve §7failed §cNuker")));
            Thread.sleep(300);
            // Decay of 1.0 per second takes about 0.3 off during 300 ms of wall-clock sleep; the
            // test asks for more than 0.2.
            assertTrue(Harness.vl(steve, "Nuker") < level - 0.2);

            h.server.dispatchCommand(op, "bguard alerts");
            int seen = op.getMessages().size();
            // Five more breaks, starting at x 0 clear of the first burst, flag three times for
            // 1.5. That pushes the level from about 0.7 to about 2.2, past the max-vl of 2, while
            // the op, with alerts off, gets no message.
            nuke(h, steve, 0, 5);
            assertEquals(seen, op.getMessages().size());
            h.ticks(1);
            // The kick is checked only after a tick; by then the console has run the kick command
            // naming the check.
            assertTrue(h.logged("CONSOLE ran: kick Steve Unfair advantage (Nuker)"));
        }
    }

    @Test
    void discordGetsEscapedJsonOncePerInterval() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each posted body is queued. Status 204 with length -1 sends a reply with no body.
        hook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        String url = "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook";
        try (Harness h = new Harness("discord:\n  webhook-url: " + url + "\n  min-interval-seconds: 60\n")) {
            Player steve = h.server.joinBedrock("Ste_ve", h.at(0.5, 64, 0.5), "IOS", "TOUCH");
            nuke(h, steve, -8, 4);
            String post = posts.poll(5, TimeUnit.SECONDS);
            // The underscore in Ste_ve is escaped for markdown as \_, and that backslash is
            // doubled for JSON. An empty allowed_mentions parse list keeps the post from pinging
            // anyone.
            assertEquals("{\"username\":\"BedrockGuard\",\"allowed_mentions\":{\"parse\":[]},"
                    + "\"content\":\"**Ste\\\\_ve** failed **Nuker** (VL 0.5): 3 blocks in one tick [IOS/TOUCH]\"}", post);
            // The second Nuker flag from the same burst falls inside the 60-second interval, so
            // nothing more is posted.
            assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            hook.stop(0);
        }
    }
}
