/*
 * Walks through the library's calls in the order a game makes them, and prints each answer. The
 * calls cover the age range in test mode and then from Play, the notification permission request,
 * a local message that an alarm will raise, and a topic subscribe and unsubscribe. A Robolectric
 * activity is set as UnityPlayer.currentActivity before any call, because without one the age
 * service answers "Activity unavailable". Answers come back through the main looper, so each step
 * is followed by idling it, either once or for a set time through idleFor.
 */
package com.zenbevio.neo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.tortara.neo.ageservice.NeoAgeService;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.neo.firebase.message.NeoMsgCallback;
import com.zenbevio.neo.firebase.message.NeoMsgLocal;
import com.zenbevio.neo.firebase.message.NeoMsgRemote;
import com.zenbevio.neo.firebase.message.permission.NeoMsgPermission;
import com.zenbevio.neo.stubs.google.GoogleServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's part, as its C# side calls the library, with Robolectric as the Android host. Run
 * alone by the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is in the state a
        // running game's activity would be.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        System.out.println("isAvailable: " + NeoAgeService.isAvailable());
        // Test mode with 13 and 15 lets requestAgeRange answer a supervised range without Play;
        // its printout appears when the main looper is idled on the next line.
        NeoAgeService.setTestModeSupervised(13, 15);
        NeoAgeService.requestAgeRange(result -> System.out.println("requestAgeRange (test mode): " + result));
        ShadowLooper.idleMainLooper();
        NeoAgeService.disableTestMode();
        // With test mode off, the request goes to Play, whose answer needs more than one pass of
        // the looper, so idleFor keeps idling for a full second.
        NeoAgeService.requestAgeRange(result -> System.out.println("requestAgeRange (Play): " + result));
        idleFor(1000);

        NeoMsgPermission.checkAndRequestPermission(activity, printing("checkAndRequestPermission"));
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("permission request: " + request);
        // The user allows notifications; the host hands the answer back to the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is granted before the result is delivered, so the permission already
        // reads as granted when the activity gets the result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();

        // Id 1, due 60 seconds from now, under tag daily_reward, with the message's title and body
        // as JSON.
        NeoMsgLocal.registerMessage(activity, 1, 60, "daily_reward", "{\"title\":\"Daily reward\",\"body\":\"Your reward is ready\"}");
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // Trigger time minus now, in milliseconds, divided by 1000.0 and rounded; for example 59
        // 997 ms prints as "in 60 s".
        System.out.println("alarm set: in " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s, "
                + shadowOf(alarm.operation).getSavedIntent());

        // Google's side of topics, which the game's Firebase SDK would reach, is the stand-in in stubs/google.
        try (GoogleServices google = GoogleServices.install(activity.getApplication(), GoogleServices.TOPIC_LIMIT)) {
            // The answer arrives on another thread, so idleFor(3000) gives it time before the next
            // call.
            NeoMsgRemote.subscribeToTopic("news", printing("subscribeToTopic(news)"));
            idleFor(3000);
            NeoMsgRemote.unsubscribeFromTopic("news", printing("unsubscribeFromTopic(news)"));
            idleFor(3000);
            // The requests list what the server took in order, such as "subscribe news" then
            // "unsubscribe news".
            System.out.println("registration server answered: " + google.requests);
        }
    }

    /**
     * Builds a callback that prints each answer after the call's name, for example
     * "subscribeToTopic(news): onSuccess(true)".
     */
    private static NeoMsgCallback<Boolean> printing(String call) {
        return new NeoMsgCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                System.out.println(call + ": onSuccess(" + result + ")");
            }

            @Override
            public void onError(String error, String message) {
                System.out.println(call + ": onError(" + error + ", " + message + ")");
            }
        };
    }

    /** Runs the main looper, where answers from other threads arrive, for the given time. */
    private static void idleFor(long millis) throws InterruptedException {
        // The deadline is wall-clock time, so the loop idles about every 20 ms until millis have
        // passed; for 1000 that is about 50 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
    }
}
