/*
 * Handles each incoming FCM message. It builds a data bundle, tags it with default analytics
 * params, picks a container type from the payload, shows a notification and schedules a receive
 * feedback post. A single-thread executor created per message serves the notification's image
 * downloads and is shut down when handling ends.
 */
package com.zenbevio.neo.firebase.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.zenbevio.neo.firebase.message.container.NeoMsgContainer;
import com.zenbevio.neo.firebase.message.container.NeoMsgNeoContainer;
import com.zenbevio.neo.firebase.message.container.NeoMsgNeonContainer;
import com.zenbevio.neo.firebase.message.container.NeoMsgPpContainer;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class NeoMsgService extends ListenerService {
    private static final String TAG = "NeoMsgSvc";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "onMessageReceived: " + message.getFrom());
        // Shut down in the finally block; shutdown lets already queued downloads finish but
        // accepts no new tasks.
        ExecutorService executor = NeoMsgUtil.newNetworkImgExecutor();
        try {
            Bundle data = NeoMsgUtil.getMessageBundle(message);

            // The result is ignored; without a send_id the bundle simply lacks the analytics keys.
            NeoMsgUtil.setDefaultFcmParam(data);
            NeoMsgContainer messageContainer = parseMsgContainer(data);

            // The notification is shown when the container allows foreground display, or when the
            // app is not in the foreground, which includes a locked screen.
            if (messageContainer.isAppForegroundShow() || !NeoMsgUtil.isAppForeground(this)) {
                NeoMsgNotification notification = new NeoMsgNotification(this, messageContainer, executor);
                notification.show();
            }

            String feedback = messageContainer.getFeedback();
            if (!TextUtils.isEmpty(feedback)) {
                // Receive feedback is spread over a random delay of 1 to 300 seconds.
                NeoMsgUtil.sendFeedbackAction(feedback, "receive", 300);
            }
        } catch (JSONException e) {
            // Only JSON parse errors are caught; the message is then dropped before any
            // notification is built.
            Log.e(TAG, "onMessageReceived error", e);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Without a JSON payload, a bundle with both title and content becomes a NeoMsgNeonContainer.
     * With JSON, format defaults to neo, so a missing format or a body key gives
     * NeoMsgNeoContainer. NeoMsgPpContainer needs a non-neo format plus either format pp or a
     * content key; for example, format pp with a body key still gives NeoMsgNeoContainer.
     */
    private NeoMsgContainer parseMsgContainer(Bundle data) throws JSONException {
        NeoMsgContainer messageContainer;
        JSONObject messageJson = NeoMsgUtil.getMessageJson(data);
        if (messageJson == null) {
            if (data.containsKey("title") && data.containsKey("content")) {
                messageContainer = new NeoMsgNeonContainer(data);
            } else {
                messageContainer = new NeoMsgContainer(data);
            }
        } else {
            String format = data.getString("format", "neo");
            if ("neo".equals(format) || messageJson.has("body")) {
                messageContainer = new NeoMsgNeoContainer(data, messageJson);
            } else if ("pp".equals(format) || messageJson.has("content")) {
                messageContainer = new NeoMsgPpContainer(data, messageJson);
            } else {
                messageContainer = new NeoMsgNeoContainer(data, messageJson);
            }
        }

        return messageContainer;
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
    }
}
