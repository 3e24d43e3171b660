/*
 * Fetches the latest release record without blocking, pulls the tag and release page URL out of
 * the JSON with regular expressions, and compares the tag numerically with the running version.
 * The callback runs only for a strictly newer release, on the thread that completes the HTTP
 * future rather than the caller's. Non-200 responses, unparsable bodies and network errors end
 * silently.
 */
package alnoria.bedrockguard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks GitHub's latest release asynchronously. */
final class UpdateChecker {

    record Release(String tag, String url) { }

    /**
     * An optional leading v is dropped from the captured tag; the URL pattern only accepts
     * html_url values that point at a release tag page.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\"tag_name\"\\s*:\\s*\"v?([^\"]+)\"");
    private static final Pattern URL_PATTERN = Pattern.compile("\"html_url\"\\s*:\\s*\"([^\"]+/releases/tag/[^\"]+)\"");

    static void checkLatest(String currentVersion, Consumer<Release> onNewer) {
        checkRelease("https://api.github.com/repos/example-author/BedrockGuard/releases/latest",
                currentVersion, onNewer);
    }

    /**
     * A new HttpClient is built on each call, with 10-second connect and request timeouts.
     */
    static void checkRelease(String apiUrl, String currentVersion, Consumer<Release> onNewer) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "BedrockGuard/" + currentVersion)
                .build();
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    Release release = response.statusCode() == 200 ? parseRelease(response.body()) : null;
                    if (release != null && isNewer(release.tag(), currentVersion)) {
                        onNewer.accept(release);
                    }
                })
                .exceptionally(throwable -> null); // silent network failure
    }

    static Release parseRelease(String json) {
        Matcher tag = TAG_PATTERN.matcher(json);
        Matcher url = URL_PATTERN.matcher(json);
        if (!tag.find()) {
            return null;
        }
        // A release without a matching page URL still counts, with an empty URL.
        return new Release(tag.group(1), url.find() ? url.group(1) : "");
    }

    /**
     * Missing parts count as 0: 1.10 against 1.9 compares 10 with 9 and returns true, while 1.2
     * against 1.2.0 is equal and returns false.
     */
    static boolean isNewer(String candidate, String current) {
        int[] a = parseVersion(candidate);
        int[] b = parseVersion(current);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false; // Equal versions are not an update.
    }

    private static int[] parseVersion(String version) {
        // Any suffix after the first - or + is dropped, and non-numeric parts become 0, so
        // 2.0.1-beta parses as 2, 0, 1 and 1.x as 1, 0.
        String[] parts = version.split("[-+]", 2)[0].split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
        }
        return result;
    }
}
