/*
 * Tests the receiver's three paths. A dismissed notification sends out Firebase's dismiss intent
 * again, wrapped, and posts "action=dismiss" to the message's feedback address. A remote receive
 * broadcast reaches Firebase analytics for a data message with a send_id, but not in the three
 * cases tried without a message, without a send_id, or as a deleted_messages notice. An activity
 * started with a feedback extra posts "action=open" once and not again for the same intent.
 * Analytics is detected through Firebase's log line, and posts through a LocalServer.
 */
package com.zenbevio.neo.firebase.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.zenbevio.neo.firebase.message.container.NeoMsgNeoContainer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgReceiverTest {

    @Test
    public void dismissRebroadcastsAnalyticsAndSendsFeedback() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Bundle data = new Bundle();
            data.putString("send_id", "campaign-1");
            data.putString("gcm.n.tag", "event");
            NeoMsgUtil.setDefaultFcmParam(data);
            ExecutorService executor = NeoMsgUtil.newNetworkImgExecutor();
            new NeoMsgNotification(Host.app(), new NeoMsgNeoContainer(data,
                    new JSONObject().put("title", "Event").put("feedback", server.url("/feedback"))), executor).show();
            // shutdown lets queued image work finish while accepting no new work; the notification
            // is read back through awaitNotification.
            executor.shutdown();

            // deleteIntent is what the system fires when the user swipes the notification away, so
            // sending it by hand plays a dismissal.
            Host.awaitNotification("event").deleteIntent.send();
            ShadowLooper.idleMainLooper();
            // Picks the first broadcast with the remote receive action; get() throws if there was
            // none, which fails the test.
            Intent rebroadcast = shadowOf(Host.app()).getBroadcastIntents().stream()
                    .filter(i -> NeoMsgReceiver.ACTION_MESSAGE_REMOTE_RECEIVE.equals(i.getAction())).findFirst().get();
            Intent wrapped = rebroadcast.getParcelableExtra("wrapped_intent", Intent.class);
            assertEquals("com.google.firebase.messaging.NOTIFICATION_DISMISS", wrapped.getAction());
            // The send_id "campaign-1" comes back under google.c.a.c_id in the wrapped intent.
            assertEquals("campaign-1", wrapped.getStringExtra("google.c.a.c_id"));
            // The post is recorded as its path, then a space, then the form body.
            assertEquals("/feedback action=dismiss", server.awaitPost("action=dismiss", 5));
        }
    }

    private static boolean analyticsReached() {
        // The log line shows that Firebase Messaging tried to log an analytics event, so its
        // presence means the call was reached.
        return ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(log -> log.msg.contains("Skip logging event to GA"));
    }

    /**
     * Takes alternating keys and values; an odd number of arguments would throw on the missing
     * value.
     */
    private static void receive(String... keyValues) {
        Intent intent = new Intent(NeoMsgReceiver.ACTION_MESSAGE_REMOTE_RECEIVE)
                .setComponent(new ComponentName(Host.PACKAGE, NeoMsgReceiver.class.getName()));
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Host.app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remoteReceiveLogsAnalyticsOnlyForDataMessages() {
        // A deleted_messages notice, a message without a send_id, and a send_id without a message:
        // none of these three may reach analytics.
        receive("send_id", "campaign-2", "message_type", "deleted_messages", "message", "{}");
        receive("message", "{}");
        receive("send_id", "campaign-2");
        assertFalse(analyticsReached());
        receive("send_id", "campaign-2", "message", "{}");
        assertTrue(analyticsReached());
    }

    @Test
    public void openFeedbackOncePerIntent() throws Exception {
        // Installs NeoMsgProvider before any activity is created, as the manifest would on a
        // device.
        Robolectric.setupContentProvider(NeoMsgProvider.class);
        try (LocalServer server = new LocalServer()) {
            Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("feedback", server.url("/open"));
            Robolectric.buildActivity(Activity.class, intent).create();
            assertEquals("/open action=open", server.awaitPost("action=open", 5));
            // The same Intent used a second time brings no post within 2 s, so feedback is sent
            // only once per intent.
            Robolectric.buildActivity(Activity.class, intent).create();
            assertNull(server.awaitPost("action=open", 2));
        }
    }
}
