/*
 * Robolectric tests of the about screen's update flow against the test server's version record.
 * about() writes a version sequence and name into the server state, opens SystemInfoActivity and
 * lets it settle, and offer() finds the update dialog it shows. confirmAndDownload() presses the
 * dialog's positive button, then plays the download manager's part by writing the file and
 * broadcasting completion. Whether an install intent follows depends on the signatures the package
 * manager reports for the installed app and for the downloaded archive.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import com.evdatra.canes.worker.activity.SystemInfoActivity;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Test server from Host; its state() JSON is edited directly to change the version the screen
	 * is told about.
	 */
	private CanesServer server;
	private Context app;
	/**
	 * Looked up from the application context; the tests read its shadow's request list to see what
	 * the app enqueued.
	 */
	private DownloadManager downloads;

	@Before
	public void setUp() {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** The about screen opened with the server's version set to the given sequence number. */
	private SystemInfoActivity about(int versionSequ) {
		// Sequences 0 and 1 bring no offer and 2 brings one, as the last test shows, while the
		// screen itself shows version 1.0.
		server.state().getAsJsonObject("version").addProperty("versionSequ", versionSequ);
		// The name is 1.<sequence>, so sequence 2 is offered as 1.2 in the dialog text.
		server.state().getAsJsonObject("version").addProperty("versionName", "1." + versionSequ);
		// setup() runs create, start and resume, and Host.settle() follows so the work the screen
		// starts can finish before the dialog is looked up.
		SystemInfoActivity about = Robolectric.buildActivity(SystemInfoActivity.class).setup().get();
		Host.settle();
		return about;
	}

	/** The update offer on the screen, or null. */
	private static AlertDialog offer(SystemInfoActivity about) {
		// The dialog lives in a support DialogFragment added under this tag; no such fragment
		// means no offer was made.
		DialogFragment offer = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("程序更新");
		return offer == null ? null : (AlertDialog) offer.getDialog();
	}

	/** Confirms the offer, then the download manager finishes the download with the given file content. */
	private DownloadManager.Request confirmAndDownload(SystemInfoActivity about, byte[] apk) throws Exception {
		offer(about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click queued on the main looper, including the enqueue of the download.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDownloadManager shadow = shadowOf(downloads);
		// Exactly one request: a second enqueue or a request left from an earlier download would
		// fail here.
		assertEquals(1, shadow.getRequestCount());
		// The shadow is keyed by download id, so the id is read from a query over all downloads;
		// with one request, the first row is it.
		Cursor all = downloads.query(new DownloadManager.Query());
		all.moveToFirst();
		DownloadManager.Request request = shadow.getRequest(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
		// The app must fetch the URL the server announced in the version record.
		assertEquals(Uri.parse(server.state().getAsJsonObject("version").get("downloadURL").getAsString()),
				shadowOf(request).getUri());
		// The shadow download manager fetches nothing, so the test writes the bytes where the app
		// looks for the finished file.
		File file = apkFile();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), apk);
		// The status is set before the broadcast, so a status query made by the app's receiver
		// sees success.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	private static File apkFile() {
		// The external storage Downloads folder plus the fixed file name the app downloads to.
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/CanesWorker_android2.apk");
	}

	@Test
	public void aboutShowsTheVersionAndANewerOneIsDownloadedAndInstalledWhenSignedLikeTheApp() throws Exception {
		SystemInfoActivity about = about(2);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version_textview)).getText().toString());
		AlertDialog offer = offer(about);
		assertTrue(offer.isShowing());
		assertEquals("程序有新版本:1.2，确认更新？", shadowOf(offer).getMessage().toString());

		// The installed app and the archive at apkFile() get the same signer, so the signature
		// comparison made after the download matches.
		Signature signer = new Signature("308201a2");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {signer};
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] {signer};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile().getPath(), archive);
		confirmAndDownload(about, new byte[] {'P', 'K', 3, 4});
		// The install is an ACTION_VIEW of the downloaded file with the package-archive MIME type.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apkFile().getPath(), install.getData().getPath());
	}

	@Test
	public void leavingTheAboutScreenWithNoDownloadReleasesItsReceiver() {
		// Counted before opening, since other receivers may already be registered; destroy must
		// bring the count back to this number.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		ActivityController<SystemInfoActivity> about = Robolectric.buildActivity(SystemInfoActivity.class).setup();
		Host.settle();
		about.destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void theSameOrAnOlderVersionOffersNothingAndAnUnsignedDownloadIsNotInstalled() throws Exception {
		// Sequence 1 and sequence 0 each bring no dialog.
		assertNull(offer(about(1)));
		assertNull(offer(about(0)));

		SystemInfoActivity about = about(2);
		// This test sets no signatures on the installed package or the archive, so the check after
		// the download cannot pass.
		confirmAndDownload(about, new byte[] {'P', 'K', 3, 4});
		Host.toast("下载失败");
		// No install is started, and a request count back at zero shows the app removed the failed
		// download.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, shadowOf(downloads).getRequestCount());
	}
}
