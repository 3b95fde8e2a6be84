/*
 * Builds and posts one Android notification from the data held in a NeoMsgContainer. show() first
 * cancels any earlier notification with the same tag and id 0, then picks or creates a channel. It
 * then runs a fixed series of steps, each reading the same container and writing to one
 * NotificationCompat.Builder: tap action, dismiss action, sound and vibration, timing and flags,
 * and finally text, icon, color and picture. The built notification is posted under that tag and
 * id 0. Any image is fetched through the executor passed to the constructor.
 */
package com.zenbevio.neo.firebase.message;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zenbevio.neo.firebase.message.container.NeoMsgContainer;

import java.util.concurrent.ExecutorService;

@SuppressWarnings("ConstantConditions")
class NeoMsgNotification {
    private static final String TAG = "NeoMsgNotify";

    /**
     * Channel id used when the message names no channel and when the app or device predates
     * notification channels.
     */
    private static final String NEO_DEFAULT_MESSAGE_CHANNEL = "neo_notification_channel";

    private final NotificationManager notificationManager;
    private final NeoMsgContainer msgContainer;

    private final Context context;
    private final PackageManager packageManager;
    private final Resources resources;
    private final String pkgName;
    private final ExecutorService networkIoExecutor;

    /**
     * getSystemService can return null, so notificationManager may be null; show() checks for that
     * before any use.
     */
    public NeoMsgNotification(Context context, NeoMsgContainer msgContainer, ExecutorService networkIoExecutor) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        packageManager = context.getPackageManager();
        resources = context.getResources();
        pkgName = context.getPackageName();

