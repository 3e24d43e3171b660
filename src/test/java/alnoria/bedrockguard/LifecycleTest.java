/*
 * Covers the plugin from enable to player quit: the default config and startup log, and which
 * joining players get tracked. It also covers the capped free edition, switched on by a marker
 * file, and the fallback for an unknown language. Each test reads the harness log and
 * BedrockGuardApi's tracking state.
 */
package alnoria.bedrockguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LifecycleTest {

    @Test
    void enableWritesConfigRegistersCommandAndLogs() throws Exception {
        try (Harness h = new Harness()) {
            assertTrue(Files.readString(h.root.resolve("plugins/BedrockGuard/config.yml")).contains("max-distance"));
            assertTrue(h.logged("Enabled: checking Bedrock players."));
            Player op = h.server.join("Admin", h.at(0, 64, 0));
            op.setOp(true);
            h.server.dispatchCommand(op, "bguard");
            // With no subcommand, the first reply is the usage line.
            assertTrue(op.getMessages().get(0).contains("/bguard alerts | info <player>"));
        }
    }

    @Test
    void bedrockPlayersAreTrackedUntilTheyQuit() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            Player alex = h.java("Alex", 3);
            assertTrue(h.logged("Checking Steve (ANDROID, TOUCH)."));
            assertTrue(BedrockGuardApi.isTracked(steve));
            assertFalse(BedrockGuardApi.isTracked(alex));
            h.server.quit(steve);
            assertFalse(BedrockGuardApi.isTracked(steve));
        }
    }

    @Test
    void freeEditionTracksFiveAndPromotesTheSixthWhenOneQuits() throws Exception {
        // The marker goes beside the test classes, where the code source points, and exists only
        // while the harness starts. The cap still holds after it is deleted, so the edition is
        // decided at enable and every other test runs without it.
        Path marker = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("free-edition");
        Files.createFile(marker);
        Harness h;
        try {
            h = new Harness();
        } finally {
            Files.delete(marker);
        }
        // h is definitely assigned here, since a throwing constructor leaves through the finally
        // block, so it can serve as a try-with-resources variable.
        try (h) {
            assertTrue(h.logged("Free edition: at most 5 Bedrock players are checked."));
            List<Player> players = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                players.add(h.bedrock("Bedrock" + i));
            }
            Player sixth = players.get(5);
            assertTrue(h.logged("Bedrock6 is not checked: the free edition checks at most 5 players."));
            assertFalse(BedrockGuardApi.isTracked(sixth));
            // Quitting one of the five tracked players frees a slot, and the untracked sixth is
            // taken up at once with no new join.
            h.server.quit(players.get(0));
            assertTrue(BedrockGuardApi.isTracked(sixth));
        }
    }

    @Test
    void unknownLanguageFallsBackToEnglish() throws Exception {
        try (Harness h = new Harness("language: xx\n")) {
            assertTrue(h.logged("Unknown language 'xx', using English."));
            assertTrue(h.logged("Enabled: checking Bedrock players."));
            // The fallback returns the English text with its color code still in place.
            assertEquals("§aAlerts on.", Messages.get("command.alerts-on"));
        }
    }
}
