/*
 * Stores and reads strings by key in one private shared preferences file named neo_msg_data. Both
 * methods take a context on each call and open the file through it.
 */
package com.zenbevio.neo.firebase.message;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the library's strings in its own shared preferences, so they outlive the process.
 */
public class NeoMsgDataManager {

    private static final String PREFERENCES_NAME = "neo_msg_data";

    private NeoMsgDataManager() {
        throw new IllegalStateException("Utility class");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        // apply() writes to disk in the background, but the new value can be read through
        // getString straight away.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A key that was never stored gives null.
        return getPreferences(context).getString(key, null);
    }
}
