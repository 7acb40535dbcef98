/*
 * Drives the change-password screen as the logged-in demo worker. change() fills all three fields
 * and taps confirm, and the tests read the toast each attempt raises. One test checks that a wrong
 * old password keeps the screen open, that the right one closes it, and that afterwards only the
 * new password logs in. The other walks the field checks in order, expecting exactly one toast per
 * tap.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.evdatra.canes.worker.activity.LoginActivity;
import com.evdatra.canes.worker.activity.RegpwdActivity;
import com.evdatra.canes.worker.util.LoginCacheUtil;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	private Context app;
	private RegpwdActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.server();
		app = RuntimeEnvironment.getApplication();
		Host.login(app);
		// Built after Host.login, so RegpwdActivity starts with a worker already logged in.
		activity = Robolectric.buildActivity(RegpwdActivity.class).setup().get();
	}

	/**
	 * Sets all three fields on every call, so no earlier value lingers between attempts; an empty
	 * string leaves a field blank.
	 */
	private void change(String oldpwd, String newpwd, String againpwd) {
		((TextView) activity.findViewById(R.id.pwd_oldpwd)).setText(oldpwd);
		((TextView) activity.findViewById(R.id.pwd_newpwd)).setText(newpwd);
		((TextView) activity.findViewById(R.id.pwd_againpwd)).setText(againpwd);
		activity.findViewById(R.id.pwd_confirm).performClick();
	}

	/** Opens the login screen with a name and password in its extras, as it logs in at once. */
	private LoginActivity login(String password) {
		// Clears the cached login first, so the login done in setUp does not carry into this
		// screen and the extras decide the outcome.
		LoginCacheUtil.clearLoginInfo(app);
		Intent intent = new Intent(app, LoginActivity.class)
				.putExtra(LoginActivity.INTENT_LOGIN_NAME, Host.DEMO_PHONE)
				.putExtra(LoginActivity.INTENT_LOGIN_PASSWORD, password);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	@Test
	public void aWrongOldPasswordIsRefusedAndARightOneChangesTheLogin() {
		change("654321", "abcdefg", "abcdefg");
		Host.toast("原密码错误");
		// A refused change keeps the screen open, so the same activity can take the second
		// attempt.
		assertFalse(activity.isFinishing());
		change(Host.DEMO_PASSWORD, "abcdefg", "abcdefg");
		Host.toast("密码修改成功");
		Host.until(activity::isFinishing);

		// The old password must now be refused and the new one accepted, which shows the change
		// reached the server and not only the screen.
		login(Host.DEMO_PASSWORD);
		Host.toast("用户名或密码错误");
		LoginActivity login = login("abcdefg");
		Host.until(login::isFinishing);
	}

	@Test
	public void emptyFieldsLengthsOutsideSixToSixteenAndAMismatchAreRefusedInFieldOrder() {
		// Each row is old, new and again, then the toast expected. Each row fills a little more
		// than the last, so a row passes only if the checks run in field order and stop at the
		// first fault. Lengths 5 and 17 sit just outside the 6-to-16 range, and 16 sits just
		// inside it.
		String[][] cases = {
				{"", "", "", "请输入原密码"},
				{"12345", "", "", "密码长度应为6到16位"},
				{"12345678901234567", "", "", "密码长度应为6到16位"},
				{"123456", "", "", "请输入新密码"},
				{"123456", "12345", "", "密码长度应为6到16位"},
				{"123456", "1234567890123456", "", "请再次输入新密码"},
				{"123456", "1234567890123456", "12345678901234567", "密码长度应为6到16位"},
				{"123456", "1234567890123456", "1234567890123455", "两次输入的新密码不一致"},
		};
		for (String[] c : cases) {
			// Reset for every row, so a count of 1 proves that one tap raised exactly one toast.
			ShadowToast.reset();
			change(c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertEquals(1, ShadowToast.shownToastCount());
		}
		assertFalse(activity.isFinishing());
	}
}
