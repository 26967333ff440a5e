/*
 * Formats the gap between two dates as a short English label such as "3 mins". It picks the
 * largest unit (weeks down to seconds) that the gap strictly exceeds and truncates to whole units.
 */
package com.eldevan.genesis.app.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Formats the time between the given date and the current system time.
     */
    public static String formatTimeDelta(Date from) {
        Date to = new Date();
        return formatTimeDelta(from, to);
    }

    /**
     * Formats the time between the two given dates, e.g. "3 mins".
     */
    public static String formatTimeDelta(Date from, Date to) {
        final long SECOND = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
        final long MINUTE = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
        final long HOUR = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
        final long DAY = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        final long WEEK = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        // The value is negative when from is after to. The unit is chosen on the absolute value,
        // but the count keeps its sign, so -90 s gives "-1 min".
        long delta = to.getTime() - from.getTime();

        String marker;
        long field;
        // The comparison is strict, so exactly seven days falls through to days: 7 days gives "7
        // days", not "1 wk".
        if (Math.abs(delta) > WEEK) {
            marker = "wk";
            // Long division truncates: 10 days gives 1, so "1 wk".
            field = delta / WEEK;
        } else if (Math.abs(delta) > DAY) {
            marker = "day";
            field = delta / DAY;
        } else if (Math.abs(delta) > HOUR) {
            marker = "hr";
            field = delta / HOUR;
        } else if (Math.abs(delta) > MINUTE) {
            marker = "min";
            field = delta / MINUTE;
        } else {
            marker = "sec";
            field = delta / SECOND;
            // Any gap under one second, including zero, is shown as "1 sec".
            if (field == 0) {
                field = 1;
            }
        }
        StringBuilder sb = new StringBuilder(Long.toString(field));
        sb.append(" " + marker);
        // The "s" is added only for counts above 1, so 0, 1 and negative counts stay singular.
        if (field > 1) {
            sb.append("s");
        }
        return sb.toString();
    }
}
