/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves. The app uses only the log writer that the library's own screen keeps, so this
 * holds just that.
 */
package com.amiccomupdator;

import com.amiccomupdator.Log.AmiccomLogWriter;

public class MainActivity {

    public static AmiccomLogWriter Log = new AmiccomLogWriter();
}
