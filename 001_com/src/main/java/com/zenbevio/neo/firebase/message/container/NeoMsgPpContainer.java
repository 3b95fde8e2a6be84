/*
 * Refines NeoMsgNeoContainer for messages whose JSON uses snake_case keys such as "channel_id",
 * "content" and "url". Each override checks its own key in the JSON message and otherwise falls
 * through to the NeoMsgNeoContainer lookup, which tries the camelCase JSON keys and then the
 * bundle. The small and app icon getters read the bundle instead of the message.
 */
package com.zenbevio.neo.firebase.message.container;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class NeoMsgPpContainer extends NeoMsgNeoContainer {

    public NeoMsgPpContainer(Bundle bundle, JSONObject message) {
        super(bundle, message);
    }

    @Override
    public String getTag() {
        // Checks "type" first; when it is empty, the parent's "tag" lookup and then the bundle tag
        // follow.
        String tagStr = message.optString("type");
        if (!TextUtils.isEmpty(tagStr)) {
            return tagStr;
        } else {
            return super.getTag();
        }
    }

    /**
     * Never defers to the parent: without "channel_id", the fixed channel "nps_notify" is used.
     */
    @Override
    public String getChannelId() {
        String channel = message.optString("channel_id");
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        return "nps_notify";
    }

    @Override
    public String getBody() {
        String body = message.optString("content");
        if (!TextUtils.isEmpty(body)) {
            return body;
        }
        return super.getBody();
    }

    @Override
    public String getSmallIcon() {
        // Reads the bundle, not the message, and never reaches the parent's "smallIcon" lookup.
        return bundle.getString("small_icon", "gcm_notification_icon");
    }

    @Override
    public String getAppIcon() {
        // A bundle "app_icon" wins; otherwise the parent tries the message's "appIcon" and "icon".
        String appIcon = bundle.getString("app_icon");
        if (!TextUtils.isEmpty(appIcon)) {
            return appIcon;
        }
        return super.getAppIcon();
    }

    @Override
    public String getImage() {
        String img = message.optString("noti_bg_image_url");
        if (!TextUtils.isEmpty(img)) {
            return img;
        }
        img = message.optString("bg_bottom_image_url");
        if (!TextUtils.isEmpty(img)) {
            return img;
        }
        img = message.optString("bg_bottom_image_path");
        if (!TextUtils.isEmpty(img)) {
            return img;
        }
        return super.getImage();
    }

    @Override
    public String getLink() {
        String linkAction = message.optString("url");
        if (!TextUtils.isEmpty(linkAction)) {
            return linkAction;
        }
        return super.getLink();
    }

    public Integer getPriority() {
        // A missing key defaults to "default", so an absent priority returns 0, and only an
        // explicitly empty string reaches the parent's numeric lookup; e.g. "max" gives 2 and
        // "urgent" gives 0.
        String priority = message.optString("priority", "default");
        if (!TextUtils.isEmpty(priority)) {
            switch (priority) {
                case "min":
                    return -2;
                case "low":
                    return -1;
                default:
                case "default":
                    return 0;
                case "high":
                    return 1;
                case "max":
                    return 2;
            }
        } else {
            return super.getPriority();
        }
    }

    public boolean isAppForegroundShow() {
        // When "foreground_show" is empty, the parent still checks "foregroundShow" before the
        // bundle.
        String foregroundShow = message.optString("foreground_show");
        if (!TextUtils.isEmpty(foregroundShow)) {
            return ("1".equals(foregroundShow) || Boolean.parseBoolean(foregroundShow));
        }
        return super.isAppForegroundShow();
    }

    public String getFeedback() {
        // Accepted only when it starts with "http"; otherwise the parent checks the same key again
        // and the base null follows.
        String feedback = message.optString("feedback");
        if (!TextUtils.isEmpty(feedback) && feedback.startsWith("http")) {
            return feedback;
        }
        return super.getFeedback();
    }

}
