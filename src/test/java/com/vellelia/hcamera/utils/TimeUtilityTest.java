/*
 * Checks the elapsed-time and time-left texts TimeUtility builds from the app's plural strings,
 * giving it Dates or server-style strings placed at fixed offsets from now. Most offsets add a few
 * minutes or milliseconds past a whole unit, so the expected text still holds if the clock moves
 * on during the call.
 */
package com.vellelia.hcamera.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The elapsed-time text of the contest lists, through the app's plurals. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilityTest {

	private static final long SEC = 1000L, MIN = 60 * SEC, HOUR = 60 * MIN, DAY = 24 * HOUR;

	private final Context context = RuntimeEnvironment.getApplication();

	private String ago(long millis) {
		// Counts back from the current clock, so each expectation depends on the margin built into
		// its offset.
		return TimeUtility.generateTimeText(context, new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void elapsedTimeShowsLargestUnitOnly() {
		assertEquals("2 years", ago(800 * DAY));
		assertEquals("1 month", ago(45 * DAY));
		assertEquals("1 day", ago(DAY + 5 * MIN));
		assertEquals("3 hours", ago(3 * HOUR + 5 * MIN));
		assertEquals("1 min", ago(90 * SEC));
		assertEquals("30 secs", ago(30 * SEC + 50));
		// A future date falls through to the seconds branch with a non-positive count.
		assertEquals("0 secs", ago(-2 * HOUR));
	}

	@Test
	public void isoStringsFromTheServerAreParsed() {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formatted in UTC with a literal Z, the pattern the server strings are expected to use;
		// the extra hour keeps the result inside the fifth day.
		String fiveDaysAgo = utc.format(new Date(System.currentTimeMillis() - 5 * DAY - HOUR));
		assertEquals("5 days", TimeUtility.generateTimeText(context, fiveDaysAgo));
		// Text that cannot be parsed yields an empty string, not an exception.
		assertEquals("", TimeUtility.generateTimeText(context, "not a date"));
	}

	@Test
	public void timeLeftUsesTheSamePlurals() {
		Date inThreeDays = new Date(System.currentTimeMillis() + 3 * DAY + 5 * MIN);
		assertEquals("3 days", TimeUtility.generateExpireTimeText(context, inThreeDays));
	}
}
