/*
 * Runs BaseTask against the server from a bare FragmentActivity and records each result the
 * callback hands on in shown, as "cached " or "fresh " followed by the JSON. request builds the
 * task the same way the screens do, with the common request parameters. It then waits until the
 * task is FINISHED, so every assertion sees a request that is over. The tests cover
 * cache-then-fresh delivery, toasts in place of data on failure, and a token error that toasts and
 * still calls back.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;

import standin.server.CanesServer;

/** The app's request task, run by a plain screen as its screens run it. */
@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

	private CanesServer server;
	private FragmentActivity activity;
	/**
	 * This list is shared by every request in a test, so its size counts callbacks: 1 after the
	 * first cached request and 3 after the second.
	 */
	private final List<String> shown = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/** Runs one request the way the screens do and waits until it is over. */
	private void request(String call, boolean cache, boolean tips) {
		ConnectionUtil connection = ConnectionUtil.getInstance(activity);
		// The callback ignores which and only prefixes where the JSON came from, so source and
		// order can be compared as strings.
		BaseTask task = new BaseTask((json, isCache, which) -> shown.add((isCache ? "cached " : "fresh ") + json), activity,
				activity.getSupportFragmentManager(), call, null,
				connection.getPostConnectParam(connection.getGetConnectParamJson()), call);
		task.setDoCache(cache);
		task.setDoTips(tips);
		BaseTask.taskExecute(task);
		Host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void aCachedRequestShowsTheStoredCopyFirstThenTheFreshAnswer() {
		request("api_skill_list", true, true);
		assertEquals(1, shown.size());
		server.state().getAsJsonArray("skills").get(0).getAsJsonObject().addProperty("skillName", "电工");
		request("api_skill_list", true, true);
		// The count is three because the first request had no stored copy and gave only a fresh
		// answer, while the second gave the stored copy and then the changed fresh answer.
		assertEquals(3, shown.size());
		assertEquals(shown.get(0).replace("fresh", "cached"), shown.get(1));
		// The fresh JSON differs from the first answer only in the edited skill name, which is
		// compared in its escaped form.
		assertEquals(shown.get(0).replace("\\u6c34\\u7535\\u5de5", "\\u7535\\u5de5"), shown.get(2));
	}

	@Test
	public void failedRequestsToastInsteadOfShowingData() throws Exception {
		// A server answering with an error status: a call it does not know.
		Host.login(activity);
		request("api_no_such_call", false, true);
		assertEquals(activity.getString(R.string.http_fail_hint), ShadowToast.getTextOfLatestToast());
		// No server listening.
		server.stop();
		try {
			request("api_skill_list", false, true);
			assertEquals(activity.getString(R.string.http_error_hint), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			// With tips off, the same connection failure shows no toast at all.
			request("api_skill_list", false, false);
			assertNull(ShadowToast.getLatestToast());
		} finally {
			Host.server();
		}
		// None of the failed requests reached the callback.
		assertEquals(0, shown.size());
	}

	@Test
	public void aTokenErrorAsksToLogInAgainAndStillHandsTheAnswerOn() {
		request("api_message_num", false, true);
		assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shown.size());
	}
}
