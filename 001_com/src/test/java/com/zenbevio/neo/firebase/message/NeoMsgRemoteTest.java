/*
 * Tests topic subscribe and unsubscribe against GoogleServices installed for each test, and keeps
 * each callback answer as a string in the order it arrived. With a topic limit of 1, the second
 * subscribe is refused. That refusal comes back as onError with the exception's class and message,
 * and the refused request is not recorded.
 */
package com.zenbevio.neo.firebase.message;

import static org.junit.Assert.assertEquals;

import com.zenbevio.neo.stubs.google.GoogleServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgRemoteTest {
    /**
     * The callback may run on a thread other than the test's, so the list is synchronized.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private final NeoMsgCallback<Boolean> callback = new NeoMsgCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
            results.add("onSuccess(" + result + ")");
        }

        @Override
        public void onError(String error, String message) {
            results.add("onError(" + error + ", " + message + ")");
        }
    };

    /** The callback's count-th answer, idling the main looper, where Play services answers, meanwhile. */
    private String awaitResult(int count) throws InterruptedException {
        // Up to 500 passes of 20 ms, about 10 s; if fewer answers came, get(count - 1) throws and
        // the test fails.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return results.get(count - 1);
    }

    @Test
    public void subscribeAndUnsubscribeReachTheServer() throws Exception {
        try (GoogleServices google = GoogleServices.install(Host.app(), GoogleServices.TOPIC_LIMIT)) {
            NeoMsgRemote.subscribeToTopic("news", callback);
            assertEquals("onSuccess(true)", awaitResult(1));
            NeoMsgRemote.unsubscribeFromTopic("news", callback);
            assertEquals("onSuccess(true)", awaitResult(2));
            // The server saw both requests, in the order they were made.
            assertEquals(List.of("subscribe news", "unsubscribe news"), google.requests);
        }
    }

    @Test
    public void refusedSubscriptionComesBackAsError() throws Exception {
        // A limit of 1 topic: "news" is accepted, and "events" is then refused with status 400.
        try (GoogleServices google = GoogleServices.install(Host.app(), 1)) {
            NeoMsgRemote.subscribeToTopic("news", callback);
            assertEquals("onSuccess(true)", awaitResult(1));
            NeoMsgRemote.subscribeToTopic("events", callback);
            assertEquals("onError(IOException, Topic subscribe failed with status: 400)", awaitResult(2));
            assertEquals(List.of("subscribe news"), google.requests);
        }
    }
}
