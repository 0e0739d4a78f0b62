/*
 * Stand-in for the JPush push client (cn.jpush.android.api). The registry serves only JPush's
 * server-side SDK, which has no Android client, so this plain stand-in lets the app run: init
 * registers the device once and keeps its registration id, made from the device's Android id;
 * no push message ever arrives.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_REGISTRATION_ID, "").length() == 0) {
            // The real client gets its registration id from the JPush servers after init. This
            // stub takes the device's Android id at once, or a random UUID without dashes when
            // that is empty, and stores it without any network call.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String id = androidId != null && androidId.length() > 0
                    ? androidId : UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        if (debugMode) {
            Log.d(TAG, "registered: " + getRegistrationID(context));
        }
    }

    /** The id init gave this device, or "" before init, as the real client answers. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }
}
