/*
 * Shared helpers for the messaging code: extracting and parsing message payloads, adding FCM
 * analytics params, detecting foreground state, resolving icon and sound resources, downloading
 * images with a timeout, posting feedback over HTTP, and building PendingIntent request codes and
 * flags. The only shared state is a request-code counter and a Random used for feedback delays.
 * Each feedback call owns its scheduled executor, while image executors are created here but must
 * be shut down by the caller.
 */
package com.zenbevio.neo.firebase.message;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.RemoteMessage;
import com.zenbevio.neo.firebase.message.download.HttpClient;
import com.zenbevio.neo.firebase.message.download.ImageDownload;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class NeoMsgUtil {

    /**
     * Seeded from uptime truncated to int; atomic increments give each caller a different code
     * until the value wraps.
     */
    private static final AtomicInteger requestCodeProvider = new AtomicInteger((int) SystemClock.elapsedRealtime());
    private static final Random random = new Random();

    private static final int IMAGE_DOWNLOAD_TIMEOUT_SECONDS = 5;

    private NeoMsgUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Prefers the extras of the message's intent form. Only when those are missing or empty are
     * the data pairs copied in as strings.
     */
    public static Bundle getMessageBundle(RemoteMessage remoteMessage) {
        Intent intent = remoteMessage.toIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            return extras;
        } else {
            Bundle data = new Bundle();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                data.putString(entry.getKey(), entry.getValue());
            }
            return data;
        }
    }

    /**
     * A non-empty message key is parsed directly. Otherwise the payload may be split across
     * message-1, message-2 and so on, joined in order up to the first missing key and at most nine
     * parts; for example, message-1 and message-2 without message-3 join two parts. Returns null
     * when neither form is present, and malformed JSON throws.
     */
    public static JSONObject getMessageJson(Bundle bundle) throws JSONException {
        String message = bundle.getString("message");
        if (!TextUtils.isEmpty(message)) {
            return new JSONObject(message);
        } else if (bundle.containsKey("message-1")) {
            StringBuilder sb = new StringBuilder();
            for (int num = 1; num < 10; num++) {
                String key = "message-" + num;
                if (!bundle.containsKey(key)) {
                    break;
                }
                sb.append(bundle.getString(key));
            }

            return new JSONObject(sb.toString());
        } else {
            return null;
        }
    }

    /**
     * Null or empty text gives null. Text is parsed as HTML only if it contains both < and </, so
     * <b>x</b> is parsed but a lone <br/> is returned unchanged.
     */
    public static CharSequence toHtml(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // first use Html check
        if (text.contains("<") && text.contains("</")) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return text;
        }
    }

    /**
     * Returns false without changes when the bundle is null or lacks send_id. Otherwise it adds
     * the analytics keys and copies send_id into google.c.a.c_id.
     */
    public static boolean setDefaultFcmParam(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("send_id")) {
            return false;
        }

        // default fcm param process
        bundle.putString("google.c.a.e", "1"); // event
        bundle.putString("google.c.a.tc", "1"); // target
        // google.sent_time is read in milliseconds and stored in seconds, so 12345678 becomes
        // 12345. When it is absent or not stored as a long, Bundle.getLong falls back to the
        // current time.
        bundle.putString("google.c.a.ts", Long.toString(bundle.getLong("google.sent_time",
                System.currentTimeMillis()) / 1000));  // sent timestamp
        bundle.putString("google.c.a.c_id", bundle.getString("send_id"));

        return true;
    }

    public static boolean isAppForeground(Context context) {
        // A locked keyguard counts as background even if an activity of this app is on top.
        if (((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            return false;
        }
        int myPid = Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == myPid) {
                    // Only IMPORTANCE_FOREGROUND counts; visible or service importance returns
                    // false, as does failing to find this pid.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }

        return false;
    }

    /**
     * Falls back in order: the named drawable or mipmap, then the application icon, then the
     * system default icon.
     */
    public static int getIconResource(Context context, Resources resources, String packageName, String iconResName) {
        if (!TextUtils.isEmpty(iconResName)) {
            Integer resIcon = getResourceImage(resources, packageName, iconResName);
            if (resIcon != null) {
                return resIcon;
            }
        }

        int appIcon = context.getApplicationInfo().icon;
        if (appIcon != 0 && isValidIcon(resources, appIcon)) {
            return appIcon;
        }

        return android.R.drawable.sym_def_app_icon;
    }

    /**
     * Drawable is tried before mipmap, so a name present in both resolves to the drawable.
     */
    public static Integer getResourceImage(Resources resources, String packageName, String resName) {
        if (TextUtils.isEmpty(resName)) {
            return null;
        }

        int resId = resources.getIdentifier(resName, "drawable", packageName);
        if (resId != 0 && isValidIcon(resources, resId)) {
            return resId;
        }

        resId = resources.getIdentifier(resName, "mipmap", packageName);
        if (resId != 0 && isValidIcon(resources, resId)) {
            return resId;
        }

        return null;
    }

    /**
     * Every icon passes except on API 26 exactly, where adaptive icons and missing resources are
     * rejected.
     */
    public static boolean isValidIcon(Resources resources, int resId) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return true;
        }

        try {
            Drawable icon = resources.getDrawable(resId, null);
            return !(icon instanceof AdaptiveIconDrawable);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public static Uri getSound(Resources resources, String packageName, String sound) {
        if (TextUtils.isEmpty(sound)) {
            return null;
        }

        // An unknown raw name falls back to the default notification sound rather than null; null
        // is returned only for empty input.
        if ("default".equals(sound) || resources.getIdentifier(sound, "raw", packageName) == 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/raw/" + sound);
    }

    /**
     * Callers own the returned executor and must shut it down.
     */
    static ExecutorService newNetworkImgExecutor() {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("Neo-Messaging-Network-Img"));
    }

    private static ScheduledExecutorService newNetworkHttpScheduledExecutor() {
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Neo-Messaging-Network-Http"));
    }

    /**
     * Blocks the caller for up to five seconds. Returns null when the URL yields no download task,
     * on failure, on timeout or on interrupt, and closes the download in the last two cases.
     */
    public static Bitmap getDownloadBitmap(ExecutorService executorService, String imgUrl) {
        ImageDownload downloadTask = ImageDownload.create(imgUrl);
        if (downloadTask == null) {
            return null;
        }

        downloadTask.start(executorService);
        try {
            if (downloadTask.getTask() != null) {
                return Tasks.await(downloadTask.getTask(), IMAGE_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (ExecutionException e) {
            Log.w("FirebaseMessaging", "Failed to download image: " + e.getCause());
        } catch (InterruptedException e) {
            Log.w("FirebaseMessaging", "Interrupted while downloading image, showing notification without it");
            downloadTask.close();
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Log.w("FirebaseMessaging", "Failed to download image in time, showing notification without it");
            downloadTask.close();
        }

        return null;
    }

    /**
     * Posts the action name as the single parameter to url on a dedicated single-thread scheduler,
     * which the task shuts down after running. A positive maxDelay picks a delay of 1 to maxDelay
     * seconds, so 3 gives 1, 2 or 3, while zero or less submits at once. Failures are only logged.
     */
    public static void sendFeedbackAction(String url, String action, int maxDelay) {
        ScheduledExecutorService httpExecutor = newNetworkHttpScheduledExecutor();

        Runnable task = () -> {
            try {
                Map<String, Object> param = new HashMap<>();
                param.put("action", action);
                String response = new HttpClient(new URL(url)).post(param);
                Log.d("FirebaseMessaging", "Success to feedback action: " + action + ", response: " + response);
            } catch (Exception e) {
                Log.w("FirebaseMessaging", "Failed to feedback action: " + action + ", " + e.getMessage());
            } finally {
                httpExecutor.shutdown();
            }
        };

        if (maxDelay <= 0) {
            httpExecutor.submit(task);
        } else {
            int delay = random.nextInt(maxDelay) + 1;
            httpExecutor.schedule(task, delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Distinct request codes keep PendingIntents with otherwise equal intents from replacing each
     * other.
     */
    public static int generatePendingIntentRequestCode() {
        return requestCodeProvider.incrementAndGet();
    }

    /**
     * Adds FLAG_IMMUTABLE to the given flag, so FLAG_ONE_SHOT becomes one-shot and immutable.
     */
    public static int getPendingIntentFlags(int flag) {
        return flag | PendingIntent.FLAG_IMMUTABLE;
    }

}
