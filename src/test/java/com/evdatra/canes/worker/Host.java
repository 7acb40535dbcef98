package com.evdatra.canes.worker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.evdatra.canes.worker.util.WebCacheData;
import com.evdatra.canes.worker.util.WebCacheORMHelper;
import com.evdatra.canes.worker.util.WebUtility;

import standin.server.CanesServer;

/**
 * Test helpers: the stand-in server, waiting for the app's background requests, and the screen as text.
 */
public final class Host {

	/**
	 * Stored with the cached user by login(); the server accepts this phone and password, and
	 * LoginTest expects a different password to be refused.
	 */
	public static final String DEMO_PHONE = "13800000000";
	public static final String DEMO_PASSWORD = "123456";

	private Host() {
	}

	/**
	 * The app's request pool, counting the requests handed to it, and those that have not yet run to
	 * their end.
	 */
	private static final class CountedPool implements Executor {
		/**
		 * A cached pool makes threads on demand, so one slow request never holds back another.
		 */
		private final Executor pool = Executors.newCachedThreadPool();
		private final AtomicInteger sent = new AtomicInteger();
		private final AtomicInteger open = new AtomicInteger();

		@Override
		public void execute(Runnable request) {
			// Counted before the handoff, so sent() already includes a request that has not
			// started yet.
			sent.incrementAndGet();
			// Raised before the pool gets the request, so settle() can never see zero between the
			// handoff and the run.
			open.incrementAndGet();
			pool.execute(() -> {
				try {
					request.run();
				} finally {
					open.decrementAndGet();
				}
			});
		}
	}

	/**
	 * Starts the stand-in server once and gives each test its seeded state, with none of the app's
	 * stored answers: WebCacheORMHelper keeps one database open for the whole run. BaseTask's pool
	 * becomes a counted one, for settle().
	 */
	public static CanesServer server() {
		// BaseTask's pool is replaced only once, and by field name, so the field must stay named
		// threadpool.
		if (!(BaseTask.getThreadPoolInstance() instanceof CountedPool)) {
			ReflectionHelpers.setStaticField(BaseTask.class, "threadpool", new CountedPool());
		}
		CanesServer server = CanesServer.startShared();
		// The server is shared across tests, so reset() puts back the seeded state each test
		// starts from.
		server.reset();
		try {
			// Stored answers from an earlier test would otherwise be shown in place of the
			// server's fresh state.
			TableUtils.clearTable(OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(),
					WebCacheORMHelper.class).getConnectionSource(), WebCacheData.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return server;
	}

	/** Runs the main looper until the condition holds, while the app's requests run on their threads. */
	public static void until(BooleanSupplier condition) {
		// A 15-second deadline, polled every 20 ms: about 750 checks at most.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs the answers that request threads have posted, so the condition
			// sees their effect.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is tested after the condition, so the condition always gets at least
			// one check.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits until every request the app sent has been answered and its answer handled: a request is
	 * counted from the moment it is handed to the pool, and posts its answer before it ends.
	 */
	public static void settle() {
		CountedPool requests = (CountedPool) BaseTask.getThreadPoolInstance();
		// Both are needed: open == 0 alone misses an answer that is posted but not yet handled,
		// and an idle looper alone misses a request still in flight.
		until(() -> requests.open.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** How many requests the app has handed to its pool so far. */
	public static int sent() {
		// Fails with a ClassCastException unless server() has run first in this test.
		return ((CountedPool) BaseTask.getThreadPoolInstance()).sent.get();
	}

	/** Waits for a toast with the given text. */
	public static void toast(String text) {
		// Only the latest toast is compared, so a matching toast followed by another one never
		// satisfies this.
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Logs the demo worker in through the server's login call and the app's own login cache. */
	public static MobileUser login(Context context) throws Exception {
		JSONObject json = new JSONObject();
		json.put("loginName", DEMO_PHONE);
		json.put("password", DEMO_PASSWORD);
		json.put("workerType", "0");
		String answer = WebUtility.httpPost(Constants.DEFAULT_URL + "interface_user_login",
				ConnectionUtil.getInstance(context).getPostConnectParam(json), null);
		JSONObject data = new JSONObject(answer);
		MobileUser user = MobileUser.getInstanceFromJSON(data.getJSONObject("user").toString());
		// This fills the cache LoginActivity reads, so LoginActivity finishes at once and screens
		// start logged in.
		LoginCacheUtil.saveLoginInfo(context, data.getString("token"), user, DEMO_PASSWORD, DEMO_PASSWORD.length());
		return user;
	}

	/** Starts the activity that the given one started last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The null check comes first, so a missing start fails the test with its message rather
		// than a NullPointerException.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The words a person sees on the screen: texts and hints of the visible views, one a line. */
	public static String screen(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not visible hides its whole subtree, children included.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// The hint counts only when the text is empty.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				// Each line is prefixed with the view's class name; OrdersTest strips that with
				// "[A-Za-z]+: ".
				out.append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
