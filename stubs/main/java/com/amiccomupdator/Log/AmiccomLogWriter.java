/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: the updater's log writer, writing to Android's log.
 */
package com.amiccomupdator.Log;

public class AmiccomLogWriter {

    public void i(String tag, String message) {
        android.util.Log.i("Amiccom/" + tag, message);
    }
}