        this.networkIoExecutor = networkIoExecutor;
        this.msgContainer = msgContainer;
    }

    public void show() {
        // getOrCreateChannel() also calls the manager, so this check has to come before it.
        if (notificationManager == null) {
            return;
        }

        final @Nullable String tag = msgContainer.getTag();
        // Id is always 0, so the tag alone decides replacement: a new message with the same tag
        // removes the old one, and a null tag matches any other untagged notification with id 0.
        notificationManager.cancel(tag, 0);

        final String channelId = getOrCreateChannel();
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, channelId);

        setContentIntent(notifyBuilder);
        setDeleteIntent(notifyBuilder);
        setNotifyDefaults(notifyBuilder);
        setNotifyConfigure(notifyBuilder);
        setNotifyView(notifyBuilder);
        notificationManager.notify(tag, 0, notifyBuilder.build());
    }

    private void setNotifyView(NotificationCompat.Builder builder) {
        // The one-pass loop lets the picture branch break out and skip the big-text style set
        // below it.
        do {
            final CharSequence strTitle = NeoMsgUtil.toHtml(msgContainer.getTitle());
            if (!TextUtils.isEmpty(strTitle)) {
                builder.setContentTitle(strTitle);
            }

            final CharSequence strBody = NeoMsgUtil.toHtml(msgContainer.getBody());
            if (!TextUtils.isEmpty(strBody)) {
                builder.setContentText(strBody);
            }

            final String strTicker = msgContainer.getTicker();
            if (!TextUtils.isEmpty(strTicker)) {
                builder.setTicker(strTicker);
            } else if (!TextUtils.isEmpty(strTitle)) {
                builder.setTicker(strTitle);
            }

            // Set unconditionally because Android refuses to post a notification without a small
            // icon.
            builder.setSmallIcon(NeoMsgUtil.getIconResource(context, resources, pkgName, msgContainer.getSmallIcon()));

            final Integer color = msgContainer.getColor();
            if (color != null) {
                builder.setColor(color);
            }

            try {
                String image = msgContainer.getImage();
                if (!TextUtils.isEmpty(image)) {
                    final Bitmap downBitmap = NeoMsgUtil.getDownloadBitmap(networkIoExecutor, image);
                    if (downBitmap != null) {
                        builder.setLargeIcon(downBitmap);
                        builder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(downBitmap)
                                .bigLargeIcon(null));
                        break;
                    }
                }

                // Reached when there is no image URL or the download returned null.
                if (!TextUtils.isEmpty(strBody)) {
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(strBody));
                }

            } catch (Exception exp) {
                // Any failure while fetching or applying the image falls back to expandable body
                // text.
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(strBody));
                Log.w(TAG, exp);
            }
        } while (false);
    }

    /**
     * When no target intent can be made, the notification gets no tap action at all.
     */
    private void setContentIntent(NotificationCompat.Builder builder) {
        final Intent intent = createTargetIntent();

        if (intent == null) {
            return;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Message parameters, minus reserved keys, become extras of the opened activity.
        intent.putExtras(msgContainer.paramsWithReservedKeysRemoved());

        if (msgContainer.shouldUploadMetrics()) {
            intent.putExtra("gcm.n.analytics_data", msgContainer.paramsForAnalyticsIntent());
        }

        if (!TextUtils.isEmpty(msgContainer.getFeedback())) {
            intent.putExtra("feedback", msgContainer.getFeedback());
        }

        // The request code is part of how the system matches PendingIntents, so a fresh code per
        // notification keeps one tap action from reusing another's extras; FLAG_ONE_SHOT lets it
        // fire only once.
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                NeoMsgUtil.generatePendingIntentRequestCode(),
                intent,
                NeoMsgUtil.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));
        builder.setContentIntent(contentIntent);
    }

    @Nullable
    private Intent createTargetIntent() {
        Intent intent = null;
        do {
            final String clickAction = msgContainer.getClickAction();
            if (!TextUtils.isEmpty(clickAction)) {
                intent = new Intent(clickAction);
                intent.setPackage(pkgName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }

            final String link = msgContainer.getLink();
            if (!TextUtils.isEmpty(link)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                break;
            }

            intent = packageManager.getLaunchIntentForPackage(pkgName);
            if (intent == null) {
                Log.w(TAG, "No activity found to launch app");
            }
        } while (false);

        return intent;
    }

    /**
     * Three cases: no feedback and no metrics means no delete intent; no feedback but metrics
     * sends a package broadcast carrying the wrapped dismiss intent; feedback sends an explicit
     * broadcast to NeoMsgReceiver with the feedback, adding the wrapped intent only when metrics
     * are on.
     */
    private void setDeleteIntent(NotificationCompat.Builder builder) {
        // Built before the branches but only attached when metrics are uploaded.
        Intent wrappedIntent = new Intent("com.google.firebase.messaging.NOTIFICATION_DISMISS")
                .putExtras(msgContainer.paramsForAnalyticsIntent());

        int pendingIntentFlags = NeoMsgUtil.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT);
        if (TextUtils.isEmpty(msgContainer.getFeedback())) {
            if (!msgContainer.shouldUploadMetrics()) {
                return;
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    NeoMsgUtil.generatePendingIntentRequestCode(),
                    new Intent(NeoMsgReceiver.ACTION_MESSAGE_REMOTE_RECEIVE)
                            .setPackage(pkgName)
                            .putExtra("wrapped_intent", wrappedIntent),
                    pendingIntentFlags);
            builder.setDeleteIntent(pendingIntent);
        } else {

            Intent intent = new Intent(NeoMsgReceiver.ACTION_MESSAGE_DISMISS)
                    .setComponent(new ComponentName(pkgName, NeoMsgReceiver.class.getName()))
                    .putExtra("feedback", msgContainer.getFeedback());

            if (msgContainer.shouldUploadMetrics()) {
                intent.putExtra("wrapped_intent", wrappedIntent);
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    NeoMsgUtil.generatePendingIntentRequestCode(),
                    intent,
                    pendingIntentFlags);
            builder.setDeleteIntent(pendingIntent);
        }
    }

    @SuppressLint("InlinedApi")
    private void setNotifyDefaults(NotificationCompat.Builder builder) {
        // Only what the message does not give falls back to the device's default.
        int defaults = 0;
        Uri soundUri = NeoMsgUtil.getSound(resources, pkgName, msgContainer.getSound());
        if (soundUri != null) {
            builder.setSound(soundUri);
        } else {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }

        long[] vibrate = msgContainer.getVibrates();
        if (vibrate != null && vibrate.length > 0) {
            builder.setVibrate(vibrate);
        } else {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        // E.g. a message with a sound but no vibration pattern yields defaults of DEFAULT_VIBRATE
        // alone, keeping the custom sound.
        builder.setDefaults(defaults);
    }

    private void setNotifyConfigure(NotificationCompat.Builder builder) {

        final Long eventTime = msgContainer.getEventTime();
        // A missing event time shows the posting time instead.
        builder.setWhen(eventTime != null ? eventTime : System.currentTimeMillis());

        builder.setShowWhen(true);
        builder.setOngoing(false);
        // Tapping removes the notification; together with only-alert-once, re-posting under the
        // same tag does not alert again.
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setLocalOnly(msgContainer.isLocalOnly());

        Integer priority = msgContainer.getPriority();
        // Priority only affects devices before API 26; on newer ones the channel importance
        // decides.
        if (priority != null) {
            builder.setPriority(priority);
        }
    }

    /**
     * Apps targeting below API 26, devices below API 26, or a failed lookup of the app's own
     * package get the default id and no channel is created. An existing channel is reused as is.
     * Otherwise the requested or default id is created with high importance and a hidden lock
     * screen. Once a channel exists on the device, the system keeps the importance it was created
     * with, so changing these values later does not affect it.
     */
    public String getOrCreateChannel() {
        try {
            // Looking up the app's own package lets the check use the app's target SDK, not only
            // the device level.
            int targetSdkVersion = packageManager.getApplicationInfo(pkgName, 0).targetSdkVersion;
            if (targetSdkVersion < Build.VERSION_CODES.O || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return NEO_DEFAULT_MESSAGE_CHANNEL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return NEO_DEFAULT_MESSAGE_CHANNEL;
        }

        String channelId = msgContainer.getChannelId();
        if (!TextUtils.isEmpty(channelId)) {
            // A requested channel that does not exist yet is not swapped for the default; it is
            // created below with this id.
            if (notificationManager.getNotificationChannel(channelId) != null) {
                return channelId;
            }
        } else {
            if (notificationManager.getNotificationChannel(NEO_DEFAULT_MESSAGE_CHANNEL) != null) {
                return NEO_DEFAULT_MESSAGE_CHANNEL;
            }
            channelId = NEO_DEFAULT_MESSAGE_CHANNEL;
        }

        // "Game" is the channel name users see in system settings.
        final NotificationChannel channel = new NotificationChannel(channelId,
                "Game",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(true);
        notificationManager.createNotificationChannel(channel);

        return channelId;
    }
}
