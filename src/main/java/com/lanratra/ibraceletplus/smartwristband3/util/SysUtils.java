/*
 * Static helpers for device and app facts (network, location, Android version, phone id and name,
 * app version, country), band-related conversions (hex version strings, firmware comparison,
 * device names, sport type ids, kilograms and pounds), and storage and contact lookups. Only
 * createSDCardDir uses the stored application context, so it needs init first; the other methods
 * take a Context or none. Each call reads live system state and nothing is cached.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanratra.ibraceletplus.smartwristband3.CommonAttributes;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Device, phone, file and conversion helpers. */
public class SysUtils {

    /**
     * Set by init; createSDCardDir returns "" while it is still null.
     */
    private static Context appContext;

    /**
     * Decodes a hex string (two digits per character, spaces allowed) to text, e.g. the band's
     * version "...4530385F56303930" to "...E08_V090". "" for null or anything that is not hex.
     */
    public static String hexStr2Str(String hex) {
        if (hex == null) {
            return "";
        }
        // Spaces are dropped before the length check, so "45 30" counts as four digits and decodes
        // to two bytes.
        hex = hex.replace(" ", "");
        // An odd digit count cannot pair up and yields "".
        if (hex.length() % 2 != 0) {
            return "";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit takes upper or lower case and gives -1 for any non-hex character,
            // which ends the decode with "".
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return "";
            }
            // Two digits make one byte: "A5" gives 10 * 16 + 5 = 165.
            bytes[i] = (byte) (high * 16 + low);
        }
        // ISO-8859-1 maps each byte to the character of the same code, so no byte is lost or
        // replaced; trim then drops leading and trailing spaces and control characters, zero bytes
        // included.
        return new String(bytes, Charset.forName("ISO-8859-1")).trim();
    }

    /** Whether firmware version (e.g. "V100") is at least minVersion (e.g. "V090"), by their numbers. */
    public static boolean compareVer(String version, String minVersion) {
        // Only the digits count, so "V100" (100) against "V090" (90) is true and "V1.2.0" reads as
        // 120.
        return versionNumber(version) >= versionNumber(minVersion);
    }

    private static long versionNumber(String version) {
        String digits = version == null ? "" : version.replaceAll("[^0-9]", "");
        // More than 18 digits could overflow a long, so such a version reads as -1, as does one
        // with no digits; two such versions compare as equal, giving true.
        return digits.length() == 0 || digits.length() > 18 ? -1 : Long.parseLong(digits);
    }

    /** Handed in by the Application. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Creates the directory path (e.g. "/smartwristband3/imgs") in the app's external storage,
     * which needs no permission; its full path, or "" when there is no such storage.
     */
    public static String createSDCardDir(String path) {
        // getExternalFilesDir returns null when shared storage is not available.
        File root = appContext == null ? null : appContext.getExternalFilesDir(null);
        if (root == null) {
            return "";
        }
        File dir = new File(root, path);
        // An existing directory passes without mkdirs; a plain file at that path, or a failed
        // mkdirs, gives "".
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether location (GPS or network) is switched on. */
    public static boolean gpsIsOpen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on counts as location on.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Android 6 (API 23) or later: BLE scans need location permission and location on. */
    public static boolean checkAndroid6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Whether the date ("yyyy-MM-dd", or a time starting with it) is today. */
    public static boolean isToday(String date) {
        // The format is built on every call in the default time zone, so the date string must use
        // the same calendar day boundary.
        return date != null && date.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /** The member server's API version, sent as "version". */
    public static String getApiVersion() {
        return "1.0";
    }

    /** The app's vendor id on the member server, sent as "vid". */
    public static String getVID() {
        return "000010001010";
    }

    public static String getPhoneId(Context context) {
        // ANDROID_ID can be null, which becomes "" so callers never get null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPhoneName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The context is not used; the result comes from Build only.
     */
    public static String getPhoneOS(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The country (ISO code, upper case) of the mobile network, else of the phone's locale. */
    public static String get_nation_code(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network country is empty without a SIM or service, and then the locale's country is
        // used.
        String iso = tm == null ? null : tm.getNetworkCountryIso();
        if (iso == null || iso.length() == 0) {
            iso = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the result stable in a Turkish locale, where "i" would otherwise
        // uppercase to a dotted capital.
        return iso.toUpperCase(Locale.US);
    }

    /** The contact's name for a phone number, or the number itself when none is found. */
    public static String getContactName(Context context, String number) {
        // Null or empty numbers are handed back as they are, without a query.
        if (number == null || number.length() == 0) {
            return number;
        }
        try {
            // Uri.encode keeps characters such as "+" and "#" intact in the lookup path.
            Cursor c = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    // No match, or a contact with no display name, falls through to the number.
                    if (c.moveToFirst() && c.getString(0) != null) {
                        return c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (SecurityException e) {
            // no contacts permission: the number is shown
        }
        return number;
    }

    /** The band's model name without the serial that bands add after a space, e.g. "power watch 1A2B". */
    public static String getDeviceKeyName(String deviceName) {
        // Strips trailing whitespace plus exactly four hex characters: "power watch 1A2B" gives
        // "power watch", while "power watch 12345" stays unchanged because its last four
        // characters are not preceded by whitespace.
        return deviceName == null ? "" : deviceName.trim().replaceAll("\\s+[0-9A-Fa-f]{4}$", "");
    }

    /** The server's fitness "mode" of a local sport type: the server counts from 1, the band from 0. */
    public static int getServerId(int type) {
        // Local type 0 is server mode 1; getLocalId reverses this.
        return type + 1;
    }

    /** The local sport type of a server fitness "mode" (see getServerId). */
    public static int getLocalId(int mode) {
        return mode - 1;
    }

    /** Kilograms to pounds; rounded to one decimal when round. */
    public static float KG2LB(float kg, boolean round) {
        return round(kg * CommonAttributes.KG2LB, round);
    }

    /** Pounds to kilograms; rounded to one decimal when round. */
    public static float LB2KG(float lb, boolean round) {
        return round(lb / CommonAttributes.KG2LB, round);
    }

    private static float round(float value, boolean round) {
        // Math.round of the tenths then division by 10f keeps one decimal: 154.36 becomes 1543.6,
        // then 1544, then 154.4.
        return round ? Math.round(value * 10) / 10f : value;
    }
}
