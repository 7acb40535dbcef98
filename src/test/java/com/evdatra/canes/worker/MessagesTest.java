/*
 * Tests of the messages flow: the home tab's unread badge, MessageActivity's paged list and
 * MessageInfoActivity, all answered from CanesServer's "messages" array. Each test resets the
 * server and logs the demo worker in, and may append messages to server.state() before any screen
 * is built, since the screens load from the server. Counting, load-more and pull-to-refresh come
 * from OrdersTest, so rows() leaves out the list's header and footer views. The counts asserted
 * here expect the worker to start with three messages, two of them unread.
 */
package com.evdatra.canes.worker;

import static com.evdatra.canes.worker.OrdersTest.more;
import static com.evdatra.canes.worker.OrdersTest.pull;
import static com.evdatra.canes.worker.OrdersTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.MessageActivity;
import com.evdatra.canes.worker.activity.MessageInfoActivity;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Opaque ARGB colours compared with getCurrentTextColor: unread rows are expected in BLACK,
	 * read ones in GREY.
	 */
	private static final int BLACK = 0xFF212121, GREY = 0xFF9E9E9E;

	private CanesServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.login(RuntimeEnvironment.getApplication());
	}

	/** Adds messages 101.. with the given texts, unread, to the demo worker. */
	private void add(String... contents) {
		// The test relies on this array being what the server answers from, so additions change
		// the next replies.
		JsonArray messages = server.state().getAsJsonArray("messages");
		for (String content : contents) {
			JsonObject m = new JsonObject();
			// Each new id is 101 plus the number of entries already in the array, so several adds
			// in one test never repeat an id.
			m.addProperty("id", 101 + messages.size());
			// uid 1 is the demo worker's id, as LoginTest asserts, and state 0 marks the message
			// unread.
			m.addProperty("uid", 1);
			m.addProperty("content", content);
			m.addProperty("ctime", "2024-04-01 08:00");
			m.addProperty("state", 0);
			messages.add(m);
		}
	}

	/** The home tab's messages row opens the list, as a worker taps it. */
	private static MessageActivity open(FirstFrameActivity tabs) {
		tabs.findViewById(R.id.messages_list).performClick();
		return Host.next(tabs, MessageActivity.class);
	}

	/** The content view of the list's row at the given position (1 is the first row). */
	private static TextView row(ListView list, int position) {
		// Child indexes count from the first visible position, and position 0 is the pull header,
		// so with nothing scrolled row 1 is child 1.
		return (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.message_content);
	}

	private static String badge(FirstFrameActivity tabs) {
		TextView tips = tabs.findViewById(R.id.message_tips);
		// A badge that is not VISIBLE reads as "hidden", so a single string check covers both
		// cases.
		return tips.getVisibility() == View.VISIBLE ? tips.getText().toString() : "hidden";
	}

	@Test
	public void theHomeRowOpensTheMessagesUnreadBlackReadGreyLongOnesCut() {
		// The added content is 40 characters long; the list shows its first 26 followed by three
		// dots.
		add("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		// The added unread message raises the badge from two to 3.
		Host.until(() -> badge(tabs).equals("3"));
		MessageActivity messages = open(tabs);
		ListView list = messages.findViewById(R.id.message_list_container);
		Host.until(() -> rows(list) == 4);
		// One more idle lets the adapter bind text and colour to all four row views before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();

		// The message added last comes first, so rows are newest first; the read message sits at
		// row 4.
		assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四五六...", row(list, 1).getText().toString());
		assertEquals(BLACK, row(list, 1).getCurrentTextColor());
		assertEquals("您有新的派单：北京市东城区东直门内大街5号，客厅地砖空鼓修补。", row(list, 2).getText().toString());
		assertEquals(BLACK, row(list, 2).getCurrentTextColor());
		assertEquals(GREY, row(list, 4).getCurrentTextColor());
	}

	@Test
	public void aTappedMessageIsShownAndReadFromThenOn() {
		// The controllers are kept so the test can pause and resume each screen the way returning
		// to it would.
		ActivityController<FirstFrameActivity> home = Robolectric.buildActivity(FirstFrameActivity.class).setup();
		FirstFrameActivity tabs = home.get();
		Host.until(() -> badge(tabs).equals("2"));
		tabs.findViewById(R.id.messages_list).performClick();
		ActivityController<MessageActivity> shown = Robolectric.buildActivity(MessageActivity.class,
				shadowOf(tabs).getNextStartedActivity()).setup();
		MessageActivity messages = shown.get();
		ListView list = messages.findViewById(R.id.message_list_container);
		Host.until(() -> rows(list) == 3);

		// Row 1 is the unread dispatch message; tapping it opens MessageInfoActivity, which loads
		// the content asynchronously.
		list.performItemClick(list.getChildAt(1), 1, 0);
		MessageInfoActivity info = Host.next(messages, MessageInfoActivity.class);
		TextView content = info.findViewById(R.id.message_info_content);
		Host.until(() -> content.getText().length() > 0);
		assertEquals("您有新的派单：北京市东城区东直门内大街5号，客厅地砖空鼓修补。", content.getText().toString());
		assertEquals("2024-03-17 10:10", ((TextView) info.findViewById(R.id.message_info_time)).getText().toString());

		// Back on the list, which reloads on resume, the row is grey; back home the badge counts one.
		info.finish();
		// Resuming reloads the list; the tapped row turns grey while the other unread one stays
		// black.
		shown.pause().resume();
		Host.until(() -> rows(list) == 3 && row(list, 2) != null && row(list, 1).getCurrentTextColor() == GREY);
		assertEquals(BLACK, row(list, 2).getCurrentTextColor());
		// Resuming home fetches the badge again, down from two to one.
		home.pause().resume();
		Host.until(() -> badge(tabs).equals("1"));
	}

	@Test
	public void loadMoreReachesTheLastPageAndARefreshOrAReopenStartsAtPageOne() {
		// Twelve more messages make 15 in all: a first page of 10, then 5 on the next page.
		for (int i = 0; i < 12; i++) {
			add("消息" + i);
		}
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		tabs.findViewById(R.id.messages_list).performClick();
		ActivityController<MessageActivity> shown = Robolectric.buildActivity(MessageActivity.class,
				shadowOf(tabs).getNextStartedActivity()).setup();
		ListView list = shown.get().findViewById(R.id.message_list_container);
		Host.until(() -> rows(list) == 10);

		more(list);
		Host.until(() -> rows(list) == 15);
		// Past the last page the answer is empty and the list stays.
		more(list);
		// settle waits for every sent request and its posted answer, so the count after it cannot
		// still change.
		Host.settle();
		assertEquals(15, rows(list));

		// A 400-pixel pull goes past the header and refreshes, replacing the list with its first
		// page of 10.
		pull(list, 400);
		Host.until(() -> rows(list) == 10);
		more(list);
		Host.settle();
		assertEquals(15, rows(list));
		// Back from a message the list reloads its first page, no row twice.
		shown.pause().resume();
		Host.settle();
		assertEquals(10, rows(list));

		shown.get().finish();
		MessageActivity again = open(tabs);
		ListView list2 = again.findViewById(R.id.message_list_container);
		Host.until(() -> rows(list2) == 10);
		// A fresh screen starts again at page one, with the last added message "消息11" at the top.
		assertEquals("消息11", row(list2, 1).getText().toString());
	}

	@Test
	public void openingTheListAsksForItsFirstPageOnce() {
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		// Waiting out the home tab's requests first makes the counter below include only the
		// list's.
		Host.settle();
		tabs.findViewById(R.id.messages_list).performClick();
		Intent asked = shadowOf(tabs).getNextStartedActivity();
		int sent = Host.sent();
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, asked).setup().get();
		// A request is counted when handed to the pool, so exactly one more must exist by the time
		// setup() returns.
		assertEquals(sent + 1, Host.sent());
		ListView list = messages.findViewById(R.id.message_list_container);
		Host.until(() -> rows(list) == 3);
	}

	@Test
	public void anEmptyFirstPageShowsTheNoDataTipAndHidesTheBadge() {
		// Replacing the array with an empty one leaves the worker no messages at all.
		server.state().add("messages", new JsonArray());
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		MessageActivity messages = open(tabs);
		ListView list = messages.findViewById(R.id.message_list_container);
		Host.until(() -> Host.screen(list).contains("暂无消息"));
		assertEquals(0, rows(list));
		assertEquals("hidden", badge(tabs));

		pull(list, 400);
		Host.until(() -> Host.screen(list).contains("暂无消息"));
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts the tip:
		// "x暂无消息\n" splits into 2 pieces, one tip, showing a refresh does not add a second.
		assertEquals(1, Host.screen(list).split("暂无消息", -1).length - 1);
	}

	@Test
	public void anExpiredTokenAsksToLogInAgain() {
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		// The home tab's requests finish first with a working token; server.reset() then restores
		// the seeded state, which the test relies on to refuse the token saved at login.
		Host.settle();
		server.reset();
		MessageActivity messages = open(tabs);
		Host.toast("登录失效，请重新登录");
		assertEquals(0, rows(messages.findViewById(R.id.message_list_container)));
	}
}
