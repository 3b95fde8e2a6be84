/*
 * Checks and requests the notification permission and creates the app's default notification
 * channel. checkAndRequestPermission reports an allow at once and reports an error when the user
 * has already refused. For apps targeting below API 33, it creates the channel and then polls
 * checkPermission on the main thread through checkDelayPermission. For the rest, it hands the
 * request to NeoMsgPermissionFragment and passes the fragment's result on. checkPermission returns
 * the shared -1/0/1 code used by every path, where only 1 counts as allowed.
 */
package com.zenbevio.neo.firebase.message.permission;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenbevio.neo.firebase.message.NeoMsgCallback;

public class NeoMsgPermission {
    /**
     * Channel id that createNotificationChannel creates, and skips if it already exists.
     */
    public static final String NEO_DEFAULT_MESSAGE_CHANNEL = "neo_notification_channel";
    /**
     * With the 500 ms delay, there are at most 9 checks: at retryCount 0 through 8, about 0.5 s to
     * 4.5 s after the first call.
     */
    public static final int CHECK_RETRY_COUNT = 8;
    private static final String TAG = "NeoMsgPermission";

    private NeoMsgPermission() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Opens the system screen for exact alarms on API 31 and above. Below that it does nothing.
     */
    public static void requestScheduleExactAlarm(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        activity.startActivity(intent);
    }

    /**
     * The callback gets onSuccess(true or false), or onError when the rationale flag shows an
     * earlier denial. In that case no new request is made.
     */
    public static void checkAndRequestPermission(Activity activity, NeoMsgCallback<Boolean> callback) {
        // Permission check
        int permissionCheck = checkPermission(activity);

        if (permissionCheck == 1) { // Allow
            callback.onSuccess(true);
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            callback.onError("permission", "already permission denied");
            return;
        }

        // Create default notification channel ( Android 8.x above )
        if (activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
            createNotificationChannel(activity);
            checkDelayPermission(activity, 0, callback);
            return;
        }

        // The fragment's boolean result is forwarded unchanged to callback.onSuccess.
        NeoMsgPermissionFragment fragment = new NeoMsgPermissionFragment();
        fragment.call(activity, callback::onSuccess);
    }

    /**
     * Each pass posts itself again after 500 ms instead of blocking. The callback fires once, from
     * the main looper.
     */
    private static void checkDelayPermission(Activity activity, int retryCount, NeoMsgCallback<Boolean> callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            int permissionCheck = checkPermission(activity);

            // Stops early as soon as the permission reads 1. Otherwise it reports false after the
            // last retry.
            if (retryCount < CHECK_RETRY_COUNT && permissionCheck != 1) { // Allow
                Log.d(TAG, String.format("Message Permission Check Retry, %d", retryCount));
                checkDelayPermission(activity, retryCount + 1, callback);
                return;
            }

            Log.d(TAG, String.format("Message Permission Check, %d", permissionCheck));
            callback.onSuccess(permissionCheck == 1); // Allow
        }, 500);
    }

    /**
     * Android 13 하위버전은 notification 권한을 허용된 것으로 처리합니다.
     * Android 13부터는 notification 권한이 필요하며 해당 권한이 없을경우 notification이 처리되지 않습니다.
     *
     * @return -1 : Deny, 0 : Not checked, 1 : Allow
     */
    public static int checkPermission(Activity activity) {
        // Below API 33 the result is 1 whatever the app's target SDK is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 1;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return 1;
        }

        // 0 when the permission is not granted and the system would show no rationale.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            return 0;
        }

        return -1;
    }

    public static void createNotificationChannel(Context context) {
        try {
            // Channels exist only for targets and devices from API 26. If the package lookup
            // fails, no channel is made.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion < Build.VERSION_CODES.O) {
                return;
            }
        } catch (Exception ignore) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is kept as it is, so settings the user changed on it are not reset.
        if (notificationManager.getNotificationChannel(NEO_DEFAULT_MESSAGE_CHANNEL) != null) {
            return;
        }

        // The user-visible channel name.
        String channelName = "Game";

        NotificationChannel channel = new NotificationChannel(NEO_DEFAULT_MESSAGE_CHANNEL, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);

        notificationManager.createNotificationChannel(channel);
    }
}
