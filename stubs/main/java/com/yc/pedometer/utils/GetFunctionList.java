/*
 * Stand-in for the band SDK's GetFunctionList: tells whether the bound band supports a function.
 * The band reports three bit masks of its functions; BluetoothLeService keeps them in the SDK's
 * SharedPreferences (GlobalVariable.SettingSP), and each check tests one bit of one mask.
 */
package com.yc.pedometer.utils;

import android.content.Context;

public class GetFunctionList {

	public static boolean isSupportFunction(Context context, int flag) {
		return isSet(context, GlobalVariable.FUNCTION_SUPPORT_FIRST, flag);
	}

	public static boolean isSupportFunction_Second(Context context, int flag) {
		return isSet(context, GlobalVariable.FUNCTION_SUPPORT_SECOND, flag);
	}

	public static boolean isSupportFunction_Third(Context context, int flag) {
		return isSet(context, GlobalVariable.FUNCTION_SUPPORT_THIRD, flag);
	}

	private static boolean isSet(Context context, String key, int flag) {
		int bits = context.getSharedPreferences(GlobalVariable.SettingSP, 0).getInt(key, 0);
		return (bits & flag) != 0;
	}
}
