/*
 * Parses ISO 8601 style timestamp strings into Date values, reformats them as day-month-year text,
 * builds compact timestamps of the current time, and phrases the gap between a date and now as a
 * localized plural such as a count of hours or days. The string overloads of the two text methods
 * parse through getISODateFromString and return an empty string when parsing fails, while the Date
 * overloads do the unit breakdown. Both breakdowns add the shared, publicly settable
 * SYSTEM_TIMESPAN offset to the device clock.
 */
package com.vellelia.hcamera.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.vellelia.hcamera.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtility {
	
	/**
	 * Z here accepts an RFC 822 offset such as +0000, which is why both parsers rewrite a trailing
	 * Z into that form first.
	 */
	public static String FORMAT_DATE_ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Millisecond offset added to System.currentTimeMillis in both text methods; at 0 the device
	 * clock is used as is.
	 */
	public static long SYSTEM_TIMESPAN = 0;
	
	@SuppressLint("SimpleDateFormat") 
	public static Date getISODateFromString(String isoDateString) throws Exception {

		// A trailing Z becomes +0000, and a zero fraction is added when the string has no dot, so
		// a value ending T03:04:05Z becomes T03:04:05.000+0000.
		String fixed_iso_string =  (isoDateString.lastIndexOf(".") == -1) ? isoDateString.replace("Z", ".000+0000") : isoDateString.replace("Z", "+0000");
		// The fraction is read as milliseconds, so it is padded or cut to three digits: ".5" gives 500 ms.
		fixed_iso_string = fixed_iso_string.replaceFirst("\\.(\\d+)", ".$1" + "00").replaceFirst("(\\.\\d{3})\\d*", "$1");

		SimpleDateFormat f = new SimpleDateFormat(FORMAT_DATE_ISO);
		// The parsed instant comes from the explicit offset in the string, so this zone does not
		// shift the result.
		f.setTimeZone(TimeZone.getDefault());
		return f.parse(fixed_iso_string);
	}

	@SuppressLint("SimpleDateFormat") 
	public static String getStringFromDate(String isoDateString) throws Exception {

		String fixed_iso_string =  (isoDateString.lastIndexOf(".") == -1) ? isoDateString.replace("Z", ".000+0000") : isoDateString.replace("Z", "+0000");
		fixed_iso_string = fixed_iso_string.replaceFirst("\\.(\\d+)", ".$1" + "00").replaceFirst("(\\.\\d{3})\\d*", "$1");

		SimpleDateFormat f = new SimpleDateFormat(FORMAT_DATE_ISO);
		f.setTimeZone(TimeZone.getDefault());
		Date isoDate = f.parse(fixed_iso_string);

		String ddMMMyyyy = "dd-MMM-yyyy";
		// Uses the device's default locale and time zone, so the month abbreviation and even the
		// calendar day can differ between devices for the same instant.
		SimpleDateFormat dateFormat = new SimpleDateFormat(ddMMMyyyy);
		String formattedDate = dateFormat.format(isoDate);
		return formattedDate;
	}

	private static final String yyMMddHHmm = "yyMMddHHmm";

	/**
	 * Ten digits of local time to the minute, two-digit year first; Locale.US keeps the digits
	 * ASCII whatever the device language.
	 */
	public static String getRequestTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmm, Locale.US);
		Date date = new Date();
		return sdf.format(date);
	}

	private static final String yyMMddHHmmss = "yyMMddHHmmss";

	public static String getRequestTimestampSec() {
		SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmmss, Locale.US);
		Date date = new Date();
		return sdf.format(date);
	}

	/**
	 * A parse failure is printed and yields an empty string instead of an exception.
	 */
	public static String generateTimeText(Context context, String isoDateString) {
		String result = "";
		try {
			result = generateTimeText(context, getISODateFromString(isoDateString));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Elapsed time is split into seconds, minutes, hours and days, and only the largest non-zero
	 * unit is shown: 90061 seconds gives 1 s, 1 min, 1 h and 1 day, so the days branch returns
	 * numOfDays for 1.
	 */
	public static String generateTimeText(Context context, Date date) {
		long time = date.getTime();
		long now = System.currentTimeMillis() + SYSTEM_TIMESPAN;
		// in seconds
		long lastTime = (now - time) / 1000;
		int second = (int) (lastTime % 60);

		lastTime = lastTime / 60;
		int minute = (int) (lastTime % 60);

		lastTime = lastTime / 60;
		int hour = (int) (lastTime % 24);

		lastTime = lastTime / 24;
		int day = (int) (lastTime);

		// Years and months assume 365 and 30 days and truncate: 400 days gives 1 year, 45 days 1
		// month, and exactly 365 days stays in the months branch as 12.
		if (day > 365) {
			int yearCount = Math.max(1, day / 365);
			return context.getResources().getQuantityString(R.plurals.numOfYears, yearCount, yearCount);
		} else if (day > 30) {
			int monthCount = Math.max(1, day / 30);
			return context.getResources().getQuantityString(R.plurals.numOfMonths, monthCount, monthCount);
		} else if (day > 0) {
			return context.getResources().getQuantityString(R.plurals.numOfDays, day, day);
		} else if (hour > 0) {
			return context.getResources().getQuantityString(R.plurals.numOfHours, hour, hour);
		} else if (minute > 0) {
			return context.getResources().getQuantityString(R.plurals.numOfMins, minute, minute);
		} else {
			return context.getResources().getQuantityString(R.plurals.numOfSecs, second, second);
		}
	}

	public static String generateExpireTimeText(Context context, String isoDateString) {
		String result = "";
		try {
			result = generateExpireTimeText(context, getISODateFromString(isoDateString));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same breakdown as generateTimeText but measured from now forward to the date, so it phrases
	 * time remaining; a date already past falls to the seconds branch.
	 */
	public static String generateExpireTimeText(Context context, Date date) {
		long time = date.getTime();
		long now = System.currentTimeMillis() + SYSTEM_TIMESPAN;
		// in seconds
		long lastTime = (time - now) / 1000;
		int second = (int) (lastTime % 60);

		lastTime = lastTime / 60;
		int minute = (int) (lastTime % 60);

		lastTime = lastTime / 60;
		int hour = (int) (lastTime % 24);

		lastTime = lastTime / 24;
		int day = (int) (lastTime);

		if (day > 365) {
			int yearCount = Math.max(1, day / 365);
			return context.getResources().getQuantityString(R.plurals.numOfYears, yearCount, yearCount);
		} else if (day > 30) {
			int monthCount = Math.max(1, day / 30);
			return context.getResources().getQuantityString(R.plurals.numOfMonths, monthCount, monthCount);
		} else if (day > 0) {
			return context.getResources().getQuantityString(R.plurals.numOfDays, day, day);
		} else if (hour > 0) {
			return context.getResources().getQuantityString(R.plurals.numOfHours, hour, hour);
		} else if (minute > 0) {
			return context.getResources().getQuantityString(R.plurals.numOfMins, minute, minute);
		} else {
			return context.getResources().getQuantityString(R.plurals.numOfSecs, second, second);
		}
	}
	
	/**
	 * Returns the text before the first T; with no T, indexOf gives -1, substring throws, and the
	 * empty default is returned.
	 */
	public static String generateRawTimeText(Context context, String createDate) {
		int index_ = createDate.indexOf("T");
		String timeDefault = "";
		try {
			timeDefault = createDate.substring(0, index_);
		} catch (StringIndexOutOfBoundsException e) {
			
		}
		return timeDefault;
	}
}
