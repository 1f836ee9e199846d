package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Various Date utils
 */
public class DateUtils {

    /**
     * Get current date minus 18 years as day, month, year
     */
    public static ArrayList<Integer> getTodayMinusEighteeYears(){
        // The list order is day, month, year; the month is 1-based because Calendar.MONTH starts
        // at 0.
        ArrayList<Integer> date = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // Calendar.add clamps the day, so 29 February becomes 28 February when the target year is
        // not a leap year.
        c.add(Calendar.YEAR,-18);
        date.add(c.get(Calendar.DAY_OF_MONTH));
        date.add(c.get(Calendar.MONTH) + 1);
        date.add(c.get(Calendar.YEAR));
        return date;
    }

    /**
     * Check if a birth date is valid (format and coherency)
     * @return the parsed date, or null if it is not valid
     */
    public static Date parseValidBirthDate(int day, int month, int year){
        String dayZero = "";
        String monthZero = "";
        // Zero padding gives the eight digits that yyyyMMdd expects; month 3 and day 7 become "03"
        // and "07".
        if (month < 10) {
            monthZero = "0";
        }
        if (day < 10) {
            dayZero = "0";
        }

        String birthDate = Integer.toString(year) + monthZero + month + dayZero + day;
        Date formatedDate;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            // Non-lenient parsing rejects impossible dates such as day 31 in month 4 or month 13
            // instead of rolling them over, and those return null.
            formatter.setLenient(false);
            formatedDate = formatter.parse(birthDate);
        } catch (ParseException exception) {
            exception.printStackTrace();
            formatedDate = null;
        }
        return formatedDate;
    }

    /**
     * Give the connection date attributes "text last connection date" in the diffrent view in the app (user profile, list of users...)
     * @param connectionDate the connection date, converted to the local time zone before formatting
     */
    static String getTextLastConnectionDate(Date connectionDate){

        // String to build and return
        String returnText = null;
        // Date local timezone
        Date localDate = null;
        // Date format object to use with Date object
        SimpleDateFormat sdf = null;

        // Null input or any exception returns null; otherwise the text starts with a space.
        if (connectionDate != null) {
            try {
                localDate = TimeUtils.convertDateToLocalTimeZone(connectionDate);

                Date currentdate = new Date();
                // Get Day of month for the connection date
                Calendar calendarConnection = Calendar.getInstance();
                calendarConnection.setTime(localDate);
                // Get Day of month for today's date
                Calendar calendarToday = Calendar.getInstance();

                // Get application default language
                String appLanguage = MobileUtils.getLanguage();

                // Difference between logged date and the currentdate
                Long diff = currentdate.getTime() - localDate.getTime();
                // 86,400,000 ms. Both checks are needed: the same day of month alone would match a
                // month ago, and under 24 hours alone would match yesterday evening. A future
                // connection time gives a negative diff and passes the first check.
                if (diff < (1000 * 60 * 60 * 24) &&
                        calendarToday.get(Calendar.DAY_OF_MONTH) == calendarConnection.get(Calendar.DAY_OF_MONTH)) {

                    returnText = " " + ChatApplication.getInstance().getResources().getText(R.string.lastdatecnx_today);

                    // Get date format
                    if (appLanguage.equalsIgnoreCase(Locale.US.getLanguage())) {
                        sdf = new SimpleDateFormat("hh:mm a");
                    } else {
                        sdf = new SimpleDateFormat("HH'h'mm");
                    }

                } else {

                    returnText = " " + ChatApplication.getInstance().getResources().getText(R.string.lastdatecnx_default);

                    // Get date format
                    if (appLanguage.equalsIgnoreCase(Locale.US.getLanguage())) {
                        sdf = new SimpleDateFormat("MM/dd/yyyy");
                    } else {
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                    }

                }

                returnText = returnText + " " + sdf.format(localDate);
            } catch (Exception ignored) {
            }
        }

        return returnText;
    }
}
