/*
 * Tests long polling on POST config.co. A client sends lines of dataId,group,md5 in the
 * Probe-Modify-Request field. The server answers at once with the keys whose md5 differs from its
 * own, or holds the request until one of them changes. Polls are sent asynchronously, so a test
 * can publish or delete while a poll waits and then collect its answer. admin.do listSubConfig
 * must report what the held polls from an IP are waiting on.
 */
package com.alibaba.configcenter.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * Long polling on POST config.co, and listSubConfig of the held polls.
 */
class LongPollingTest extends ConfigServiceHttpSupport {

    @Test
    void staleMd5AnswersAtOnceAndCurrentMd5IsHeldUntilAPublish() throws Exception {
        publish("poll.job", "G", "v1");
        // The md5 of v0 differs from the stored v1, so the key comes back at once as
        // "dataId,group" ending in a newline.
        assertEquals("poll.job,G\n", answer(poll("poll.job,G," + md5("v0"))));

        CompletableFuture<HttpResponse<String>> held = poll("poll.job,G," + md5("v1"));
        // The md5 matches, so no answer within half a second counts as a held poll.
        assertHeld(held);
        publish("poll.job", "G", "v2");
        assertEquals("poll.job,G\n", answer(held));
    }

    @Test
    void onlyConfigsWhoseMd5DiffersAreAnsweredAtOnce() throws Exception {
        publish("poll.diff.a", "G", "a");
        publish("poll.diff.b", "G", "b");

        // Only a is stale; b's md5 matches the server's, so b is left out of the answer.
        assertEquals("poll.diff.a,G\n", answer(poll("poll.diff.a,G," + md5("old"), "poll.diff.b,G," + md5("b"))));
        // unknown to the server, but the client claims a content
        assertEquals("poll.diff.none,G\n", answer(poll("poll.diff.none,G," + md5("x"))));
    }

    @Test
    void heldPollIsAnsweredWhenItsConfigIsCreatedOrRemoved() throws Exception {
        // An empty md5 for a config the server does not have counts as current, so the poll waits
        // until the config is created.
        CompletableFuture<HttpResponse<String>> held = poll("poll.event,G,");
        assertHeld(held);
        publish("poll.event", "G", "new");
        assertEquals("poll.event,G\n", answer(held));

        held = poll("poll.event,G," + md5("new"));
        assertHeld(held);
        post("datum.do?method=deleteAllDatums", "dataId", "poll.event", "group", "G");
        assertEquals("poll.event,G\n", answer(held));
    }

    @Test
    void listSubConfigListsWhatHeldPollsFromThatIpWaitOn() throws Exception {
        publish("poll.sub.a", "G", "a");
        CompletableFuture<HttpResponse<String>> held = poll("poll.sub.a,G," + md5("a"), "poll.sub.b,G2,");

        // The async poll may not have reached the server yet, so listSubConfig is checked every 50
        // ms for up to 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!subscribed().contains("poll.sub.a,G") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(subscribed().containsAll(Set.of("poll.sub.a,G", "poll.sub.b,G2")), subscribed().toString());
        // A listing for another IP must not include these keys.
        assertFalse(keys(json(get("admin.do?method=listSubConfig&clientIp=10.0.0.1"))).contains("poll.sub.a,G"));

        publish("poll.sub.a", "G", "a2");
        assertEquals("poll.sub.a,G\n", answer(held));
        // Once its poll is answered, the key is no longer listed for this IP.
        assertFalse(subscribed().contains("poll.sub.a,G"));
    }

    private CompletableFuture<HttpResponse<String>> poll(String... lines) {
        // The lines are joined and URL-encoded here, and postRequest encodes the field again, so
        // the value is encoded twice on the wire.
        String probe = enc(String.join("\n", lines));
        return CLIENT.sendAsync(postRequest("config.co", "Probe-Modify-Request", probe), HttpResponse.BodyHandlers.ofString());
    }

    private static String answer(CompletableFuture<HttpResponse<String>> poll) throws Exception {
        // Ten seconds bounds how long a released poll may take to arrive.
        HttpResponse<String> response = poll.get(10, TimeUnit.SECONDS);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private static void assertHeld(CompletableFuture<HttpResponse<String>> poll) {
        // This only shows the poll is still open after 500 ms; the poll is not cancelled and can
        // still be answered later.
        assertThrows(TimeoutException.class, () -> poll.get(500, TimeUnit.MILLISECONDS));
    }

    private Set<String> subscribed() throws Exception {
        return keys(json(get("admin.do?method=listSubConfig&clientIp=127.0.0.1")));
    }
}
