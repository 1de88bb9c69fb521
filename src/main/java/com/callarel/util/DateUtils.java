/*
 * Formats and parses dates and builds relative "time ago" and day-count values. parseDate picks
 * the slash or ISO pattern and hands it to parse, which returns null instead of throwing. timeAgo
 * and daysUntil apply the same fixed eight-hour correction before bucketing the difference.
 */
package com.callarel.util;

import android.text.TextUtils;
import android.util.Log;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final String TAG = DateUtils.class.getSimpleName();

    /**
     * Indexed by Calendar.MONTH, which is 0-based, so January maps to "Jan.".
     */
    public static String[] MONTH_NAMES = { "Jan.", "Feb.", "Mar.", "Apr.",
            "May.", "June.", "July.", "Aug.", "Sept.", "Oct.", "Nov.", "Dec." };

    /**
     * A null date gives "". The pattern uses the default locale, and a new formatter is built each
     * call.
     */
    public static String format(Date date, String fmt) {
        String d = "";
        if (date == null) {
            return d;
        }
        SimpleDateFormat sf = new SimpleDateFormat(fmt);
        d = sf.format(date);
        return d;
    }

    public static Date parseSlashDate(String dt) {

        return parse(dt, "yyyy/MM/dd HH:mm:ss");
    }

    /**
     * Reads either form the server sends: "yyyy/MM/dd HH:mm:ss" or ISO 8601 with a 'T'.
     */
    public static Date parseDate(String dt) {
        if (dt != null && dt.contains("T")) {
            return parseIsoDate(dt);
        }
        return parseSlashDate(dt);
    }

    public static Date parseIsoDate(String dt) {

        // The 'Z' is quoted as a literal, so the text is read in the device's default time zone,
        // not as UTC.
        return parse(dt, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    /**
     * Returns null for an empty string or text that does not fit the pattern. A fresh formatter
     * per call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    public static Date parse(String dt, String pattern) {
        Date date = null;
        try {
            if (!TextUtils.isEmpty(dt)) {
                SimpleDateFormat sf = new SimpleDateFormat(pattern, Locale.CHINA);

                date = sf.parse(dt);
            }
        } catch (ParseException e) {
            Log.e(TAG, "Date parse Exception ", e);
        }

        return date;
    }

    public static String timeAgoFromNow(Date date) {
        return timeAgo(date, new Date());
    }

    public static String timeAgo(Date createdAt, Date relativeDate) {
        // Stays "-" when either date is null.
        String result = "-";
        if ((createdAt != null) && (relativeDate != null)) {
            // seconds between the dates, shifted from UTC+8 to the local raw offset
            double deltaSeconds = Math.abs((double)(relativeDate.getTime() - createdAt.getTime() + 28800000 - TimeZone.getDefault().getRawOffset()) / 1000);
            // Thresholds are 365 days, 30 days, one day, one hour and one minute, each rounded to
            // the nearest unit. For example, 5400 s is above 3600, and round(1.5) gives 2 hours.
            if(deltaSeconds > 31536000) {
                int nums = (int)Math.round(deltaSeconds/31536000);
                result = String.format(VidaApp.getAppResources().getString(R.string.time_years), nums);
            } else if(deltaSeconds > 2592000) {
                int nums = (int)Math.round(deltaSeconds/2592000);
                result = String.format(VidaApp.getAppResources().getString(R.string.time_months), nums);
            } else if(deltaSeconds > 86400) {
                int nums = (int)Math.round(deltaSeconds/86400);
                result = String.format(VidaApp.getAppResources().getString(R.string.time_days), nums);
            } else if(deltaSeconds > 3600){
                int nums = (int)Math.round(deltaSeconds/ 3600);
                result = String.format(VidaApp.getAppResources().getString(R.string.time_hours), nums);
            } else if(deltaSeconds > 60) {
                int nums = (int)Math.round(deltaSeconds/60);
                result = String.format(VidaApp.getAppResources().getString(R.string.time_minutes), nums);
            }  else {
                result = VidaApp.getAppResources().getString(R.string.time_just_now);
            }
        }
        return result;
    }

    public static int daysUntil(Date date) {
        int days = 0;
        if (date != null) {
            Date curDate = new Date();
            double deltaSeconds = Math.abs((double)((date.getTime() - curDate.getTime()) + 28800000 - TimeZone.getDefault().getRawOffset()) / 1000);
            // A 36-hour gap gives 1.5, which rounds to 2. The absolute value means past dates also
            // count up, and a null date gives 0.
            days = (int)Math.round(deltaSeconds/86400.0);
        }
        return days;
    }

    public static String formatShortDate(Date date) {
        String res = "";
        // The Chinese locale takes its pattern from resources; others get "Mar. 5", built from
        // MONTH_NAMES and the day of the month.
        if (AppUtils.isChineseLocale()) {
            res = DateUtils.format(date, VidaApp.getAppResources().getString(R.string.Nicks_DateShortDay));
        } else {
            Calendar ca = Calendar.getInstance();
            ca.setTime(date);
            int month = ca.get(Calendar.MONTH);
            int day = ca.get(Calendar.DATE);
            res = String.format("%s " + day, MONTH_NAMES[month]);
        }
        return res;
    }
}
