/*
 * Tests local messages from registration to display. Registering sets an alarm and keeps a copy of
 * the message, keyed by its id, in the JSON stored under neo_msg_local. When the alarm fires, the
 * notification is shown and the copy is removed; unregistering drops both the copy and the alarm.
 * A boot broadcast sets alarms again for stored messages that are still due and drops overdue
 * ones. The cancel calls remove posted notifications by tag or all of them.
 */
package com.zenbevio.neo.firebase.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgLocalTest {
    private static final String MESSAGE = "{\"title\":\"Stamina full\",\"body\":\"Come back\"}";

    /**
     * The shadow lets a test read the alarms the library set and the PendingIntent each one fires.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static JSONObject stored() throws Exception {
        String saved = NeoMsgDataManager.getString(Host.app(), "neo_msg_local");
        // When nothing is stored, the value reads as null and is treated as an empty object, so
        // has() gives false.
        return new JSONObject(saved == null ? "{}" : saved);
    }

    @Test
    public void alarmShowsTheMessageAndDropsItsCopy() throws Exception {
        // Binds the messaging service and marks the app as running in the background before the
        // alarm fires, as Host sets it up for pushes.
        Host.startMessagingService();
        NeoMsgLocal.registerMessage(Host.app(), 7, 60, "stamina", MESSAGE);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 60 seconds ahead is about now plus 60 000 ms; the 1000 ms margin covers the time between
        // the call and this read.
        assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 1000);
        // The stored copy is keyed by the id written as a string, here "7".
        assertTrue(stored().has("7"));

        // Firing the PendingIntent by hand plays the alarm going off.
        alarm.operation.send();
        Notification notification = Host.awaitNotification("stamina");
        assertEquals("Stamina full", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(stored().has("7"));
    }

    @Test
    public void unregisterCancelsTheAlarm() throws Exception {
        NeoMsgLocal.registerMessage(Host.app(), 8, 60, "energy", MESSAGE);
        PendingIntent operation = alarms().peekNextScheduledAlarm().operation;
        NeoMsgLocal.unregisterMessage(Host.app(), 8);
        assertFalse(stored().has("8"));
        // Sending a cancelled PendingIntent throws CanceledException, which shows the alarm itself
        // was cancelled and not just its stored copy.
        assertThrows(PendingIntent.CanceledException.class, operation::send);
    }

    @Test
    public void bootRestoresFutureMessagesAndDropsOverdueOnes() throws Exception {
        // the first one's time passed a minute ago, while the device was off; a reboot clears every alarm
        NeoMsgLocal.registerMessage(Host.app(), 1, -60, "past", MESSAGE);
        NeoMsgLocal.registerMessage(Host.app(), 2, 3600, "later", MESSAGE);
        long laterAt = System.currentTimeMillis() + 3600_000;
        AlarmManager alarmManager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm plays a reboot, which clears alarms but leaves the shared
        // preferences in place.
        alarms().getScheduledAlarms().forEach(alarm -> alarmManager.cancel(alarm.operation));

        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // One idle lets the receiver handle the boot broadcast and set its alarms.
        ShadowLooper.idleMainLooper();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // Only "later" survives, and its trigger stays at the time it was registered for, plus
        // 3600 s, rather than being counted again from boot.
        assertEquals("later", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("tag"));
        assertEquals(laterAt, scheduled.get(0).getTriggerAtMs(), 1000);
        // The overdue message is removed from storage rather than given a new alarm.
        assertFalse(stored().has("1"));
        assertTrue(stored().has("2"));
    }

    @Test
    public void cancelRemovesShownNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The same notification is posted under tags "a" and "b", each with id 0, which is the id
        // the shadow lookups use.
        Notification notification = new Notification.Builder(Host.app(), "c").build();
        manager.notify("a", 0, notification);
        manager.notify("b", 0, notification);
        NeoMsgLocal.cancelNotification(Host.app(), "a");
        assertNull(shadowOf(manager).getNotification("a", 0));
        assertNotNull(shadowOf(manager).getNotification("b", 0));
        NeoMsgLocal.cancelAllNotification(Host.app());
        // cancelAllNotification leaves no notification posted at all, including "b".
        assertEquals(0, shadowOf(manager).size());
    }
}
