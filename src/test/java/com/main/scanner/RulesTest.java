/*
 * Checks the pure rules directly, without an activity: how a scan's age is counted, how a code is
 * trimmed, the md5 form, and the JSON built for upload.
 */
package com.main.scanner;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/** The rules under the jobs: the age of a scan, the trimmed number, the hash and the JSON sent. */
public class RulesTest {

	@Test
	public void daysAreCountedFromTheStartOfTheScanDate() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// A scan from 30 days ago counts as 30 even at 23:59:59, and one from 29 days ago as 29
		// even at midnight, so the time of day never shifts the count. A string that doesn't parse
		// counts as 0.
		assertEquals(30, Util.getNumberOfDays(day.format(new Date(System.currentTimeMillis() - 30 * 86400000L)) + " 23:59:59"));
		assertEquals(29, Util.getNumberOfDays(day.format(new Date(System.currentTimeMillis() - 29 * 86400000L)) + " 00:00:00"));
		assertEquals(0, Util.getNumberOfDays("not a date"));
	}

	@Test
	public void trimmedNumberDropsBothEndsAndLeadingZeros() {
		assertEquals("123456", BarcodeProcessor.INSTANCE().createFineBarcode("100001234567"));
	}

	@Test
	public void md5IsThirtyTwoPaddedHexDigits() {
		// This is the standard md5 of "abc": 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", BarcodeProcessor.md5("abc"));
	}

	@Test
	public void scansAreSentAsAJsonArrayOfBarcAndTime() {
		BarcodeProcessor bp = BarcodeProcessor.INSTANCE();
		assertEquals("[{\"barc\":\"123456\",\"time\":\"2026-12-01 10:00:00\"}]", bp.buildJSONData("123456", "2026-12-01 10:00:00"));
		// The list overload splits each "number@time" entry into barc and time, keeping the order
		// of the list; an empty list gives "[]".
		assertEquals("[{\"barc\":\"1\",\"time\":\"2026-12-01 10:00:00\"},{\"barc\":\"2\",\"time\":\"2026-12-02 11:00:00\"}]",
				bp.buildJSONData(Arrays.asList("1@2026-12-01 10:00:00", "2@2026-12-02 11:00:00")));
		assertEquals("[]", bp.buildJSONData(Collections.<String>emptyList()));
	}
}
