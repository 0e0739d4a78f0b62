/*
 * Stand-in for the band SDK's GlobalVariable (the SDK cannot be had here): only the constants the
 * app and this project's BluetoothLeService use.
 */
package com.yc.pedometer.utils;

public class GlobalVariable {
	/** SharedPreferences file of the band SDK: the band's function bits and the SDK's own values. */
	public static final String SettingSP = "SettingSP";
	/** Broadcast of a battery reading, with int extra "get_ble_battery". */
	public static final String READ_BATTERY_ACTION = "read_battery_action";
	/** Keys in SettingSP of the band's three function bit masks, written by BluetoothLeService. */
	public static final String FUNCTION_SUPPORT_FIRST = "function_support_first";
	public static final String FUNCTION_SUPPORT_SECOND = "function_support_second";
	public static final String FUNCTION_SUPPORT_THIRD = "function_support_third";
}
