package com.zenbevio.neo.firebase.message.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.zenbevio.neo.firebase.message.NeoMsgCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgPermissionTest {
    private final List<String> results = new ArrayList<>();
    private final NeoMsgCallback<Boolean> callback = new NeoMsgCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean allowed) {
            results.add("allowed " + allowed);
        }

        @Override
        public void onError(String error, String message) {
            results.add(error + ": " + message);
        }
    };

    @Test
    public void grantedAnswersAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NeoMsgPermission.checkAndRequestPermission(activity, callback);
        assertEquals(List.of("allowed true"), results);
    }

    @Test
    public void notYetAskedRequestsAndReportsTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NeoMsgPermission.checkAndRequestPermission(activity, callback);
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));

        assertEquals(List.of(), results);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("allowed true"), results);
    }

    @Test
    public void channelIsCreatedOnceAndExactAlarmSettingsOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            NeoMsgPermission.createNotificationChannel(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(manager.getNotificationChannel(NeoMsgPermission.NEO_DEFAULT_MESSAGE_CHANNEL));
        NeoMsgPermission.createNotificationChannel(activity);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(NeoMsgPermission.NEO_DEFAULT_MESSAGE_CHANNEL).getImportance());

        NeoMsgPermission.requestScheduleExactAlarm(activity);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
