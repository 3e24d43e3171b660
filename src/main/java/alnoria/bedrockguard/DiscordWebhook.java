/*
 * Posts check alerts to a Discord webhook as JSON. sendAlert applies a per-player, per-check
 * cooldown, builds the text from Messages with Markdown escaped in the free-text parts, and cuts
 * it to Discord's limit. post then sends it asynchronously and only logs failures. The cooldown
 * map is a concurrent map shared by every call.
 */
package alnoria.bedrockguard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Discord Webhook によるアラート通知送信器。
 *
 * java.net.http.HttpClient による HTTP POST で
 * Webhook URL の Discord チャンネルへフォーマット済みアラートを送信する。
 *
 * 同じプレイヤー・同じチェックの繰り返しアラートを抑制するクールダウン機能内蔵。
 * punish=true の場合はクールダウンを無視する。
 * 送信は非同期で行われ、メインスレッドはブロックされない。
 */
final class DiscordWebhook {

    private final URI url;
    private final long cooldownMs;
    private final Logger logger;
    /**
     * One client is reused for all posts; connecting gives up after 5 seconds.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    // 再送抑制のため、[プレイヤー名\0 チェック名] → 最終送信時刻 のマップ
    private final Map<String, Long> lastSent = new ConcurrentHashMap<>();

    DiscordWebhook(String url, long cooldownMs, Logger logger) {
        // URI.create throws on a malformed URL, so a bad configured URL fails here at
        // construction.
        this.url = URI.create(url);
        this.cooldownMs = cooldownMs;
        this.logger = logger;
    }

    /**
     * アラートを送信する（失敗時は警告ログを出す）。
     * 同じプレイヤー＋チェックの再送がクールダウン間隔内の場合は抑制する。
     * punish=true の場合は処罰警告を含めてクールダウンを無視して常に送信する。
     */
    void sendAlert(String playerName, String check, double vl, String detail, String platform, boolean punish, String history) {
        long now = System.currentTimeMillis();
        // The NUL separator keeps pairs such as (ab, c) and (a, bc) from sharing a key.
        String key = playerName + "\0" + check;
        Long last = lastSent.get(key);
        // クールダウン抑制判定（punish は強制送信、それ以外は前回送信から cooldownMs 経過で解除）
        if (!punish && last != null && (now - last) < cooldownMs) return;
        // Forced punish sends also store their time, so they restart the cooldown for normal
        // alerts.
        lastSent.put(key, now);

        String warn = punish ? Messages.get("discord-punish") : "";
        // The check name and level go in unescaped; player name, detail, platform and history have
        // Markdown escaped.
        String text = warn + Messages.get("discord-alert",
                escapeMarkdown(playerName), check, vl, escapeMarkdown(detail), escapeMarkdown(platform))
                + escapeMarkdown(history);
        post(toJsonPayload(truncate(text)));
    }

    /**
     * コンテンツを Discord の2000文字制限に切り詰める。
     * サロゲートペアの途中でのカットを回避する。
     */
    static String truncate(String text) {
        if (text.length() <= 2000) return text;
        // 1999 chars plus the one-char ellipsis make exactly 2000. Example: if index 1998 is a
        // high surrogate the cut moves to 1998 and the result is 1999 chars.
        int max = 1999;  // 末尾の「…」(U+2026 BMP) の分を残す
        // 残す最後の char が high surrogate なら一つ手前でカットする (孤立 surrogate 回避)
        if (Character.isHighSurrogate(text.charAt(max - 1))) max--;
        return text.substring(0, max) + "\u2026";
    }

    /** Webhook 送信用の JSON ペイロードを生成する */
    static String toJsonPayload(String content) {
        // Content is the only part built from input and is JSON-escaped; an empty parse list stops
        // the message from pinging anyone even if it contains mentions.
        return "{\"username\":\"BedrockGuard\","
                + "\"allowed_mentions\":{\"parse\":[]},"  // メンション通知を無効化する
                + "\"content\":\"" + escapeJson(content) + "\"}";
    }

    static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                default -> {
                    // Other control characters become a backslash-u escape, so a tab becomes
                    // backslash-u0009; characters from 0x20 up pass through unchanged.
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /** Discord Markdown の特殊文字をエスケープする */
    static String escapeMarkdown(String s) {
        // Each of backslash, *, _, ~, `, | and > gets a backslash in front; for example a_b
        // becomes a\_b.
        return s.replaceAll("([\\\\*_~`|>])", "\\\\$1");
    }

    private void post(String json) {
        HttpRequest req = HttpRequest.newBuilder(url)
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        // The send is asynchronous and the response body is discarded; the caller never waits and
        // no retry is made.
        httpClient.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .whenComplete((res, err) -> {
                    // Any status of 300 or above, redirects included, counts as failure and is
                    // logged with its code.
                    if (err != null || res.statusCode() >= 300) {
                        logger.warning(Messages.get("discord-error",
                                err != null ? err.getMessage() : "HTTP " + res.statusCode()));
                    }
                });
    }
}
