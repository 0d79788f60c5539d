package com.torrenor.hk.helper.utils;

import static org.junit.Assert.assertEquals;

import com.torrenor.hk.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The date forms of the helpers, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class HelperUtilsTest {

	/** The server's birthday months are 1-based: Logger's age and the profile's birthday read them so. */
	@Test
	public void birthdayMonthsAreOneBased() {
		Calendar born = CalendarUtil.newCalendar(1990, 6, 15);
		Calendar check = Calendar.getInstance();
		check.set(2014, Calendar.JUNE, 14);
		assertEquals(23, Logger.getDiffYears(born, check));
		check.set(2014, Calendar.JUNE, 15);
		assertEquals(24, Logger.getDiffYears(born, check));
		assertEquals("1990/06/15", CalendarUtil.formatStringDate(1990, 6, 15));
		assertEquals("2015/12/31", CalendarUtil.formatStringDate(2015, 12, 31));
	}

	/** The history ranges go out, and the server's dates come in, in the server's form; its last days of a year too. */
	@Test
	public void serverDatesReadAndWritten() {
		// MemberNMoneyFragment / MemberPurchaseHistoryTableFragment: fromDate, toDate
		assertEquals("2015-12-31", CalendarUtil.formatStringDate(CalendarUtil.newCalendar(2015, 12, 31)));
		// N-money dates and expiry; a spend record has no expiry date
		assertEquals("2015/12/31", CalendarUtil.formatStringDate("2015-12-31 23:59:59"));
		assertEquals("", CalendarUtil.formatStringDate(""));
		// ProductDetailsCommentFragment
		assertEquals("2015/12/31 20:07", CalendarUtil.formatDateTime("2015-12-31 20:07:00"));
		// MemberPurchaseHistoryProductFragment
		Calendar bought = CalendarUtil.fromTorreNorFormat("2015-12-31 11:00:00");
		assertEquals("31 Dec 2015", new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(bought.getTime()));
		// LoginManager: a token's issue time is in UNIX seconds
		assertEquals(1434326400000L, CalendarUtil.fromUNIXTime(1434326400L).getTimeInMillis());
	}
}
