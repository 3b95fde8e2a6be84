/*
 * Maps a flat bundle that uses its own plain key names, such as "title", "content" and "url", onto
 * the notification fields of NeoMsgContainer. These keys are read straight from the bundle without
 * the "gcm.n." prefix handling. Each override falls back to the base getter for the standard key
 * when its own key is missing or empty. Priority arrives as a word and is translated to the -2..2
 * scale.
 */
package com.zenbevio.neo.firebase.message.container;

import android.os.Bundle;
import android.text.TextUtils;

public class NeoMsgNeonContainer extends NeoMsgContainer {

    public NeoMsgNeonContainer(Bundle bundle) {
        super(bundle);
    }

    @Override
    public String getTag() {
        String tagStr = bundle.getString("type");
        if (!TextUtils.isEmpty(tagStr)) {
            return tagStr;
        } else {
            return super.getTag();
        }
    }

    @Override
    public String getChannelId() {
        String channel = bundle.getString("channel_id");
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        return super.getChannelId();
    }

    @Override
    public String getTitle() {
        String title = bundle.getString("title");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return super.getTitle();
    }

    @Override
    public String getBody() {
        String body = bundle.getString("content");
        if (!TextUtils.isEmpty(body)) {
            return body;
        }
        return super.getBody();
    }

    @Override
    public String getSmallIcon() {
        // Returns "gcm_notification_icon" when "small_icon" is absent, so the base "gcm.n.icon" is
        // never consulted.
        return bundle.getString("small_icon", "gcm_notification_icon");
    }

    /**
     * Tries "app_icon", then "icon", then the base value, which is null.
     */
    public String getAppIcon() {
        String icon = bundle.getString("app_icon");
        if (!TextUtils.isEmpty(icon)) {
            return icon;
        } else {
            icon = bundle.getString("icon");
        }
        if (!TextUtils.isEmpty(icon)) {
            return icon;
        } else {
            return super.getAppIcon();
        }
    }

    @Override
    public String getImage() {
        // Tries three image keys in this order, and the first non-empty one wins; "gcm.n.image" is
        // used only when all three are empty.
        String img = bundle.getString("noti_bg_image_url");
        if (!TextUtils.isEmpty(img)) {
            return img;
        }
        img = bundle.getString("bg_bottom_image_url");
        if (!TextUtils.isEmpty(img)) {
            return img;
        }
        img = bundle.getString("bg_bottom_image_path");
        if (!TextUtils.isEmpty(img)) {
            return img;
        }
        return super.getImage();
    }

    @Override
    public String getLink() {
        String linkAction = bundle.getString("url");
        if (!TextUtils.isEmpty(linkAction)) {
            return linkAction;
        }
        return super.getLink();
    }

    public Integer getPriority() {
        String priority = bundle.getString("priority");
        if (!TextUtils.isEmpty(priority)) {
            // Unknown words hit the default label and map to 0, the same as "default"; e.g. "high"
            // gives 1 and "urgent" gives 0. Only a missing or empty value reaches the bundle's
            // numeric priority.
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

    /**
     * "1" or "true" in any case gives true; any other non-empty value gives false without falling
     * back.
     */
    public boolean isAppForegroundShow() {
        String foregroundShow = bundle.getString("foreground_show");
        if (!TextUtils.isEmpty(foregroundShow)) {
            return ("1".equals(foregroundShow) || Boolean.parseBoolean(foregroundShow));
        }
        return super.isAppForegroundShow();
    }

    public String getFeedback() {
        // Accepted only when it starts with "http"; otherwise the base null is returned.
        String feedback = bundle.getString("feedback");
        if (!TextUtils.isEmpty(feedback) && feedback.startsWith("http")) {
            return feedback;
        }
        return super.getFeedback();
    }

}
