/*
 * Covers the profile screen reached from the home tabs. It checks reading the worker's name and
 * avatar, replacing the avatar through camera and crop results, and saving name and remark. It
 * also checks refusing an empty name and opening the password screen. Results are fed back with
 * receiveResult. Both the server's worker record and the user cached by LoginCacheUtil are
 * checked, so a save must reach each of them. Native graphics mode lets the test sample the colour
 * the avatar actually draws.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.RegpwdActivity;
import com.evdatra.canes.worker.activity.UserInfoActivity;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	private CanesServer server;
	private Context app;

	@Before
	public void setUp() {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	private UserInfoActivity profile() throws Exception {
		// Opens the home tabs through HomeTest.home, taps the user-info entry and returns the
		// UserInfoActivity that it starts.
		FirstFrameActivity tabs = HomeTest.home(app);
		tabs.findViewById(R.id.go_user_info).performClick();
		return Host.next(tabs, UserInfoActivity.class);
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	@Test
	public void profileSavesNameAndRemarkThenUploadsTheCroppedAvatar() throws Exception {
		UserInfoActivity info = profile();
		assertEquals("张师傅", ((TextView) info.findViewById(R.id.user_name)).getText().toString());
		ImageView avatar = (ImageView) info.findViewById(R.id.roundImage_network);
		// Waits until the avatar loaded from the server is showing before the photo replaces it.
		Host.until(() -> HomeTest.shownColour(avatar.getDrawable()) == 0x7a8a99);
		// A crop app is installed: the photo goes through it at 1:1, 512 pixels.
		ComponentName cropApp = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(cropApp);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(cropApp, filter);

		// The colour passed to takePhoto is checked again on the avatar once the crop result
		// arrives.
		Intent camera = HomeTest.takePhoto(info, R.id.layout_user_head, 0x3366cc);
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
		assertEquals(512, crop.intent.getIntExtra("outputX", 0));
		assertEquals(512, crop.intent.getIntExtra("outputY", 0));
		// The crop result comes back with no data intent.
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertEquals(0x3366cc, HomeTest.shownColour(avatar.getDrawable()));

		type(info, R.id.user_name, "李师傅");
		type(info, R.id.remarks_text, "擅长空调维修");
		info.findViewById(R.id.pwd_confirm).performClick();
		Host.toast("保存成功");
		// The cached icon still ends in /head.png until the upload has replaced it.
		Host.until(() -> !LoginCacheUtil.getMobileUser(app).getIcon().endsWith("/head.png"));
		String icon = HomeTest.worker(server).get("icon").getAsString();
		assertNotEquals("head.png", icon);
		// The cached icon is the server's pic/ URL for the file name now stored on the worker.
		assertEquals(server.url("pic/" + icon), LoginCacheUtil.getMobileUser(app).getIcon());
		assertEquals("李师傅", HomeTest.worker(server).get("userName").getAsString());
		assertEquals("擅长空调维修", HomeTest.worker(server).get("remark").getAsString());
		assertEquals("李师傅", LoginCacheUtil.getMobileUser(app).getUserName());
		assertEquals("擅长空调维修", LoginCacheUtil.getMobileUser(app).getRemark());
		// The worker stays logged in.
		assertFalse(LoginCacheUtil.getToken(app).isEmpty());
	}

	@Test
	public void emptyNameIsRefusedAndThePasswordRowOpensThePasswordScreen() throws Exception {
		UserInfoActivity info = profile();
		type(info, R.id.user_name, "");
		info.findViewById(R.id.pwd_confirm).performClick();
		Host.toast("请输入用户名");
		// After Host.settle, neither the server nor the cache may hold the empty name; both must
		// still show 张师傅.
		Host.settle();
		assertEquals("张师傅", HomeTest.worker(server).get("userName").getAsString());
		assertEquals("张师傅", LoginCacheUtil.getMobileUser(app).getUserName());

		info.findViewById(R.id.layout_user_pwd).performClick();
		Host.next(info, RegpwdActivity.class);
	}
}
