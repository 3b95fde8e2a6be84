package com.zenbevio.neo.firebase.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * The host's part in the tests: binds Firebase's receiver to the app's messaging service, puts
 * the app in the background and waits for what arrives on other threads.
 */
final class Host {
    static final String PACKAGE = "com.zenbevio.neo.firebase.message";

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Hands FirebaseInstanceIdReceiver's bind to MESSAGING_EVENT the service's real binder, and
     * returns that service.
     */
    static NeoMsgService startMessagingService() {
        FcmBroadcastProcessor.reset();
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(PACKAGE);
        NeoMsgService service = Robolectric.buildService(NeoMsgService.class, bind).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, NeoMsgService.class.getName()), service.onBind(bind));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(PACKAGE, android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        return service;
    }

    /** The notification posted under the tag, waiting up to 10 s for it; null if none came. */
    static Notification awaitNotification(String tag) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Notification notification = shadowOf(manager).getNotification(tag, 0);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
