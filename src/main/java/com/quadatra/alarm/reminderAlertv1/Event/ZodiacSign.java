/*
 * Maps a month and day to one of twelve signs and carries each sign's display name resource and
 * colour. getFromDate scans the constants in declaration order, so that order must follow the
 * start dates.
 */
package com.quadatra.alarm.reminderAlertv1.Event;

import android.content.Context;

import com.quadatra.alarm.reminderAlertv1.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Each sign starts on the given month (1-12) and day; the list is in calendar order from
 * 20 January, so a date belongs to the last sign whose start it has reached.
 */
public enum ZodiacSign {
    AQUARIUS(1, 20, R.string.zodiac_sign_aquarius, 0xFF29B6F6),
    PISCES(2, 19, R.string.zodiac_sign_pisces, 0xFF26A69A),
    ARIES(3, 21, R.string.zodiac_sign_aries, 0xFFE53935),
    TAURUS(4, 20, R.string.zodiac_sign_taurus, 0xFF7CB342),
    GEMINI(5, 21, R.string.zodiac_sign_gemini, 0xFFFFB300),
    CANCER(6, 21, R.string.zodiac_sign_cancer, 0xFF90A4AE),
    LEO(7, 23, R.string.zodiac_sign_leo, 0xFFFB8C00),
    VIRGO(8, 23, R.string.zodiac_sign_virgo, 0xFF8D6E63),
    LIBRA(9, 23, R.string.zodiac_sign_libra, 0xFFEC407A),
    SCORPIO(10, 23, R.string.zodiac_sign_scorpio, 0xFF8E24AA),
    SAGITTARIUS(11, 22, R.string.zodiac_sign_sagittarius, 0xFF5E35B1),
    CAPRICORN(12, 22, R.string.zodiac_sign_capricorn, 0xFF546E7A);

    private final int startMonth;
    private final int startDay;
    private final int nameResId;
    /**
     * An ARGB colour for the sign, returned unchanged by getKeyColor.
     */
    private final int keyColor;

    ZodiacSign(int startMonth, int startDay, int nameResId, int keyColor) {
        this.startMonth = startMonth;
        this.startDay = startDay;
        this.nameResId = nameResId;
        this.keyColor = keyColor;
    }

    /**
     * Calendar months are 0-based, so one is added to match startMonth. E.g. 25 March: Aquarius
     * and Pisces start in earlier months and Aries starts on 21 March, so all three match. Taurus
     * starts in April, so Aries is the last match and the result. 10 January matches nothing and
     * stays Capricorn.
     */
    public static ZodiacSign getFromDate(GregorianCalendar date) {
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        // before 20 January it is still the last sign of the year
        ZodiacSign sign = CAPRICORN;
        for (ZodiacSign candidate : values()) {
            if (month > candidate.startMonth || (month == candidate.startMonth && day >= candidate.startDay)) {
                sign = candidate;
            }
        }
        return sign;
    }

    /**
     * The ordinal, so reordering constants changes the id.
     */
    public int getId() {
        return ordinal();
    }

    public String getName(Context context) {
        return context.getString(nameResId);
    }

    public int getKeyColor() {
        return keyColor;
    }
}
