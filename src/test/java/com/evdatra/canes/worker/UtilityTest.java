/*
 * Robolectric tests of the shared helpers, worked on fixed values. They cover WebUtility fetching
 * pictures from and posting files to the test server, TextUtility's date conversions and text
 * checks, and SplashActivity's stored record of whether the guide was seen for a version code.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdatra.canes.worker.activity.SplashActivity;
import com.evdatra.canes.worker.util.AppUtil;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.TextUtility;
import com.evdatra.canes.worker.util.WebUtility;

/** The shared helpers' rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	@Test
	public void picturesAreFetchedAndDecodedAndFilesSent() throws Exception {
		Host.server();
		Bitmap advert = WebUtility.getImage(Constants.PIC_URL + "ad1.png");
		assertEquals(160, advert.getWidth());
		assertEquals(80, advert.getHeight());

		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file);
		// The 30 by 20 picture is posted, then fetched back under the same name; a height of 20
		// shows the server kept the upload.
		WebUtility.httpPostUploadFile(Constants.PIC_URL + "sent.png", file.getPath());
		assertEquals(20, WebUtility.getImage(Constants.PIC_URL + "sent.png").getHeight());

		// A picture the server lacks must end in an exception; a returned bitmap, even null,
		// reaches fail().
		try {
			WebUtility.getImage(Constants.PIC_URL + "missing.png");
			fail("a missing picture must not decode");
		} catch (Exception expected) {
		}
	}

	@Test
	public void datesConvertBetweenTheirForms() {
		Calendar day = Calendar.getInstance();
		// 15 March 2024, 09:05:07; every form below is derived from this one moment.
		day.set(2024, Calendar.MARCH, 15, 9, 5, 7);
		// Year times 10000 plus month times 100 plus day: 2024*10000 + 3*100 + 15 = 20240315.
		assertEquals(20240315, TextUtility.dateToInt(day.getTime()));
		assertEquals(202403, TextUtility.dateToIntByYearMonth(day.getTime()));
		assertEquals("2024-03-15", TextUtility.dateToString(day.getTime()));
		assertEquals("09:05", TextUtility.dateToHM(day.getTime()));
		assertEquals("2024-03-15 09:05:07", TextUtility.dateToStrYMDHMS(day.getTime()));
		assertEquals("2024-03-15", TextUtility.dateToStrYMD(TextUtility.strToDateYMD("2024-03-15")));
		// Compared in whole seconds because Calendar.set keeps the milliseconds that getInstance
		// took from the clock.
		assertEquals(day.getTimeInMillis() / 1000, TextUtility.strToDateYMDHMS("2024-03-15 09:05:07").getTime() / 1000);
		// A string not in year-month-day form yields null instead of an exception.
		assertNull(TextUtility.strToDateYMD("15/03/2024"));
		assertEquals("2024-03-15", TextUtility.getYMDDateString("20240315"));
		assertEquals("2024-03-15", TextUtility.dateToString(TextUtility.intToCalender(20240315).getTime()));
		// Wednesdays 13 and 27 March 2024 lie in the weeks of Mondays the 11th and 25th.
		assertEquals(20240311, TextUtility.getMondayToInt(20240313));
		assertEquals(20240325, TextUtility.getMondayToInt(20240327));
		// A Sunday ends its week, though this locale's weeks start on Sunday.
		assertEquals(20240311, TextUtility.getMondayToInt(20240317));
	}

	@Test
	public void textRules() {
		// Eleven digits starting 13, 15 or 18 pass; a 170 prefix fails, and so do ten and twelve
		// digits.
		assertTrue(TextUtility.isMobilePhone("13800000000"));
		assertTrue(TextUtility.isMobilePhone("15912345678"));
		assertTrue(TextUtility.isMobilePhone("18612345678"));
		assertFalse(TextUtility.isMobilePhone("17012345678"));
		assertFalse(TextUtility.isMobilePhone("1380000000"));
		assertFalse(TextUtility.isMobilePhone("138000000001"));

		// Null, empty and whitespace-only strings count as empty; text with padding around it does
		// not.
		assertTrue(TextUtility.isEmpty(null));
		assertTrue(TextUtility.isEmpty(""));
		assertTrue(TextUtility.isEmpty("  "));
		assertFalse(TextUtility.isEmpty(" a "));

		// 0.856 is 85.6 percent, rounded to 86 and given a percent sign rather than cut to 85.
		assertEquals("86%", TextUtility.PrecentToString(0.856));

		// The token pair goes with one of its ampersands, whether it sits in the middle or at the
		// end; a string without it comes back unchanged.
		assertEquals("a=1&b=2", TextUtility.filterUrlToken("a=1&token=x&b=2"));
		assertEquals("a=1", TextUtility.filterUrlToken("a=1&token=x"));
		assertEquals("a=1&b=2", TextUtility.filterUrlToken("a=1&b=2"));
		// Only the e parameter goes, not the end of a name such as type.
		assertEquals("a=1&type=2&b=3", TextUtility.filterUrlE("a=1&type=2&e=9&b=3"));
	}

	@Test
	public void theGuideShowsUntilSeenForThisVersion() {
		// get() without setup() leaves the activity uncreated; only its context is used to hold
		// the guide state.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
		int version = AppUtil.getVersionCode(splash);
		// Nothing is stored yet, so the guide is needed.
		assertTrue(splash.isNeedGuide());
		SplashActivity.setGuideInfor(splash, version, true);
		assertFalse(splash.isNeedGuide());
		SplashActivity.setGuideInfor(splash, version, false);
		assertTrue(splash.isNeedGuide());
		// A seen flag stored for an older version code does not count for the current one.
		SplashActivity.setGuideInfor(splash, version - 1, true);
		assertTrue(splash.isNeedGuide());
	}
}
