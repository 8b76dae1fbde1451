package com.calrilia.app.mgb.utils;

import android.content.Context;

/**
 * Strings kept in the app's SharedPreferences; a missing key reads as "".
 */
public class SharedUtil {
    private static final String NAME = "mgb";

    public void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
