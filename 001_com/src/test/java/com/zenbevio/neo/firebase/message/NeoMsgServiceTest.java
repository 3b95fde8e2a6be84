/*
 * Tests the messaging service from end to end. Pushes are broadcast as Play services sends them,
 * pass through Firebase's receiver into the bound service, and each format is checked by the
 * notification it posts under its tag. Six formats are sent together: plain gcm.n fields, flat
 * type, title and content fields, neo JSON in message, pp JSON marked with format pp, JSON that
 * carries both, and JSON split across message-1 and message-2. A second test lowers SDK_INT to
 * check that no channel is created before API 26.
 */
package com.zenbevio.neo.firebase.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgServiceTest {

    /** A push as Play services broadcasts it to the app. */
    static Intent push(String id, String... keyValues) {
        // The c2dm RECEIVE action is the broadcast Firebase's receiver listens for, carrying a
        // message id and a sender in from.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Host.PACKAGE)
                .putExtra("google.message_id", id).putExtra("from", "123");
        // Extras are given as alternating keys and values.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    private static void assertShown(Notification n, String title, String text, String channel) {
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(channel, n.getChannelId());
    }

    @Test
    public void eachFormatPostsItsNotification() throws Exception {
        Host.startMessagingService();
        try (LocalServer server = new LocalServer()) {
            // The plain push's image is the server's 3 by 2 PNG, and its link becomes the data of
            // the content intent.
            Host.app().sendBroadcast(push("plain-1", "gcm.n.tag", "plain", "gcm.n.title", "Plain title",
                    "gcm.n.body", "Plain body", "gcm.n.image", server.url("/img.png"), "gcm.n.link", "https://example.org/plain"));
            // The flat push names its own channel, "events", which becomes the notification's
            // channel.
            Host.app().sendBroadcast(push("flat-1", "type", "flat", "title", "Flat title", "content", "Flat body",
                    "channel_id", "events"));
            Host.app().sendBroadcast(push("neo-1", "message", "{\"tag\":\"neo\",\"title\":\"Neo title\",\"body\":\"Neo body\","
                    + "\"feedback\":\"" + server.url("/feedback") + "\"}"));
            Host.app().sendBroadcast(push("pp-1", "format", "pp", "message", "{\"type\":\"pp\",\"title\":\"Pp title\",\"content\":\"Pp body\"}"));
            // format is pp, but the JSON has a tag and a body. The result shows "Neo wins" on the
            // neo channel, so the neo format is chosen here.
            Host.app().sendBroadcast(push("mixed-1", "format", "pp", "message", "{\"tag\":\"mixed\",\"type\":\"pp\",\"title\":\"Mixed\",\"body\":\"Neo wins\"}"));
            // The two parts are joined in order: "Split" followed by " title" gives the title
            // "Split title".
            Host.app().sendBroadcast(push("split-1", "message-1", "{\"tag\":\"split\",\"title\":\"Split", "message-2", " title\",\"body\":\"Split body\"}"));

            Notification plain = Host.awaitNotification("plain");
            assertShown(plain, "Plain title", "Plain body", "neo_notification_channel");
            // EXTRA_PICTURE holds the big picture, here the downloaded image with a width of 3.
            Bitmap picture = plain.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(3, picture.getWidth());
            assertEquals("https://example.org/plain", shadowOf(plain.contentIntent).getSavedIntent().getDataString());
            // The plain push carries no feedback and gets no deleteIntent, while the neo push's
            // deleteIntent carries its feedback address.
            assertNull(plain.deleteIntent);
            assertShown(Host.awaitNotification("flat"), "Flat title", "Flat body", "events");
            Notification neo = Host.awaitNotification("neo");
            assertShown(neo, "Neo title", "Neo body", "neo_notification_channel");
            Intent dismiss = shadowOf(neo.deleteIntent).getSavedIntent();
            assertEquals(NeoMsgReceiver.ACTION_MESSAGE_DISMISS, dismiss.getAction());
            assertEquals(server.url("/feedback"), dismiss.getStringExtra("feedback"));
            // The pp format posts to its own channel, nps_notify.
            assertShown(Host.awaitNotification("pp"), "Pp title", "Pp body", "nps_notify");
            assertShown(Host.awaitNotification("mixed"), "Mixed", "Neo wins", "neo_notification_channel");
            assertShown(Host.awaitNotification("split"), "Split title", "Split body", "neo_notification_channel");
        }
    }

    @Test
    public void beforeApi26NoChannelIsCreated() throws Exception {
        NeoMsgService service = Host.startMessagingService();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through ReflectionHelpers and restored
        // in finally, which keeps later tests on the real level even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // onMessageReceived is called directly, on this thread, so it runs entirely while
            // SDK_INT is lowered; the RemoteMessage is built from the push's extras.
            service.onMessageReceived(new RemoteMessage(push("old-1", "type", "old", "title", "Old",
                    "content", "Old body", "channel_id", "events").getExtras()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotNull(Host.awaitNotification("old"));
        // The notification is still posted, but no channel named "events" was created.
        assertNull(((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("events"));
    }
}
