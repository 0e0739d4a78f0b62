/*
 * Writes info-level log lines through android.util.Log only while the MyDebug.LOG flag is true, so
 * calls cost one check otherwise.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband3.MyDebug;

/** Logging that is on only in debug builds (MyDebug.LOG). */
public class LogUtil {

    public static void logI(String tag, String msg) {
        if (MyDebug.LOG) {
            Log.i(tag, msg);
        }
    }
}
