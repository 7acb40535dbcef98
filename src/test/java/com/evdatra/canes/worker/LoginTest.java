/*
 * Tests of LoginActivity and of logging out from FirstFrameActivity, run against CanesServer after
 * Host.server() has reset it and emptied the app's answer cache. A worker gets in by the form, by
 * name and password extras, or skips the form when LoginCacheUtil already holds a user, which
 * Host.login sets up. Checks read the login cache (user, token, stored password), the server's
 * state JSON, the latest toast, and the next started activity. Host.next fails unless the expected
 * activity was the one started, then builds it with setup().
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.LoginActivity;
import com.evdatra.canes.worker.activity.RegisterActivity;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private CanesServer server;
	private Context app;

	@Before
	public void setUp() {
		// Host.server() also swaps BaseTask's pool for the counted one, so Host.settle and
		// Host.sent work in every test here.
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** Types into the form and taps the login button. */
	static void login(LoginActivity activity, String name, String password) {
		((TextView) activity.findViewById(R.id.login_telPhone)).setText(name);
		((TextView) activity.findViewById(R.id.login_password)).setText(password);
		// Both fields are set before the click because the activity checks them only when the
		// button is pressed.
		activity.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenCachesTheWorkerAndOpensTheTabs() {
		// The device token is stored before logging in so that a successful login has one to send
		// to the server.
		LoginCacheUtil.setGetuiDeviceToken(app, "cid-42");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(activity, "", "123456");
		// Host.toast waits until the latest toast equals the text; since each check looks only at
		// the newest toast, every step passes only once its own message has replaced the one
		// before.
		Host.toast("请输入手机号码或用户名");
		login(activity, Host.DEMO_PHONE, "");
		Host.toast("请输入密码");
		login(activity, Host.DEMO_PHONE, "654321");
		Host.toast("用户名或密码错误");
		// None of the three refused attempts leaves a cached user behind.
		assertNull(LoginCacheUtil.getMobileUser(app));

		login(activity, Host.DEMO_PHONE, Host.DEMO_PASSWORD);
		Host.until(() -> activity.isFinishing());
		assertEquals("张师傅", LoginCacheUtil.getMobileUser(app).getUserName());
		assertFalse(LoginCacheUtil.getToken(app).isEmpty());
		// The password is kept only as a salted hash.
		assertTrue(LoginCacheUtil.getPassword(app).matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
		// The token upload is a separate request that can finish after the login screen closes,
		// hence the wait on the server's first worker record.
		Host.until(() -> "cid-42".equals(server.state().getAsJsonArray("workers").get(0).getAsJsonObject()
				.get("devicetoken").getAsString()));
		Host.next(activity, FirstFrameActivity.class);
	}

	@Test
	public void aCachedWorkerSkipsTheForm() throws Exception {
		Host.login(app);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With a cached worker the screen finishes during setup(), before any tap, and has already
		// started the tabs.
		assertTrue(activity.isFinishing());
		assertEquals(FirstFrameActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nameAndPasswordInTheExtrasLogInAtOnce() {
		Intent intent = new Intent(app, LoginActivity.class)
				.putExtra(LoginActivity.INTENT_LOGIN_NAME, "张师傅")
				.putExtra(LoginActivity.INTENT_LOGIN_PASSWORD, Host.DEMO_PASSWORD);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		Host.until(() -> activity.isFinishing());
		Host.next(activity, FirstFrameActivity.class);
		assertEquals(1, LoginCacheUtil.getMobileUser(app).getId().intValue());
	}

	@Test
	public void registerButtonOpensTheFormAndOneBackPressOnlyWarns() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.btn_register).performClick();
		Host.next(activity, RegisterActivity.class);

		// The first press warns; after two seconds the warning lapses, so the next press warns again.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The first back press only warns with a toast, and onKeyDown returning false means the
		// event was not consumed.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the next assert prove a new toast was shown rather than
		// reading the old one.
		ShadowToast.reset();
		// Two seconds of looper time lapse the warning window, so the next press counts as a first
		// press again.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// After both presses and the lapse, the activity is still not finishing.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logOutFromTheHomeTabAsksFirstThenClearsTheCacheAndShowsLogin() throws Exception {
		Host.login(app);
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		// The home tab's log-out button may be added after setup returns, so the test waits until
		// it can be found.
		Host.until(() -> tabs.findViewById(R.id.login_out) != null);
		tabs.findViewById(R.id.login_out).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling closes the dialog and leaves the cached worker in place.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertNotNull(LoginCacheUtil.getMobileUser(app));

		// Each getNextStartedActivity call takes one intent off the queue; the loop empties it so
		// Host.next below sees only what the log-out starts.
		while (shadowOf(tabs).getNextStartedActivity() != null) {
			// only what the log out starts counts
		}
		tabs.findViewById(R.id.login_out).performClick();
		// Confirming clears the cache, leaving the token as an empty string rather than null,
		// starts LoginActivity and finishes the tabs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(LoginCacheUtil.getMobileUser(app));
		assertEquals("", LoginCacheUtil.getToken(app));
		LoginActivity login = Host.next(tabs, LoginActivity.class);
		// The new login screen stays open because no worker is cached any more.
		assertFalse(login.isFinishing());
		assertTrue(tabs.isFinishing());
	}
}
