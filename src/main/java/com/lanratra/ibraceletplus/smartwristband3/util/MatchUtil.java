/*
 * Derives band capabilities from the model code or the decoded version string by case-insensitive
 * prefix matching on family names, except the female reminder, which asks GetFunctionList for a
 * bit of the band's reported function mask.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import android.content.Context;

import com.yc.pedometer.utils.GetFunctionList;

import java.util.Locale;

/**
 * What a band model can do, from its model code: characters 4 to 7 of the decoded version
 * string (e.g. "E08_", "E09A", "S3__"). Families: E08 (no heart sensor), E09 (one record a
 * minute, settings packet with the date), S3 (GPS). The female cycle reminder is a function
 * the band reports itself.
 */
public class MatchUtil {

    private static boolean isFamily(String model, String family) {
        // Uppercases with Locale.US so "e09a" matches "E09" in any phone locale; a null model
        // belongs to no family.
        return model != null && model.toUpperCase(Locale.US).startsWith(family);
    }

    /** Whether the band (decoded 12-character version) stores one record a minute, not one each ten. */
    public static boolean IsOneMinute(String version) {
        // substring(4, 8) takes the four model characters; a null version or one shorter than 8
        // characters is treated as ten-minute.
        return version != null && version.length() >= 8 && isFamily(version.substring(4, 8), "E09");
    }

    /** Whether the model's settings packet carries the date (24 bytes). */
    public static boolean supportDate(String model) {
        return isFamily(model, "E09");
    }

    /** Whether the model measures heart rate, so the history shows its heart page. */
    public static boolean isShowHeartTest(String model) {
        // A null model gets no heart page, while every non-null model outside E08, unknown ones
        // included, gets one.
        return model != null && !isFamily(model, "E08");
    }

    /** Whether the model has GPS. */
    public static boolean supportGps(String model) {
        return isFamily(model, "S3");
    }

    /** Whether the bound band has the female cycle reminder (third function mask, bit 32768). */
    public static boolean supportFemale(Context context) {
        return GetFunctionList.isSupportFunction_Third(context, 32768);
    }
}
