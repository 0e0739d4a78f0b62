/*
 * Formats minute counts as clock text and moves a date by whole days to that day's midnight, using
 * Calendar in the default time zone.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Date and duration helpers. */
public class DateUtil {

    /** Minutes as "HH:mm", e.g. 95 as "01:35". */
    public static String getHM(int minutes) {
        // Hours are not capped at 24: 1500 minutes gives "25:00".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The start (00:00:00.000) of the day that is days after date. */
    public static Date dateAddDay0(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_YEAR carries over month and year ends, and a negative days goes back in
        // time.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
