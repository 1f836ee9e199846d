/*
 * Provides one package-private helper that reads a Date's wall-clock time as Europe/Paris time and
 * returns the matching instant.
 */
package com.m123.chat.android.library.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

class TimeUtils {

    // Converts a date expressed in Paris time to the device's time zone
    static Date convertDateToLocalTimeZone(Date requiredDate) {
        // The default-zone reading is parsed as Paris time, then round-tripped through the default
        // zone. A 10:00 reading on a device at UTC-5, with Paris at UTC+1, becomes 04:00 local.
        // The pattern drops milliseconds, and any failure, including a null input, is logged and
        // returns null.
        Date transformedDate = null;
        try {
            SimpleDateFormat formatDateWithTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String curDate = formatDateWithTimeZone.format(requiredDate);
            SimpleDateFormat getDateWithTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone parisTimeZone = TimeZone.getTimeZone("Europe/Paris");
            TimeZone localTimeZone = TimeZone.getDefault();
            getDateWithTimeZone.setTimeZone(parisTimeZone);
            Date parsedDate = getDateWithTimeZone.parse(curDate);
            Objects.requireNonNull(parsedDate);
            getDateWithTimeZone.setTimeZone(localTimeZone);
            String finalDateString = getDateWithTimeZone.format(parsedDate);
            transformedDate = formatDateWithTimeZone.parse(finalDateString);
        } catch (Exception e) {
            Log.e("TimeUtils", "Error on convertDateToLocalTimeZone(): " + e);
        }
        return transformedDate;
    }
}
