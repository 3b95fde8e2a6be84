/*
 * Dispatches broadcasts by action. Boot completion restores local messages, and the local-message
 * action shows a notification. The FCM receive action only records analytics for messages that
 * carry a send id. The dismiss action forwards a wrapped intent and reports the dismissal. The
 * handlers delegate to NeoMsgLocal and NeoMsgUtil, and unknown actions are only logged.
 */
package com.zenbevio.neo.firebase.message;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.MessagingAnalytics;

public class NeoMsgReceiver extends BroadcastReceiver {
    private static final String TAG = "NeoMsgRecv";

    public static final String ACTION_MESSAGE_DISMISS = "com.neo.message.DISMISS";
    /**
     * This is the action string FCM uses for incoming messages; onMessageDismiss re-broadcasts
     * under it.
     */
    public static final String ACTION_MESSAGE_REMOTE_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "received action : " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            NeoMsgLocal.restore(context);
            return;
        }

        if (NeoMsgLocal.ACTION_MESSAGE_LOCAL.equals(action)) {
            NeoMsgLocal.showNotification(context, intent);
            return;
        }

        if (ACTION_MESSAGE_REMOTE_RECEIVE.equals(action)) {
            onReceiveMessage(context, intent);
            return;
        }

        if (ACTION_MESSAGE_DISMISS.equals(action)) {
            onMessageDismiss(context, intent);
            return;
        }

        Log.w(TAG, "unknown received action: " + action);
    }


    /**
     * Only logs received and foreground analytics and shows nothing. It returns silently when
     * extras are missing, when any message_type is set, when send_id is absent, or when there is
     * no message key.
     */
    private void onReceiveMessage(Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras == null) {
            return;
        }

        String messageType = intentExtras.getString("message_type", null);
        if (messageType != null) {
            return;
        }

        if (!NeoMsgUtil.setDefaultFcmParam(intentExtras)) {
            return;
        }

        if (!intentExtras.containsKey("message")) {
            return;
        }

        // getExtras hands back a copy, so the keys added by setDefaultFcmParam must be written
        // back before the intent is logged.
        intent.putExtras(intentExtras);
        try {
            MessagingAnalytics.logNotificationReceived(intent);
            if (NeoMsgUtil.isAppForeground(context)) {
                MessagingAnalytics.logNotificationForeground(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onMessageDismiss(Context context, Intent intent) {
        Intent wrappedIntent;
        // The typed getParcelableExtra overload exists only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            wrappedIntent = intent.getParcelableExtra("wrapped_intent");
        } else {
            wrappedIntent = intent.getParcelableExtra("wrapped_intent", Intent.class);
        }

        if (wrappedIntent != null) {
            try {
                // A fresh request code per call keeps each one-shot PendingIntent distinct. The
                // helper also adds FLAG_IMMUTABLE, and the broadcast is limited to this app's
                // package.
                PendingIntent pi = PendingIntent.getBroadcast(context, NeoMsgUtil.generatePendingIntentRequestCode(),
                        new Intent(ACTION_MESSAGE_REMOTE_RECEIVE).setPackage(context.getPackageName())
                                .putExtra("wrapped_intent", wrappedIntent),
                        NeoMsgUtil.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));

                pi.send();
            } catch (Exception e) {
                Log.w(TAG, "onMessageDismiss: " + e.getMessage(), e);
            }
        }

        // Dismiss feedback is posted after a random delay of 1 to 3 seconds.
        String feedback = intent.getStringExtra("feedback");
        if (!TextUtils.isEmpty(feedback)) {
            NeoMsgUtil.sendFeedbackAction(feedback, "dismiss", 3);
        }
    }
}
