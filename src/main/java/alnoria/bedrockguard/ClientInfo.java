/*
 * Reports ping and input mode for a player, preferring Geyser's connection data when the
 * Geyser-Spigot plugin was present at class load and falling back to Bukkit's values otherwise.
 * Every Geyser call is guarded by catching LinkageError, so missing or mismatched Geyser classes
 * fall back instead of failing.
 */
package alnoria.bedrockguard;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

/**
 * Geyser へのオプション依存を含むクライアント情報取得クラス。
 * Geyser-Spigot プラグインが存在する場合のみ GeyserConnection の ping と入力モードを取得し、
 * 存在しない場合は Bukkit 標準の値にフォールバックする。
 */
final class ClientInfo {

    /**
     * Checked once when the class initializes; a Geyser plugin that appears later is not seen.
     */
    private static final boolean geyserPresent =
            Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null;

    /** Geyser が存在しない場合の注記 */
    static String proxyWarning() {
        return isGeyserPresent() ? "" : Messages.get("detail.proxy");
    }

    /** Geyser が存在するかどうか (起動時に判定済み) */
    static boolean isGeyserPresent() {
        return geyserPresent;
    }

    /**
     * GeyserConnection を安全に取得する。
     * Geyser が存在しない場合、または UUID に対応する接続が見つからない場合は null を返す。
     */
    private static GeyserConnection findConnection(Player player) {
        if (!geyserPresent) return null;
        try {
            // A LinkageError means the Geyser API classes cannot be linked, and is treated like
            // absence.
            return GeyserApi.api().connectionByUuid(player.getUniqueId());
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * プレイヤーのレイテンシ (ms) を取得する。
     * GeyserConnection が取得できる場合、Bukkit の ping との大きい方を返す。
     * 取得できない場合は Bukkit 標準の Player.getPing() を返す。
     */
    static int getEffectivePing(Player player) {
        int bukkitPing = player.getPing();
        GeyserConnection con = findConnection(player);
        try {
            // The higher ping wins; for example Bukkit 40 and Geyser 120 give 120.
            return con == null ? bukkitPing : Math.max(bukkitPing, con.ping());
        } catch (LinkageError e) {
            return bukkitPing;
        }
    }

    /** サーバーが報告するクライアントのプロトコル番号 */
    static int protocolVersion(Player player) {
        return player.getProtocolVersion();
    }

    /** サーバーの Minecraft バージョン */
    static String serverVersion() {
        return Bukkit.getMinecraftVersion();
    }

    /**
     * 入力モードを現在のものに置き換えた文字列の、最後の '/' 以降を返す。
     */
    static String inputModeSegment(Player player, String platform) {
        String resolved = withInputMode(player, platform);
        // With no '/' lastIndexOf gives -1 and the whole string is returned.
        return resolved.substring(resolved.lastIndexOf('/') + 1);
    }

    /**
     * 文字列の最後の '/' 以降を、プレイヤーの現在の入力モード名に置き換える。
     * 接続が取得できない場合はそのまま返す。
     */
    static String withInputMode(Player player, String platform) {
        GeyserConnection con = findConnection(player);
        try {
            return con == null ? platform
                    : platform.substring(0, platform.lastIndexOf('/') + 1) + con.inputMode();
        } catch (LinkageError e) {
            return platform;
        }
    }
}
