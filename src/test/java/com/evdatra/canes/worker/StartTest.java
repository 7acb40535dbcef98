/*
 * Two Robolectric checks of the start path. Launching through AppStart with nobody logged in must
 * end on a live login screen whose login button is visible. The tab activity, after setup, a
 * recreate and a full close, must leave no TIME_TICK or download-complete receiver registered and
 * no listener on the shared location client.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.LoginActivity;
import com.evdatra.canes.worker.util.BaiduLocationUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsThroughTheTabsToTheLoginScreenWhenNobodyIsLoggedIn() {
		LoginActivity login = AppStart.launch();
		assertFalse(login.isFinishing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
	}

	@Test
	public void theTabsLeaveNoLocationListenerNorReceiverBehind() {
		Host.server();
		Application app = RuntimeEnvironment.getApplication();
		// Recreated, as on a rotation, then closed.
		Robolectric.buildActivity(FirstFrameActivity.class).setup().recreate().pause().stop().destroy();
		// Zero means nothing is left registered for these actions by either the first instance or
		// the recreated one.
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
		// The location client exposes no list of its listeners, so its private listeners field is
		// read by reflection; renaming that field breaks this test.
		List<?> listeners = ReflectionHelpers.getField(BaiduLocationUtil.getInstance(app).mLocationClient, "listeners");
		assertEquals(0, listeners.size());
	}
}
