/*
 * Reads the standard notification fields of a push payload out of a Bundle. When a field is
 * missing or malformed, it returns a default or null. Each getter goes through the NeoMsgParams
 * helpers, so a "gcm.n." key also matches its "gcm.notification." form. Subclasses override the
 * getters to check their own keys first and call these as the fallback. The two params methods
 * split the bundle into a copy without reserved keys and an analytics-only copy.
 */
package com.zenbevio.neo.firebase.message.container;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;

public class NeoMsgContainer extends NeoMsgParams {

    private static final String TAG = "NeoMsgBox";

    public NeoMsgContainer(Bundle bundle) {
        super(bundle);
    }

    /**
     * Uses the payload's tag if present; otherwise it builds one from uptime, so two calls on an
     * untagged message can return different tags.
     */
    public String getTag() {
        String str;
        String tag = getString("gcm.n.tag");
        if (!TextUtils.isEmpty(tag)) {
            str = tag;
        } else {
            str = "NEO-Notification:" + SystemClock.uptimeMillis();
        }
        return str;
    }

    public String getAppIcon() {
        return null;
    }

    public String getChannelId() {
        return getString("gcm.n.android_channel_id");
    }

    public boolean isLocalOnly() {
        return getBoolean("gcm.n.local_only");
    }

    public String getTitle() {
        return getString("gcm.n.title");
    }

    public String getTicker() {
        return getString("gcm.n.ticker");
    }

    public String getBody() {
        return getString("gcm.n.body");
    }

    public String getSmallIcon() {
        return getString("gcm.n.icon");
    }

    public String getImage() {
        return getString("gcm.n.image");
    }

    /**
     * Returns null both when no color is given and when Color.parseColor rejects the string; e.g.
     * "#FF0000" yields an int but "reddish" is logged and dropped.
     */
    public Integer getColor() {
        String colorString = getString("gcm.n.color");
        if (!TextUtils.isEmpty(colorString)) {
            try {
                return Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Color is invalid: " + colorString
                        + ". Notification will use default color.");
            }
        }
        return null;
    }

    /**
     * The Android-specific link wins, and "gcm.n.link" is read only when that one is missing or
     * empty.
     */
    public String getLink() {
        String linkAction = getString("gcm.n.link_android");
        if (TextUtils.isEmpty(linkAction)) {
            linkAction = getString("gcm.n.link");
        }
        return linkAction;
    }

    public String getClickAction() {
        return getString("gcm.n.click_action");
    }

    public Long getEventTime() {
        return getLong("gcm.n.event_time");
    }

    /**
     * Out-of-range or unparseable values give null, the same as a missing priority; e.g. 3 is
     * logged and skipped, while -1 is returned.
     */
    public Integer getPriority() {
        Integer priority = getInteger("gcm.n.notification_priority");
        if (priority == null) {
            return null;
        }
        // valid notification priorities range from -2 (min) to 2 (max)
        if (priority < -2 || priority > 2) {
            Log.w(TAG, "notificationPriority is invalid " + priority + ". Skipping setting " +
                            "notificationPriority.");
            return null;
        }
        return priority;
    }

    public boolean isAppForegroundShow() {
        return false;
    }

    public String getFeedback() {
        return null;
    }

    public String getSound() {
        String soundName = getString("gcm.n.sound2");
        if (TextUtils.isEmpty(soundName)) {
            soundName = getString("gcm.n.sound");
        }
        return soundName;
    }

    /**
     * A missing, malformed or one-entry array gives an empty array, not null. Otherwise each entry
     * becomes a long, and optLong turns non-numeric entries into 0; e.g. [0,250,250] becomes
     * {0,250,250}.
     */
    public long[] getVibrates() {
        long[] vibrations;
        JSONArray vibrateTimings = getJSONArray("gcm.n.vibrate_timings");
        if (vibrateTimings == null || vibrateTimings.length() <= 1) {
            vibrations = new long[0];
        } else {
            vibrations = new long[vibrateTimings.length()];
            for (int i = 0; i < vibrateTimings.length(); i++) {
                vibrations[i] = vibrateTimings.optLong(i);
            }
        }
        return vibrations;
    }

    public boolean shouldUploadMetrics() {
        return getBoolean("google.c.a.e");
    }


    /**
     * Removes keys from the copy while walking the original's key set, so the set being iterated
     * never changes and the caller's bundle keeps every key.
     */
    public Bundle paramsWithReservedKeysRemoved() {
        Bundle copy = new Bundle(bundle);
        for (String key : bundle.keySet()) {
            if (isReservedKey(key)) {
                copy.remove(key);
            }
        }
        return copy;
    }

    /**
     * Keeps only analytics keys; e.g. "google.c.a.e" and "from" survive, while "gcm.n.title" is
     * dropped.
     */
    public Bundle paramsForAnalyticsIntent() {
        Bundle copy = new Bundle(bundle);
        for (String key : bundle.keySet()) {
            if (!isAnalyticsKey(key)) {
                copy.remove(key);
            }
        }
        return copy;
    }

    private static boolean isAnalyticsKey(String key) {
        return key.startsWith("google.c.a.") || key.equals("from");
    }

    /**
     * Keys under "google.c.a." count as both reserved and analytics, so they vanish from one copy
     * and stay in the other.
     */
    private static boolean isReservedKey(String key) {
        return key.startsWith("google.c.") || key.startsWith("gcm.n.") || key.startsWith("gcm.notification.");
    }

}
