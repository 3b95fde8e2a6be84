/*
 * Wraps a Bundle of string values and offers typed reads over it, parsing booleans, integers,
 * longs and JSON arrays from the stored strings. Every read goes through getString, which maps a
 * "gcm.n." key to its "gcm.notification." form when only that form is present. Parse failures are
 * logged and returned as null instead of being thrown.
 */
package com.zenbevio.neo.firebase.message.container;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class NeoMsgParams {

    private static final String TAG = "NeoMsgParams";

    private static final String RESERVED_PREFIX = "gcm.";
    private static final String NOTIFICATION_PREFIX = "gcm.n.";
    public static final String NOTIFICATION_PREFIX_OLD = "gcm.notification.";

    /**
     * Shared with subclasses, which read their own keys from it directly and so bypass the prefix
     * mapping.
     */
    protected final Bundle bundle;

    public NeoMsgParams(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        return bundle.getString(normalizePrefix(key));
    }

    // falls back to the old "gcm.notification." key when the "gcm.n." key is absent
    private String normalizePrefix(String key) {
        // The new key wins when both forms exist. With only "gcm.notification.body" present,
        // "gcm.n.body" is rewritten to it, and a key without the "gcm.n." prefix is returned
        // unchanged.
        if (!bundle.containsKey(key) && key.startsWith(NOTIFICATION_PREFIX)) {
            String oldPrefixedKey = keyWithOldPrefix(key);
            if (bundle.containsKey(oldPrefixedKey)) {
                return oldPrefixedKey;
            }
        }
        return key;
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // True only for "1" or "true" in any case; a missing key gives false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public Integer getInteger(String key) {
        String value = getString(key);
        // Missing, empty or non-numeric values all give null; e.g. "12" gives 12, and "12a" is
        // logged and gives null.
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Couldn't parse value of " + key + "(" + value + ") into an int");
            }
        }
        return null;
    }

    public Long getLong(String key) {
        String value = getString(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Couldn't parse value of " + key + "(" + value + ") into a long");
            }
        }
        return null;
    }

    public JSONArray getJSONArray(String key) {
        String value = getString(key);
        // A missing or empty string gives null without logging; only malformed text is logged.
        if (!TextUtils.isEmpty(value)) {
            try {
                return new JSONArray(value);
            } catch (JSONException e) {
                Log.w(TAG, "Malformed JSON for key "
                        + key
                        + ": "
                        + value
                        + ", falling back to default");
            }
        }
        return null;
    }

    private static String keyWithOldPrefix(String key) {
        if (!key.startsWith(NOTIFICATION_PREFIX)) {
            return key;
        }
        return key.replace(NOTIFICATION_PREFIX, NOTIFICATION_PREFIX_OLD);
    }


}
