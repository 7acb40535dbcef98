/*
 * Tests the app's side of the push SDK. It checks that the client id is cached and matches the
 * devicetoken the server holds for the logged-in worker. It checks that broadcasts from the SDK
 * are acknowledged and turned into notifications. It also checks that the SDK's database tasks run
 * their steps and post their events. push() builds the broadcast the app's receiver listens for,
 * and feedbacks() reads back the receipts written to the SDK's feedback table.
 */
package com.evdatra.canes.worker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.igexin.push.c.c;
import com.igexin.push.core.f;
import com.igexin.sdk.PushManager;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private CanesServer server;
	private Application app;

	@Before
	public void setUp() {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** A broadcast from the push service to the app's receiver. */
	private void push(int action, String... extras) {
		// The action name ends with the package name, and setPackage limits delivery to this app's
		// own receivers.
		Intent intent = new Intent("com.igexin.sdk.action." + app.getPackageName()).setPackage(app.getPackageName());
		intent.putExtra("action", action);
		// Extras come as name, value pairs; an odd count throws at extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// Only action 10001 gets the JSON payload, encoded as UTF-8 bytes.
		if (action == 10001) {
			intent.putExtra("payload", "{\"title\":\"您有新的订单\"}".getBytes(UTF_8));
		}
		app.sendBroadcast(intent);
		// Idling the main looper lets the receiver run before the checks read its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The feedback receipts in the push SDK's database: taskid/messageid/actionid. */
	private List<String> feedbacks() {
		List<String> rows = new ArrayList<>();
		// try-with-resources closes the cursor. Each row is printed as taskid/messageid/actionid,
		// with actionid read as an int.
		try (Cursor c = f.a().j().getReadableDatabase().rawQuery("SELECT taskid, messageid, actionid FROM feedback", null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getInt(2));
			}
		}
		return rows;
	}

	@Test
	public void theClientIdIsKeptAndBoundToTheLoggedInWorker() throws Exception {
		Host.login(app);
		PushManager.getInstance().initialize(app);
		Host.until(() -> {
			// The cached id must be non-empty and equal the devicetoken stored on the server's
			// first worker.
			String cid = LoginCacheUtil.getGetuiDevicetoken(app);
			return !cid.isEmpty() && cid.equals(server.state().getAsJsonArray("workers").get(0).getAsJsonObject()
					.get("devicetoken").getAsString());
		});
	}

	@Test
	public void aPayloadIsAcknowledgedAndNotifiedWithItsTitle() {
		push(10001, "taskid", "t1", "messageid", "m1");
		// Exactly one receipt for the payload. Notification 0 must show the payload's title as its
		// text and the app name as its title, and it must open FirstFrameActivity.
		assertEquals(Arrays.asList("t1/m1/90824"), feedbacks());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getNotification(0);
		assertEquals("您有新的订单", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(FirstFrameActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// an action report only logs
		push(10006, "taskid", "t2", "actionid", "90001", "result", "ok");
		// The count stays at one receipt and one notification, so the second broadcast added
		// neither.
		assertEquals(1, feedbacks().size());
		assertEquals(1, shadowOf(manager).size());
	}

	/** A database step of the push SDK that records when each of its parts runs. */
	private static com.igexin.push.core.c.a step(String name, List<String> log) {
		// a logs its name with the database version, while b and c log only the name, so the log
		// shows the order of the a calls and which of b or c ran after them.
		return new com.igexin.push.core.c.a() {
			public void a(SQLiteDatabase db) {
				log.add(name + ".a" + db.getVersion());
			}

			public void b(SQLiteDatabase db) {
				log.add(name + ".b");
			}

			public void c(SQLiteDatabase db) {
				log.add(name + ".c");
			}
		};
	}

	private static Object lastEvent() {
		List<Object> events = com.igexin.a.a.b.d.c().delivered;
		// Throws if nothing has been delivered yet.
		return events.get(events.size() - 1);
	}

	@Test
	public void theSdkDatabaseTasksRunTheirStepsInOrderAndPostTheirEvents() throws Exception {
		PushManager.getInstance().initialize(app);
		List<String> log = new ArrayList<>();
		com.igexin.push.c.a steps = new com.igexin.push.c.a();
		steps.a(step("first", log));
		steps.a(step("second", log));
		// Without the flag set below, the run calls every step's a in the order added, then every
		// step's b.
		steps.a_();
		assertEquals(Arrays.asList("first.a2", "second.a2", "first.b", "second.b"), log);
		assertEquals(-980948, ((c) lastEvent()).a);

		log.clear();
		// The test sets d_3 by reflection; with it true, the same run ends in every step's c
		// instead of b.
		java.lang.reflect.Field d3 = com.igexin.push.c.a.class.getDeclaredField("d_3");
		d3.setAccessible(true);
		d3.setBoolean(steps, true);
		steps.a_();
		assertEquals(Arrays.asList("first.a2", "second.a2", "first.c", "second.c"), log);

		ContentValues row = new ContentValues();
		row.put("taskid", "t1");
		row.put("messageid", "m1");
		row.put("actionid", 90824);
		Cursor[] read = new Cursor[1];
		// An anonymous subclass whose a inserts the row and keeps the query's cursor both in d_3
		// and in read[0], so the test can see afterwards whether that cursor was closed.
		com.igexin.push.c.d insert = new com.igexin.push.c.d(row) {
			public void a() {
				c.insert("feedback", null, e);
				read[0] = d_3 = c.rawQuery("SELECT * FROM feedback", null);
			}
		};
		// With f_2 set, the run must post that same object as the last event. After insert.c(),
		// the cursor saved in read[0] must be closed.
		insert.f_2 = new c(7);
		insert.a_();
		assertEquals(Arrays.asList("t1/m1/90824"), feedbacks());
		assertEquals(insert.f_2, lastEvent());
		insert.c();
		assertTrue(read[0].isClosed());
		// no event set: none posted
		int posted = com.igexin.a.a.b.d.c().delivered.size();
		insert.f_2 = null;
		insert.a_();
		// The row is inserted a second time, giving two receipts, while the delivered count stays
		// where it was.
		assertEquals(2, feedbacks().size());
		assertEquals(posted, com.igexin.a.a.b.d.c().delivered.size());
	}
}
