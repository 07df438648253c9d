package com.quadatra.alarm.reminderAlertv1.helper;

import android.content.Context;

import com.quadatra.alarm.reminderAlertv1.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Static date helpers. A year equal to yearWhenNoYearIsSet marks a date whose year is unknown.
 */
public abstract class DateFormatHelper {

    /**
     * When no year is set by the user we have a placeholder value to represent this state
     */
    public static final int yearWhenNoYearIsSet = 9999;

    public static final int leapYearDatabase = 2012;
    public static final int leapYearCreateEvent = 2016;

    private static SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");

    public static final String defaultDateFormat = "yyyy-MM-dd";

    /**
     * Converts a given calendar to a default formatted date string
     */
    public static String formatDateDefault(Calendar date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    /**
     * Converts a given calendar to a formatted date string
     */
    public static String formatDate(Calendar date, String format) {
        return formatDate(date, format, Locale.getDefault());
    }

    /**
     * Converts a given calendar to a formatted date string
     */
    public static String formatDate(Calendar date, String format, Locale locale) {
        // Replaces the shared formatter on every call, so the field holds the pattern and locale
        // of the last call.
        simpleDateformat = new SimpleDateFormat(format, locale);

        return simpleDateformat.format(date.getTime());
    }

    /**
     * Converts a given date string to a Calendar
     * @throws ParseException if the date string cannot be parsed by the given format
     */
    public static Calendar getDateFromString(String dateString, String defaultFormat) throws ParseException {
        return getDateFromString(dateString, defaultFormat, Locale.getDefault());
    }

    /**
     * Converts a given date string as it is expected to be in our database to a calendar object
     *
     * @throws ParseException if the date string cannot be parsed by the given format
     */
    public static Calendar getDateFromDefaultDateString(String dateString) throws ParseException {
        return getDateFromString(dateString, DateFormatHelper.defaultDateFormat, Locale.getDefault());
    }

    /**
     * Converts a given date string to a Calendar
     * @throws ParseException if the date string cannot be parsed by the given format
     */
    public static Calendar getDateFromString(String dateString, String defaultFormat, Locale locale) throws ParseException {
        simpleDateformat = new SimpleDateFormat(defaultFormat, locale);
        Calendar calendar = Calendar.getInstance();
        // The parsed day starts at midnight in the default time zone. Parsing stops at the end of
        // the pattern, so trailing text is ignored. The default lenient parser rolls out-of-range
        // values, so month 13 moves into the next year.
        calendar.setTimeInMillis(simpleDateformat.parse(dateString).getTime());
        return calendar;
    }

    public static String getReadableDate(Context context, GregorianCalendar date, boolean withoutYear) {
        return getReadableDate(context, date, withoutYear, false);
    }

    public static String getReadableDate(GregorianCalendar date){
        // Uses a fixed pattern and, unlike the other overloads, ignores the string resources.
        SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        return s.format(date.getTime());
    }

    public static String getReadableDate(Context context, GregorianCalendar date, boolean withoutYear, boolean inclWeekDay)
    {

        String format = context.getString(inclWeekDay ?
                            R.string.birth_date_format_with_weekday : R.string.birth_date_format);

        // The no-year format replaces the one chosen above and keeps the same weekday choice.
        if(withoutYear)
        {
            format = context.getString(inclWeekDay ?
                        R.string.birth_date_format_no_year_with_weekday : R.string.birth_date_format_no_year);

        }

        return DateFormatHelper.formatDate(date, format);
    }

    public static GregorianCalendar copyDate(GregorianCalendar c)
    {
        // Only year, month and day are copied; the time of day stays at the moment of the call
        // unless it is cleared.
        GregorianCalendar d = (GregorianCalendar) Calendar.getInstance();

        d.set(Calendar.YEAR, c.get(Calendar.YEAR));
        d.set(Calendar.MONTH, c.get(Calendar.MONTH));
        d.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

        return d;
    }

    /**
     * Zeroes the time so millisecond comparisons compare days only. Changes and returns the same
     * instance.
     */
    public static Calendar clearAccuracy(Calendar cal)
    {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static boolean isC1AfterOrEqualToC2(Calendar c1, Calendar c2)
    {
        // Compares full instants, so clear the time first to compare days.
        return c1.getTime().getTime() >= c2.getTime().getTime();
    }

    public static boolean isC1AfterC2(Calendar c1, Calendar c2)
    {
        return c1.getTime().getTime() > c2.getTime().getTime();
    }

    public static String getRemainingTimeString(Context context, int days, boolean oneLine)
    {
        String remainingTime = "";

        // Negative days fall into the "in x days" branch.
        if(days == 0)
        {
            remainingTime = context.getString(R.string.today);
        }
        else if(days == 1)
        {
            remainingTime = context.getString(R.string.tomorrow);
        }
        else if(days < 28)
        {
            remainingTime = String.format(context.getString(R.string.in_x_days), days);
        }
        else if(days == 28)
        {
            remainingTime = context.getString(R.string.in_one_month);
        }
        else
        {
            String inXMonths = context.getString(R.string.in_x_months);
            // Converts days to months at 30.5 days each and rounds. 45 days gives 1.48, shown as
            // one month, and 46 days gives 1.51, shown as 2 months. Exactly 28 days has its own
            // branch above.
            int months = (int)Math.round(days / 30.5);
            if(months == 1)
            {
                remainingTime = context.getString(R.string.in_one_month);
            }
            else
            {
                remainingTime = String.format(inXMonths, months);
            }
        }

        if(oneLine)
        {
            remainingTime = remainingTime.replace("\n", " ");
        }

        return remainingTime;
    }
}
