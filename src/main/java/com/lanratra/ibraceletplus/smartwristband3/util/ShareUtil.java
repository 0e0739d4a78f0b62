/*
 * Reads and writes typed values in one private SharedPreferences file through a statically held
 * context, so init must run before getValue or setValue. The runtime type of the default or the
 * value picks the typed getter or putter, with strings as the fallback for everything else.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import android.content.Context;
import android.content.SharedPreferences;

/** App flags kept in SharedPreferences "first_pref", reached without a Context. */
public class ShareUtil {

    private static Context context;

    /** Handed in by the Application. */
    public static void init(Context appContext) {
        // Stores the application context, not the caller's, so the static field never holds an
        // activity; before init, preferences() throws NullPointerException.
        context = appContext.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
    }

    /** The stored value of the default's type (Boolean, Integer, Long, Float or String), or the default. */
    public static Object getValue(String key, Object defaultValue) {
        SharedPreferences sp = preferences();
        // The default's type picks the getter; a key stored under another type makes that getter
        // throw ClassCastException.
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other default, such as a String, a Double or null, reads a string; a non-string
        // default comes back as its toString.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void setValue(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A Double or other object is stored as its toString, so it later reads back only as a
            // String.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getValue right after already sees the new value.
        editor.apply();
    }
}
