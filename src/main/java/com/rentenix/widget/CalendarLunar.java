/*
 * Wraps one ICU ChineseCalendar fixed at a solar moment and formats it as numeric or Chinese text.
 * lunarTosolar builds its own calendars and neither reads nor changes that instance, so its result
 * is the same on any CalendarLunar. YEAR_OFFSET turns the calendar's extended year into the year
 * number of the numeric form and back.
 */
package com.rentenix.widget;

import android.icu.text.SimpleDateFormat;
import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chinese lunar date of a solar date, and back. The platform's ChineseCalendar does the
 * arithmetic.
 * Numeric form "yyyy-MM-dd" (lunar year as its solar year number, leap month as "闰MM",
 * e.g. "2023-闰02-01"); text form as "甲辰年正月十五".
 */
public class CalendarLunar {
	private static final ULocale LOCALE = new ULocale("zh@calendar=chinese");
	// ChineseCalendar's EXTENDED_YEAR counts from 2637 BC: extended year 4661 is lunar year 2024.
	private static final int YEAR_OFFSET = 2637;
	/**
	 * Spaces around the date are allowed; group 2 holds 闰 or nothing and decides IS_LEAP_MONTH
	 * both when setting the fields and when checking the result.
	 */
	private static final Pattern NUMERIC = Pattern.compile("\\s*(\\d{1,4})-(闰?)(\\d{1,2})-(\\d{1,2})\\s*");

	private final ChineseCalendar lunar;

	/** Today. */
	public CalendarLunar() {
		lunar = new ChineseCalendar(LOCALE);
	}

	public CalendarLunar(Calendar cal) {
		// Only the instant is copied from cal; taking its zone by ID makes the lunar day count in
		// the same zone as cal's solar day.
		lunar = new ChineseCalendar(TimeZone.getTimeZone(cal.getTimeZone().getID()), LOCALE);
		lunar.setTimeInMillis(cal.getTimeInMillis());
	}

	/** yymmdd: numeric "yyyy-MM-dd"; otherwise the Chinese text, e.g. "甲辰年正月十五". */
	public String toString(boolean yymmdd) {
		if (yymmdd) {
			boolean leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
			return String.format(Locale.US, "%04d-%s%02d-%02d",
					lunar.get(ChineseCalendar.EXTENDED_YEAR) - YEAR_OFFSET, leap ? "闰" : "",
					lunar.get(ChineseCalendar.MONTH) + 1, lunar.get(ChineseCalendar.DATE));
		}
		// "U" is the sexagenary year, "MMMM" the month name (闰 included), days as 初一..三十.
		SimpleDateFormat f = new SimpleDateFormat("U年MMMMd", "d=hanidays", LOCALE);
		f.setCalendar(lunar);
		return f.format(lunar.getTime());
	}

	/**
	 * Lunar date in the numeric form ("yyyy-MM-dd", "yyyy-闰MM-dd") to the solar date "yyyy-MM-dd";
	 * null when the text is not such a date or the date does not exist.
	 */
	public String lunarTosolar(String str_lunar) {
		if (str_lunar == null) return null;
		Matcher m = NUMERIC.matcher(str_lunar);
		if (!m.matches()) return null;
		ChineseCalendar cc = new ChineseCalendar(LOCALE);
		// clear() drops the current time so only the fields set below count, and non-lenient mode
		// makes a day 31 throw from getTimeInMillis instead of rolling into the next month.
		cc.setLenient(false);
		cc.clear();
		cc.set(ChineseCalendar.EXTENDED_YEAR, Integer.parseInt(m.group(1)) + YEAR_OFFSET);
		cc.set(ChineseCalendar.MONTH, Integer.parseInt(m.group(3)) - 1);
		cc.set(ChineseCalendar.IS_LEAP_MONTH, m.group(2).length() > 0 ? 1 : 0);
		cc.set(ChineseCalendar.DATE, Integer.parseInt(m.group(4)));
		long millis;
		try {
			millis = cc.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		// A leap month the year does not have comes out as another month: no such date.
		ChineseCalendar back = new ChineseCalendar(LOCALE);
		back.setTimeInMillis(millis);
		if (back.get(ChineseCalendar.IS_LEAP_MONTH) != (m.group(2).length() > 0 ? 1 : 0)
				|| back.get(ChineseCalendar.MONTH) != Integer.parseInt(m.group(3)) - 1) return null;
		Calendar solar = Calendar.getInstance();
		solar.setTimeInMillis(millis);
		return String.format(Locale.US, "%04d-%02d-%02d", solar.get(Calendar.YEAR),
				solar.get(Calendar.MONTH) + 1, solar.get(Calendar.DAY_OF_MONTH));
	}
}
