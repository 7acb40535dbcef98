/*
 * Robolectric tests of the worker's way-point recording. setUp logs in, sets a GPS last known fix
 * for the location client to read on each scan, and opens the tab activity whose TIME_TICK
 * receiver drives the schedule. Each schedule uploads the points kept by LoginCacheUtil and then
 * records one new fix. until() advances the main looper a second at a time until the expected
 * points are stored and the location client has stopped again.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.util.BaiduLocationUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.google.gson.JsonArray;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class WayPointTest {

	private CanesServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		Host.login(app);
		// The first fix is set before the activity opens.
		moveTo(39.9086, 116.4732);
		Robolectric.buildActivity(FirstFrameActivity.class).setup();
	}

	private void moveTo(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The location client reads the GPS last known location first, so this fix is what the
		// next scan reports.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private double storedLng(int i) {
		return LoginCacheUtil.getWayLocation(app).optJSONObject(i).optDouble("lng");
	}

	/** Five minutes of TIME_TICKs: the receiver's schedule comes once. */
	private void schedule() {
		for (int i = 0; i < 5; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets time pass (the location client's scans) until the condition holds. */
	private void until(BooleanSupplier condition) {
		Host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Also requiring a stopped location client means the schedule's scanning is over
			// before the test reads the stored points.
			return condition.getAsBoolean() && !BaiduLocationUtil.getInstance(app).mLocationClient.isStarted();
		});
	}

	private JsonArray serverWay() {
		// The way list of the first worker in the server's state, where uploaded points land.
		return server.state().getAsJsonArray("workers").get(0).getAsJsonObject().getAsJsonArray("way");
	}

	@Test
	public void eachScheduleUploadsTheStoredPointsThenRecordsOneFix() throws Exception {
		schedule();
		until(() -> LoginCacheUtil.getWayLocation(app).length() == 1);
		JSONObject point = LoginCacheUtil.getWayLocation(app).getJSONObject(0);
		assertEquals(116.4732, point.getDouble("lng"), 1e-9);
		assertEquals(39.9086, point.getDouble("lat"), 1e-9);
		// the time of the fix on the 24-hour clock
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(point.getString("locTime")).getTime();
		// In the afternoon, an hour written on the 12-hour clock would put the parsed time twelve
		// hours off and fail this one-minute check.
		assertTrue(Math.abs(new Date().getTime() - at) < 60000);

		// the worker moves on: the next schedule uploads the stored point, then records the new one
		moveTo(39.9135, 116.4108);
		schedule();
		// One stored point with the new longitude means the old point was uploaded and dropped
		// before the new fix was added.
		until(() -> LoginCacheUtil.getWayLocation(app).length() == 1 && storedLng(0) == 116.4108);
		assertEquals(1, serverWay().size());
		assertEquals(point.getString("locTime"), serverWay().get(0).getAsJsonObject().get("locTime").getAsString());
		// The server holds the longitude as a string in this form.
		assertEquals("116.4732", serverWay().get(0).getAsJsonObject().get("lng").getAsString());
	}

	@Test
	public void aRefusedUploadKeepsThePoints() {
		schedule();
		until(() -> LoginCacheUtil.getWayLocation(app).length() == 1);
		server.reset(); // the server forgets the login: the upload is refused
		moveTo(39.9135, 116.4108);
		schedule();
		// Two stored points: the refused upload removed nothing, and the new fix was appended
		// after the old one.
		until(() -> LoginCacheUtil.getWayLocation(app).length() == 2);
		assertEquals(116.4732, storedLng(0), 1e-9);
		assertEquals(116.4108, storedLng(1), 1e-9);
		// Nothing reached the server's way list.
		assertEquals(0, serverWay().size());
	}
}
