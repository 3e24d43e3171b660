/*
 * Gives other plugins read-only views of tracking and violation levels, looking up the plugin
 * instance on each call and reading its PlayerData and ViolationHandler.
 */
package alnoria.bedrockguard;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 他プラグインから BedrockGuard の判定状態を参照するための API。
 */
public final class BedrockGuardApi {

    private BedrockGuardApi() {}

    /** BedrockGuard が現在保護対象としているプレイヤーかどうか */
    public static boolean isTracked(Player player) {
        return getPlugin().getPlayerState(player) != null;
    }

    /**
     * 指定チェックの違反度を返す。保護対象外・エントリなしの場合は 0.0。
     */
    public static double getViolationLevel(Player player, String checkName) {
        // Unknown check names fall back to 0.0, the same as an untracked player.
        return getViolationLevels(player).getOrDefault(checkName, 0.0);
    }

    /** 全チェックの違反度を返す。保護対象外の場合は空マップ */
    public static Map<String, Double> getViolationLevels(Player player) {
        BedrockGuard plugin = getPlugin();
        PlayerData data = plugin.getPlayerState(player);
        // Untracked players get an immutable empty map.
        return data == null ? Map.of() : plugin.getViolationHandler().currentLevels(data);
    }

    private static BedrockGuard getPlugin() {
        return JavaPlugin.getPlugin(BedrockGuard.class);
    }
}
