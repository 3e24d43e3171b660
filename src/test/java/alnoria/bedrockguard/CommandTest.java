/*
 * Checks the /bguard command as an operator sees it: each call's reply is taken from the messages
 * the sender received during dispatch, and tab completion is queried directly. Only players the
 * plugin tracks, such as a Bedrock player, count as targets. So the Java player Alex gets the
 * not-checked reply and never appears in completions.
 */
package alnoria.bedrockguard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest {

    /** What the sender was sent by running the command line. */
    private static List<String> run(Harness h, Player sender, String line) {
        // Messages sent before dispatch are skipped by index, so earlier replies to the same
        // sender do not leak into the result. The regex drops each section sign with the character
        // after it, which strips color codes.
        int before = sender.getMessages().size();
        h.server.dispatchCommand(sender, line);
        List<String> all = sender.getMessages();
        return all.subList(before, all.size()).stream().map(m -> m.replaceAll("§.", "")).toList();
    }

    @Test
    void subcommandsAnswerAndTabCompleteTrackedPlayers() throws Exception {
        try (Harness h = new Harness()) {
            Player op = h.server.join("Admin", h.at(5, 64, 5));
            op.setOp(true);
            h.bedrock("Steve");
            h.java("Alex", 3);
            assertEquals(List.of("Steve (ANDROID/TOUCH, protocol 769) Levels: none"), run(h, op, "bguard info Steve"));
            assertEquals(List.of("That player is not online or not checked."), run(h, op, "bguard info Alex"));
            assertEquals(List.of("No statistics yet."), run(h, op, "bguard stats"));
            // Alerts start on for an operator, so the first toggle turns them off and the second
            // turns them back on.
            assertEquals(List.of("Alerts off."), run(h, op, "bguard alerts"));
            assertEquals(List.of("Alerts on."), run(h, op, "bguard alerts"));
            assertEquals(List.of("The movement checks skip Steve for 10 seconds."), run(h, op, "bguard exempt Steve 10"));
            assertEquals(List.of("Verification bot sent to Steve."), run(h, op, "bguard check Steve"));
            assertEquals(List.of("BedrockGuard reloaded."), run(h, op, "bguard reload"));
            assertEquals(List.of("/bguard alerts | info <player> | stats | check <player> | exempt <player> [seconds] | reload"),
                    run(h, op, "bguard what"));
            assertEquals(List.of("alerts", "info", "stats", "check", "exempt", "reload"), h.server.tabComplete(op, "bguard "));
            // Only tracked players are offered. Admin and Alex are online but not tracked, so the
            // A prefix yields nothing.
            assertEquals(List.of("Steve"), h.server.tabComplete(op, "bguard info "));
            assertEquals(List.of(), h.server.tabComplete(op, "bguard info A"));
        }
    }

    @Test
    void statsShowPlayTimeAndFlagsPerHourByInputMode() throws Exception {
        try (Harness h = new Harness()) {
            Player op = h.server.join("Admin", h.at(5, 64, 5));
            op.setOp(true);
            Player steve = h.bedrock("Steve");
            // Three breaks in one tick give a single Nuker flag, on the third block.
            for (int x = 0; x < 3; x++) {
                h.server.breakBlock(steve, h.world.getBlockAt(x, 63, -4));
            }
            // For the expected line, the twenty ticks must count as one second of play. That is
            // 1/3600 h, shown rounded as 0.0003 h, and one flag over that time is 3600.0 per hour.
            h.ticks(20);
            assertEquals(List.of("Play time and flags per hour, by input mode:", "TOUCH: 0.0003 h, Nuker 3600.0/h"),
                    run(h, op, "bguard stats"));
        }
    }
}
