/*
 * Drives the ID card and bank card upload screens from the home tab against the server. Native
 * graphics are used so that picked pictures decode to real pixels. Each screen is opened by
 * clicking its home row and building the intent that the click started. A picture is written
 * through HomeTest.takePhoto or as a gallery file and handed back as an activity result. The
 * upload is then checked by the colour shown, by the server's datum entry and by the cached card
 * state. Holding the server's lock keeps the upload's answer back until the screen has resumed and
 * shown its progress dialog.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.evdatra.canes.worker.activity.BankCardUploadActivity;
import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.IdCardUploadActivity;
import com.evdatra.canes.worker.fragment.ParsecProgressDialog;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardUploadTest {

	private CanesServer server;
	private Context app;

	@Before
	public void setUp() {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** Taps a row of the home tab and opens the screen it starts. */
	private static <T extends Activity> ActivityController<T> open(FirstFrameActivity tabs, int row, Class<T> type) {
		// The click only records the start intent; the screen is built from it and settled so its
		// first requests are answered before it is returned.
		tabs.findViewById(row).performClick();
		ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(tabs).getNextStartedActivity()).setup();
		Host.settle();
		return screen;
	}

	/**
	 * Returns to the screen with the picker's result, as after the camera or gallery: the screen shows
	 * its progress dialog on resuming, which closes once the upload is answered. The server is held
	 * meanwhile so that, as on a phone, the screen is back before the upload's answer.
	 */
	private void pickAndUpload(ActivityController<? extends Activity> screen, Intent request, Intent result) {
		Dialog progress;
		synchronized (server) {
			// Pausing, delivering the result and resuming copies a return from the camera or
			// gallery.
			screen.pause();
			shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, result);
			screen.resume();
			// Idling the main looper runs the resume work so the dialog exists, while the answer
			// stays blocked for as long as the lock is held.
			shadowOf(Looper.getMainLooper()).idle();
			progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ParsecProgressDialog && progress.isShowing());
		}
		// Outside the lock the server can answer, and the dialog closing marks the upload as
		// handled.
		Host.until(() -> !progress.isShowing());
	}

	private JsonObject datum() {
		// The worker's stored card pictures on the server; a key appears once an upload is
		// accepted.
		return HomeTest.worker(server).getAsJsonObject("datum");
	}

	@Test
	public void bothSidesOfTheIdCardArePhotographedPreviewedAndUploaded() throws Exception {
		FirstFrameActivity tabs = HomeTest.home(app);
		ActivityController<IdCardUploadActivity> screen = open(tabs, R.id.layout_id_card_upload, IdCardUploadActivity.class);
		ImageView front = (ImageView) screen.get().findViewById(R.id.img_id_card_positive);
		ImageView back = (ImageView) screen.get().findViewById(R.id.img_id_card_other_side);
		assertEquals(View.GONE, front.getVisibility());

		// The photo is filled with 0x22aa44, so the preview's middle pixel proves it was decoded
		// from that file.
		pickAndUpload(screen, HomeTest.takePhoto(screen.get(), R.id.layout_id_card_positive, 0x22aa44), null);
		Host.toast("身份证正面上传成功");
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(View.GONE, screen.get().findViewById(R.id.layout_up_positive).getVisibility());
		assertEquals(0x22aa44, HomeTest.shownColour(front.getDrawable()));
		assertTrue(datum().has("idCardPositive"));
		// With only one side uploaded, the cached idCardState stays 0; it becomes 1 once both
		// sides are up.
		assertEquals(0, HomeTest.cached(app).getIdCardState().intValue());

		pickAndUpload(screen, HomeTest.takePhoto(screen.get(), R.id.layout_id_card_other_side, 0xaa2244), null);
		Host.toast("身份证反面上传成功");
		assertEquals(0xaa2244, HomeTest.shownColour(back.getDrawable()));
		// The state is polled because the cache is updated after the toast.
		Host.until(() -> HomeTest.cached(app).getIdCardState() == 1);
		assertTrue(datum().has("idCardOtherSide"));
		assertEquals(1, HomeTest.worker(server).get("idCardState").getAsInt());
	}

	@Test
	public void aBankCardPictureFromTheGalleryIsUploadedAndShownWhenTheScreenOpensAgain() throws Exception {
		FirstFrameActivity tabs = HomeTest.home(app);
		ActivityController<BankCardUploadActivity> screen = open(tabs, R.id.layout_bank_card_upload,
				BankCardUploadActivity.class);
		assertEquals(View.GONE, screen.get().findViewById(R.id.img_bank_card_positive).getVisibility());
		// The gallery picture is kept in the app's cache directory, and its file URI is what the
		// pick result carries.
		File photo = new File(app.getCacheDir(), "gallery/card.png");
		HomeTest.writePicture(photo, 0x8844cc);

		screen.get().findViewById(R.id.layout_bank_card_positive).performClick();
		// The gallery button of the choice dialog starts an ACTION_PICK request in place of the
		// camera.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_photo).performClick();
		IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		pickAndUpload(screen, pick.intent, new Intent().setData(Uri.fromFile(photo)));
		ImageView card = (ImageView) screen.get().findViewById(R.id.img_bank_card_positive);
		assertEquals(0x8844cc, HomeTest.shownColour(card.getDrawable()));
		Host.until(() -> HomeTest.cached(app).getBankCardState() == 1);
		assertTrue(datum().has("bankCard"));

		// A new screen with no extras has to load the stored picture by itself, and waiting on the
		// colour covers the image load.
		BankCardUploadActivity again = Robolectric.buildActivity(BankCardUploadActivity.class).setup().get();
		ImageView stored = (ImageView) again.findViewById(R.id.img_bank_card_positive);
		Host.until(() -> HomeTest.shownColour(stored.getDrawable()) == 0x8844cc);
		assertEquals(View.VISIBLE, stored.getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.layout_bank_up).getVisibility());
	}

	@Test
	public void aCameraPictureHandedOnAsTheCachedFileIsUploadedAndAFailedUploadIsNotCalledASuccess() throws Exception {
		FirstFrameActivity tabs = HomeTest.home(app);
		ActivityController<IdCardUploadActivity> screen = open(tabs, R.id.layout_id_card_upload, IdCardUploadActivity.class);
		// The camera's callback names no file; the picture is in the screen's cached image file.
		HomeTest.takePhoto(screen.get(), R.id.layout_id_card_other_side, 0xaa2244);
		// Passing a null file straight to onImageSelected stands for a camera result that names no
		// file.
		screen.get().onImageSelected(null, 1);
		Host.until(() -> datum().has("idCardOtherSide"));
		Host.toast("身份证反面上传成功");

		// The login has run out, so the server refuses the next side.
		server.reset();
		// Clearing the toasts first lets showedToast below see only the toasts of the refused
		// upload.
		ShadowToast.reset();
		pickAndUpload(screen, HomeTest.takePhoto(screen.get(), R.id.layout_id_card_positive, 0x22aa44), null);
		Host.toast("上传失败");
		// A refused upload shows the failure text and never the front side's success text.
		assertFalse(ShadowToast.showedToast("身份证正面上传成功"));
	}

	@Test
	public void aFailedBankCardUploadIsToldAlsoWhenTheWaitingDialogWasClosed() throws Exception {
		FirstFrameActivity tabs = HomeTest.home(app);
		ActivityController<BankCardUploadActivity> screen = open(tabs, R.id.layout_bank_card_upload,
				BankCardUploadActivity.class);
		Intent camera = HomeTest.takePhoto(screen.get(), R.id.layout_bank_card_positive, 0x8844cc);
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler is process-wide, so it catches exceptions from any thread, which
		// lets a crash in the upload's late callback land in crashes.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			synchronized (server) {
				// The login has run out, and the worker closes the waiting dialog with back.
				server.reset();
				screen.pause();
				shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
				screen.resume();
				shadowOf(Looper.getMainLooper()).idle();
				// Cancelling here stands for the back key closing the dialog before the refused
				// answer arrives.
				ShadowDialog.getLatestDialog().cancel();
				shadowOf(Looper.getMainLooper()).idle();
			}
			Host.until(() -> ShadowToast.showedToast("上传失败"));
			// Settling lets any late callbacks run before crashes is checked.
			Host.settle();
		} finally {
			// The earlier handler is put back even if the wait fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing the list's text prints any caught exception in the failure message.
		assertEquals("[]", crashes.toString());
		// The bank card state stays 0 after a refused upload.
		assertEquals(0, HomeTest.cached(app).getBankCardState().intValue());
	}

	@Test
	public void aWorkerNotYetVerifiedCannotPickCardPictures() throws Exception {
		// Setting status 0 on the server before the home tab loads makes the worker unverified.
		HomeTest.worker(server).addProperty("status", 0);
		FirstFrameActivity tabs = HomeTest.home(app);
		assertTrue(Host.screen(tabs.findViewById(R.id.content)).contains("未认证\n"));
		Activity id = open(tabs, R.id.layout_id_card_upload, IdCardUploadActivity.class).get();
		Activity bank = open(tabs, R.id.layout_bank_card_upload, BankCardUploadActivity.class).get();
		// While unverified, none of the three picture areas opens a dialog, so the latest dialog
		// stays the one from before the clicks, even if that is null.
		Dialog before = ShadowDialog.getLatestDialog();
		id.findViewById(R.id.layout_id_card_positive).performClick();
		id.findViewById(R.id.layout_id_card_other_side).performClick();
		bank.findViewById(R.id.layout_bank_card_positive).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
