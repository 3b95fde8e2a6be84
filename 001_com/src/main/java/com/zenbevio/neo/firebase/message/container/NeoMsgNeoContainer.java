/*
 * Reads notification fields from a parsed JSON message first and falls back to the bundle-based
 * getters of NeoMsgContainer when the JSON lacks them. org.json's optString returns an empty
 * string for a missing key, so each override treats missing and empty alike and defers to super.
 * The JSON object is kept in a protected field so subclasses can check further message keys before
 * reaching these lookups.
 */
package com.zenbevio.neo.firebase.message.container;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeoMsgNeoContainer extends NeoMsgContainer {

    protected final JSONObject message;

    /**
     * The message is stored as given; every getter dereferences it, so it must not be null.
     */
    public NeoMsgNeoContainer(Bundle bundle, JSONObject message) {
        super(bundle);
        this.message = message;
    }

    @Override
    public String getTag() {
        String tagStr = message.optString("tag");
        if (!TextUtils.isEmpty(tagStr)) {
            return tagStr;
        } else {
            return super.getTag();
        }
    }

    @Override
    public String getChannelId() {
        String channel = message.optString("channelId");
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        return super.getChannelId();
    }

    @Override
    public String getTitle() {
        String title = message.optString("title");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return super.getTitle();
    }

    @Override
    public String getTicker() {
        String ticker = message.optString("ticker");
        if (!TextUtils.isEmpty(ticker)) {
            return ticker;
        }
        return super.getTicker();
    }

    @Override
    public String getBody() {
        String body = message.optString("body");
        if (!TextUtils.isEmpty(body)) {
            return body;
        }
        return super.getBody();
    }

    @Override
    public String getSmallIcon() {
        // Never falls back to the bundle's "gcm.n.icon": without "smallIcon" in the message, the
        // fixed name "notification_icon" is returned.
        return message.optString("smallIcon", "notification_icon");
    }

    /**
     * Tries "appIcon", then "icon", then the base value, which is null.
     */
    public String getAppIcon() {
        String icon = message.optString("appIcon");
        if (!TextUtils.isEmpty(icon)) {
            return icon;
        } else {
            icon = message.optString("icon");
        }
        if (!TextUtils.isEmpty(icon)) {
            return icon;
        } else {
            return super.getAppIcon();
        }
    }

    @Override
    public String getImage() {
        String img = message.optString("image");
        if (!TextUtils.isEmpty(img)) {
            return img;
        }
        return super.getImage();
    }

    @Override
    public String getLink() {
        String linkAction = message.optString("link");
        if (!TextUtils.isEmpty(linkAction)) {
            return linkAction;
        }
        return super.getLink();
    }

    public String getClickAction() {
        String clickAction = message.optString("clickAction");
        if (!TextUtils.isEmpty(clickAction)) {
            return clickAction;
        }
        return super.getClickAction();
    }

    public Integer getPriority() {
        // -9 marks a missing value; only -2..2 are accepted
        int value = message.optInt("priority", -9);
        // For example, 1 is returned as is, while 3 or a missing key goes on to the bundle's
        // "gcm.n.notification_priority".
        if (value < -2 || value > 2) {
            return super.getPriority();
        } else {
            return value;
        }
    }

    public String getSound() {
        String sound = message.optString("sound");
        if (!TextUtils.isEmpty(sound)) {
            return sound;
        }
        return super.getSound();
    }

    /**
     * Arrays with fewer than two entries defer to the bundle's "gcm.n.vibrate_timings" instead of
     * giving an empty result here.
     */
    public long[] getVibrates() {
        long[] vibrations;
        JSONArray vibrateTimings = message.optJSONArray("vibrates");
        if (vibrateTimings == null || vibrateTimings.length() <= 1) {
            return super.getVibrates();
        } else {
            vibrations = new long[vibrateTimings.length()];
            for (int i = 0; i < vibrateTimings.length(); i++) {
                vibrations[i] = vibrateTimings.optLong(i);
            }
        }
        return vibrations;
    }

    /**
     * Any non-empty value decides the result: "1" or "true" in any case gives true, while "0" or
     * "no" gives false without consulting the bundle.
     */
    public boolean isAppForegroundShow() {
        String foregroundShow = message.optString("foregroundShow");
        if (!TextUtils.isEmpty(foregroundShow)) {
            return ("1".equals(foregroundShow) || Boolean.parseBoolean(foregroundShow));
        }
        return super.isAppForegroundShow();
    }

    /**
     * Only values starting with "http", which includes "https", are accepted; anything else yields
     * the base null.
     */
    public String getFeedback() {
        String feedback = message.optString("feedback");
        if (!TextUtils.isEmpty(feedback) && feedback.startsWith("http")) {
            return feedback;
        }
        return super.getFeedback();
    }

}
