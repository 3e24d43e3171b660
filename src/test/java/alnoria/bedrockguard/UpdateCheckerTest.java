/*
 * Tests the release check against a local HTTP server that always answers with the same JSON
 * release. The version comparison and parsing are tested on their own. checkRelease answers
 * through a callback, so results are polled from queues with timeouts.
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

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void checkReleaseCallsBackForANewerTagOnly() throws Exception {
        byte[] body = "{\"tag_name\":\"v1.2.0\",\"html_url\":\"https://example.org/releases/tag/v1.2.0\"}"
                .getBytes(StandardCharsets.UTF_8);
        BlockingQueue<String> served = new LinkedBlockingQueue<>();
        // Port 0 picks a free port, which is read back below to build the URL.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/latest", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Recorded after the response, so each request's User-Agent shows which installed
            // version asked.
            served.add(exchange.getRequestHeaders().getFirst("User-Agent"));
        });
        api.start();
        try {
            String url = "http://127.0.0.1:" + api.getAddress().getPort() + "/latest";
            BlockingQueue<UpdateChecker.Release> newer = new LinkedBlockingQueue<>();
            UpdateChecker.checkRelease(url, "1.0.0", newer::add);
            // The leading v of the tag is dropped and the page link is kept.
            assertEquals(new UpdateChecker.Release("1.2.0", "https://example.org/releases/tag/v1.2.0"), newer.poll(5, TimeUnit.SECONDS));
            UpdateChecker.checkRelease(url, "1.2.0", newer::add);
            assertEquals("BedrockGuard/1.0.0", served.poll(5, TimeUnit.SECONDS));
            assertEquals("BedrockGuard/1.2.0", served.poll(5, TimeUnit.SECONDS));
            // With 1.2.0 installed the same tag is not newer, so no callback arrives within half a
            // second even though the request was served.
            assertNull(newer.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            api.stop(0);
        }
    }

    @Test
    void versionsCompareByNumberAndIgnoreSuffixes() {
        // Parts compare as numbers, so 10 beats 9, and a missing part counts as zero. Thus 1.0.1
        // beats 1.0, while 1.0 equals 1.0.0.
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertTrue(UpdateChecker.isNewer("1.0.1", "1.0"));
        // The -SNAPSHOT suffix is ignored, leaving equal versions, which are not newer.
        assertFalse(UpdateChecker.isNewer("1.0.0", "1.0.0-SNAPSHOT"));
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"));
        // Without html_url the link is empty, and a body without tag_name gives null.
        assertEquals(new UpdateChecker.Release("2.0", ""), UpdateChecker.parseRelease("{\"tag_name\": \"v2.0\"}"));
        assertNull(UpdateChecker.parseRelease("{\"message\":\"Not Found\"}"));
    }
}
