/*
 * Dispatches the plugin's admin subcommand from its first argument and answers it through
 * Messages, with tab completion offering subcommands and then names of tracked online players.
 * Player-targeted subcommands resolve the exact online name, then look up its PlayerData in the
 * shared profile map, so an online player without a profile counts as not found. The checks,
 * statistics and verification bot are reached through the plugin on each call rather than cached.
 */
package alnoria.bedrockguard;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Commande du plugin : alertes, infos, statistiques, exemption, vérification
 * et rechargement (tab-complétion avec les joueurs suivis en ligne).
 */
final class BedrockGuardCommand implements TabExecutor {

    /**
     * Used on every call to reach the violation handler, statistics and verification bot, so a
     * reload that replaces them is seen without recreating this executor.
     */
    private final BedrockGuard plugin;
    /**
     * Shared profile map keyed by player UUID; it is read here but never modified.
     */
    private final Map<UUID, PlayerData> profiles;

    BedrockGuardCommand(BedrockGuard plugin, Map<UUID, PlayerData> profiles) {
        this.plugin = plugin;
        this.profiles = profiles;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A missing first argument becomes the empty string, which falls through to the usage
        // message.
        switch (args.length > 0 ? args[0].toLowerCase() : "") {
            case "info" -> {
                // getPlayerExact requires the full, exactly matching name of an online player; a
                // partial name yields null and reaches the not-found branch.
                Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                PlayerData data = target == null ? null : profiles.get(target.getUniqueId());
                if (data == null) {
                    sender.sendMessage(Messages.get("command.not-found"));
                    return true;
                }
                // Only buffers at or above 0.05 are shown, each with one decimal: levels
                // {Speed=0.04, Fly=1.26} render as "Fly=1.3", and an empty result is replaced by
                // the "none" message.
                String buffers = plugin.getViolationHandler().currentLevels(data).entrySet().stream()
                        .filter(entry -> entry.getValue() >= 0.05)
                        .map(entry -> String.format(Locale.ROOT, "%s=%.1f", entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining(", "));
                sender.sendMessage(Messages.get("command.info",
                        target.getName(), ClientInfo.withInputMode(target, data.platform),
                        ClientInfo.protocolVersion(target),
                        buffers.isEmpty() ? Messages.get("command.info-none") : buffers));
                // Without Geyser the platform shown above may not reflect a Bedrock client, so an
                // extra note is sent.
                if (!ClientInfo.isGeyserPresent()) {
                    sender.sendMessage(Messages.get("command.info-proxy"));
                }
                String history = ViolationHandler.buildHistoryText(data, "command.info-hit");
                if (!history.isEmpty()) {
                    sender.sendMessage(history.substring(1)); // retire le séparateur initial
                }
            }
            case "stats" -> {
                // When no category has been recorded the header is skipped and only the "none"
                // message is sent.
                Map<String, Set<String>> stats = plugin.getStatistics().snapshotKeys();
                if (stats.isEmpty()) {
                    sender.sendMessage(Messages.get("command.stats-none"));
                    return true;
                }
                sender.sendMessage(Messages.get("command.stats-header"));
                // One line per category with its hourly rate, followed by each player's own rate,
                // or "none" when the category has no players.
                stats.forEach((category, players) -> sender.sendMessage(Messages.get("command.stats-line",
                        category, plugin.getStatistics().perHour(category),
                        players.isEmpty() ? Messages.get("command.info-none") : players.stream()
                                .map(player -> String.format(Locale.ROOT, "%s %.1f/h",
                                        player, plugin.getStatistics().perHourFor(category, player)))
                                .collect(Collectors.joining(", ")))));
            }
            case "alerts" -> {
                // Only a player holding the alerts permission can toggle; the console and players
                // without it are refused.
                if (!(sender instanceof Player player) || !player.hasPermission("bedrockguard.alerts")) {
                    sender.sendMessage(Messages.get("command.alerts-denied"));
                    break;
                }
                // toggleAlerts returns the new state, so the reply reports what is now in effect.
                boolean enabled = plugin.getViolationHandler().toggleAlerts(player.getUniqueId());
                player.sendMessage(Messages.get(enabled ? "command.alerts-on" : "command.alerts-off"));
            }
            case "exempt" -> {
                Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                PlayerData data = target == null ? null : profiles.get(target.getUniqueId());
                if (data == null) {
                    sender.sendMessage(Messages.get("command.not-found"));
                    return true;
                }
                int seconds;
                try {
                    // Without a duration the grace lasts 60 seconds; a non-numeric value aborts
                    // with the usage message and nothing is extended.
                    seconds = args.length > 2 ? Integer.parseInt(args[2]) : 60;
                } catch (NumberFormatException e) {
                    sender.sendMessage(Messages.get("command.usage"));
                    return true;
                }
                // The seconds are widened to long before the multiplication, so the millisecond
                // value is computed without int overflow.
                data.extendGrace(seconds * 1000L);
                sender.sendMessage(Messages.get("command.exempt", target.getName(), seconds));
            }
            case "check" -> {
                Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                PlayerData data = target == null ? null : profiles.get(target.getUniqueId());
                if (data == null) {
                    sender.sendMessage(Messages.get("command.not-found"));
                    break;
                }
                // The bot's enabled flag is checked before anything is scheduled, so a disabled
                // bot produces only a message.
                if (!plugin.getVerificationBot().enabled) {
                    sender.sendMessage(Messages.get("command.check-disabled"));
                    break;
                }
                // Verification is started on the target's own entity scheduler rather than on the
                // calling thread; the confirmation is sent right away, before the task runs.
                target.getScheduler().run(plugin, task -> plugin.getVerificationBot().startVerification(target, data), null);
                sender.sendMessage(Messages.get("command.check", target.getName()));
            }
            case "reload" -> {
                plugin.reloadPlugin();
                sender.sendMessage(Messages.get("command.reload"));
            }
            default -> sender.sendMessage(Messages.get("command.usage"));
        }
        // Always true, so Bukkit never prints the command's own usage; every error path already
        // sent a message.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return filterByPrefix(List.of("alerts", "info", "stats", "check", "exempt", "reload"), args[0]);
        }
        // Player names are only offered for the three subcommands that take a target;
        // Bukkit.getPlayer returns null for offline UUIDs, which are dropped.
        if (args.length == 2 && List.of("info", "exempt", "check").contains(args[0].toLowerCase())) {
            return filterByPrefix(profiles.keySet().stream()
                    .map(Bukkit::getPlayer)
                    .filter(Objects::nonNull)
                    .map(Player::getName)
                    .toList(), args[1]);
        }
        return List.of();
    }

    /**
     * Matching ignores case on both sides, so "CH" offers "check"; an empty prefix keeps every
     * option.
     */
    private static List<String> filterByPrefix(List<String> options, String prefix) {
        return options.stream().filter(option -> option.toLowerCase().startsWith(prefix.toLowerCase())).toList();
    }
}
