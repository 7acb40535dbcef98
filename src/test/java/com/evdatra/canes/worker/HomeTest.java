/*
 * Opens the tab screen for the logged-in demo worker against the server and checks the home tab's
 * text, busy state, home address, row navigation and customer app row. It also holds helpers
 * shared with the card upload tests. home logs in and settles the tabs, while worker and cached
 * read the server's copy and the app's copy of the worker. takePhoto drives the picture chooser
 * into the camera and writes the photo, and shownColour reads back what an image view shows. After
 * each action, the checks compare the server's state, the login cache and the screen.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import com.evdatra.canes.worker.activity.BankCardUploadActivity;
import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.IdCardUploadActivity;
import com.evdatra.canes.worker.activity.SelectLocationActivity;
import com.evdatra.canes.worker.activity.SystemInfoActivity;
import com.evdatra.canes.worker.activity.UserInfoActivity;
import com.evdatra.canes.worker.fragment.SelectPicPopupWindow;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.model.MyLocationInfo;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private CanesServer server;
	private Context app;

	@Before
	public void setUp() {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** The demo worker logged in and the tabs opened on the home tab (which sets up ImageLoader). */
	static FirstFrameActivity home(Context app) throws Exception {
		Host.login(app);
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		// Settling lets the home tab's first requests be answered, so the screen text and the
		// cache are filled.
		Host.settle();
		return tabs;
	}

	static JsonObject worker(CanesServer server) {
		// The first worker entry is the logged-in demo worker; tests edit this object before
		// home() to shape what the screens receive, for example workerType or status.
		return server.state().getAsJsonArray("workers").get(0).getAsJsonObject();
	}

	static MobileUser cached(Context app) {
		// The worker as stored in the app's login cache, which the screens update after a server
		// answer.
		return LoginCacheUtil.getMobileUser(app);
	}

	/** The colour in the middle of the picture an image view shows (0 for none). */
	static int shownColour(Drawable drawable) {
		// A null drawable or one that is not a bitmap gives 0, so polling before a picture loads
		// just keeps waiting.
		if (!(drawable instanceof BitmapDrawable)) {
			return 0;
		}
		android.graphics.Bitmap b = ((BitmapDrawable) drawable).getBitmap();
		// Masking with 0xffffff drops the alpha, so an opaque 0xff22aa44 pixel gives 0x22aa44, the
		// same value passed to writePicture.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
	}

	/** Writes a small one-colour picture, as a camera or gallery would. */
	static void writePicture(File file, int rgb) throws Exception {
		// Every pixel of the 64 by 48 image is set to rgb, so the middle pixel keeps that colour
		// after any scaling.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		// The parent folders are created first, because the camera output path or the gallery
		// folder may not exist yet.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/** The system's media store, which the platform asks for an address of the camera's output file. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Taps the picture area, chooses the camera and writes the photo where the camera was told to. */
	static Intent takePhoto(Activity activity, int area, int rgb) throws Exception {
		// The provider is registered before the click, so it is in place when the screen asks for
		// an output address.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		activity.findViewById(area).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice instanceof SelectPicPopupWindow && choice.isShowing());
		choice.findViewById(R.id.btn_take_photo).performClick();
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The photo is written to the EXTRA_OUTPUT path the screen chose, and the intent is
		// returned to serve as the request when the result is delivered.
		writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), rgb);
		return camera.intent;
	}

	@Test
	public void homeShowsTheWorkerThenSetsBusyAndTheHomeAddress() throws Exception {
		FirstFrameActivity tabs = home(app);
		String screen = Host.screen(tabs.findViewById(R.id.content));
		assertTrue(screen, screen.contains("张师傅\n") && screen.contains("已认证\n")
				&& screen.contains("北京市海淀区中关村大街1号\n") && screen.contains("未上传\n"));
		View head = tabs.findViewById(R.id.show_head_photo);
		// The head image is polled until its middle colour is 0x7a8a99, which covers ImageLoader's
		// asynchronous load.
		Host.until(() -> shownColour(((android.widget.ImageView) head).getDrawable()) == 0x7a8a99);
		assertTrue(((RadioButton) tabs.findViewById(R.id.rb_state_idle)).isChecked());
		assertNull(tabs.findViewById(R.id.left_button));

		tabs.findViewById(R.id.rb_state_busy).performClick();
		// The cache changes only after the server answers, so this polls; the server's busystate
		// must then be 1 as well.
		Host.until(() -> cached(app).getBusystate() == 1);
		assertEquals(1, worker(server).get("busystate").getAsInt());

		tabs.findViewById(R.id.home_address_linearlayout).performClick();
		IntentForResult asked = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(SelectLocationActivity.class.getName(), asked.intent.getComponent().getClassName());
		MyLocationInfo old = (MyLocationInfo) asked.intent.getSerializableExtra("default_location");
		assertEquals("北京市海淀区中关村大街1号", old.getAddress());
		MyLocationInfo chosen = new MyLocationInfo();
		chosen.setAddress("上海市浦东新区世纪大道100号");
		chosen.setLat(31.2354);
		chosen.setLng(121.5055);
		// The chosen place comes back under locaton_key, and it must then show on screen, in the
		// cache and on the server.
		shadowOf(tabs).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("locaton_key", chosen));
		Host.toast("常住地址设置成功");
		assertEquals(chosen.getAddress(), ((TextView) tabs.findViewById(R.id.home_user_address)).getText().toString());
		assertEquals(chosen.getAddress(), cached(app).getAddress());
		// The latitude is a double, so it is compared within 1e-9.
		assertEquals(31.2354, cached(app).getLat(), 1e-9);
		assertEquals(chosen.getAddress(), worker(server).get("address").getAsString());
	}

	@Test
	public void rowsOpenTheProfileCardsAndAboutScreens() throws Exception {
		FirstFrameActivity tabs = home(app);
		int[] rows = {R.id.go_user_info, R.id.show_head_photo, R.id.layout_id_card_upload, R.id.layout_bank_card_upload,
				R.id.system_info_linearlaout};
		Class<?>[] screens = {UserInfoActivity.class, UserInfoActivity.class, IdCardUploadActivity.class,
				BankCardUploadActivity.class, SystemInfoActivity.class};
		// rows and screens are parallel arrays: row i must start screens[i], and show_head_photo
		// opens UserInfoActivity just as go_user_info does.
		for (int i = 0; i < rows.length; i++) {
			tabs.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		}
		// For the demo worker's own type, the customer row is hidden.
		assertEquals(View.GONE, tabs.findViewById(R.id.goto_cutomer_linearlayout).getVisibility());
	}

	@Test
	public void customerRowOfWorkerType1StartsTheCustomerAppOnlyWhenInstalled() throws Exception {
		worker(server).addProperty("workerType", 1);
		FirstFrameActivity tabs = home(app);
		View row = tabs.findViewById(R.id.goto_cutomer_linearlayout);
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		Host.toast("请先安装客户端");
		// Without the package installed, the click only shows a toast and starts nothing.
		assertEquals(null, shadowOf(tabs).getNextStartedActivity());

		PackageInfo customer = new PackageInfo();
		customer.packageName = Constants.CANES_CUSTOMER_PACKAGE_NAME;
		// Once a package with the customer package name is installed, the click starts that
		// package's class with FLAG_ACTIVITY_NEW_TASK.
		shadowOf(app.getPackageManager()).installPackage(customer);
		row.performClick();
		Intent started = shadowOf(tabs).getNextStartedActivity();
		assertEquals(new ComponentName(Constants.CANES_CUSTOMER_PACKAGE_NAME, Constants.CANES_CUSTOMER_CLASS_NAME),
				started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void busyStateIsSentOnlyWhenItChangesAndCachedOnlyWhenTheServerAgrees() throws Exception {
		Host.login(app);
		MobileUser user = cached(app);
		user.setBusystate(1);
		// Busy state 1 is saved only in the cache, so the server still holds 0 when the screen
		// resumes.
		LoginCacheUtil.saveLoginInfo(app, null, user, null, 0);
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		Host.settle();
		// Resuming checks the cached busy button, whose change event must not post the same state.
		assertTrue(((RadioButton) tabs.findViewById(R.id.rb_state_busy)).isChecked());
		assertEquals(0, worker(server).get("busystate").getAsInt());

		Host.server();
		// The cached state must stay 1 after this tap, because the change is stored only when the
		// server accepts it.
		tabs.findViewById(R.id.rb_state_idle).performClick();
		Host.settle();
		assertEquals(1, cached(app).getBusystate().intValue());
	}
}
