/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: hands out the code-update service's ids. The library's own ids are not
 * public; these are this stand-in's, in the Bluetooth base range.
 */
package com.amiccomupdator;

import android.content.Context;

import java.util.UUID;

public class UuidManager {

    private static final Uuid UUIDS = new Uuid(
            UUID.fromString("0000fb00-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fb01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fb02-0000-1000-8000-00805f9b34fb"));

    public UuidManager(Context context) {
    }

    public Uuid get() {
        return UUIDS;
    }
}
