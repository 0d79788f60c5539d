package com.torrenor.hk.helper.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the servers write them ("TorreNor format": yyyy-MM-dd, date-times yyyy-MM-dd HH:mm:ss)
 * and as the screens show them (yyyy/MM/dd, like MTELDateSpinner). Months in year/month/day
 * arguments are 1-based, as the server sends them.
 */
public class CalendarUtil {

	private static final String TORRENOR = "yyyy-MM-dd";
	private static final String TORRENOR_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DISPLAY = "yyyy/MM/dd";

	public static Calendar newCalendar(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c;
	}

	/** unixTime is in seconds since the epoch. */
	public static Calendar fromUNIXTime(long unixTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(unixTime * 1000);
		return c;
	}

	public static Calendar fromTorreNorFormat(String date) {
		Calendar c = Calendar.getInstance();
		c.setTime(parse(date, TORRENOR));
		return c;
	}

	/** A server date for display; text that is no such date is shown as it is. */
	public static String formatStringDate(String date) {
		Date d = parse(date, TORRENOR);
		return d == null ? date : format(d, DISPLAY);
	}

	/** A date as the servers take it in parameters. */
	public static String formatStringDate(Calendar calendar) {
		return format(calendar.getTime(), TORRENOR);
	}

	public static String formatStringDate(int year, int month, int day) {
		return format(newCalendar(year, month, day).getTime(), DISPLAY);
	}

	public static String formatDateTime(String dateTime) {
		Date d = parse(dateTime, TORRENOR_TIME);
		return d == null ? dateTime : format(d, DISPLAY + " HH:mm");
	}

	private static Date parse(String text, String pattern) {
		return text == null ? null : new SimpleDateFormat(pattern, Locale.US).parse(text, new ParsePosition(0));
	}

	private static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
