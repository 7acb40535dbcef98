/*
 * Tests of the order tabs in FirstFrameActivity (home, open orders, done orders) and of
 * OrderDetailsActivity, plus list helpers that MessagesTest reuses. The tabs are a RadioGroup;
 * checking a child swaps the fragment in R.id.content, and the order lists load pages from
 * CanesServer's "orders" array, whose status strings the tests edit to move orders between lists.
 * pull() and more() drive the list's pull header and load-more footer through touch events and a
 * click, and rows() counts only data rows. Each test resets the server and logs the demo worker in
 * before building any screen.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.time.LocalDate;
import java.time.Period;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.OrderDetailsActivity;
import com.evdatra.canes.worker.fragment.MyHomeFragment;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	private CanesServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.login(RuntimeEnvironment.getApplication());
	}

	/** Checks the tab of the given index, as a tap on it does. */
	static void tab(FirstFrameActivity tabs, int index) {
		RadioGroup group = tabs.findViewById(R.id.rg_tab);
		// Checking the child's id switches tabs as a tap would; the idle then runs the fragment
		// change and anything posted by the first load.
		group.check(group.getChildAt(index).getId());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static FirstFrameActivity tabs(int index) {
		FirstFrameActivity tabs = Robolectric.buildActivity(FirstFrameActivity.class).setup().get();
		// The index is the RadioGroup child: 0 home, 1 open orders, 2 done orders.
		tab(tabs, index);
		return tabs;
	}

	/** The list's own rows, without the pull header, tips and footer. */
	static int rows(ListView list) {
		// getCount includes the header and footer views, so a list reporting 12 with one header
		// and one footer has 10 rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Drags the list down by dy pixels from its top and lets go. */
	static void pull(ListView list, float dy) {
		// Down at y=10, four moves of a quarter of dy each and an up at 10+dy; for dy 400 the
		// moves reach 110, 210, 310 and 410, so the header sees a gradual drag.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 10, 10 + dy * i / 4, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	/** Taps the load-more footer. */
	static void more(ListView list) {
		((View) list.findViewById(R.id.xlistview_footer_content).getParent().getParent()).performClick();
	}

	static void setStatus(CanesServer server, String from, String to) {
		// Every order whose status equals from is changed, compared as strings; orders with other
		// statuses are left alone.
		for (JsonElement o : server.state().getAsJsonArray("orders")) {
			if (o.getAsJsonObject().get("status").getAsString().equals(from)) {
				o.getAsJsonObject().addProperty("status", to);
			}
		}
	}

	@Test
	public void tabsShowTheHomeThenTheOpenAndTheDoneOrdersUnderTheirTitles() {
		FirstFrameActivity tabs = tabs(0);
		// Tab 0 places MyHomeFragment in the content frame.
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MyHomeFragment);

		tab(tabs, 1);
		ListView list = tabs.findViewById(R.id.my_order_list);
		Host.until(() -> rows(list) == 3);
		assertEquals("未完成订单", text(tabs, R.id.title_textview));
		assertEquals(View.GONE, tabs.findViewById(R.id.left_button).getVisibility());
		String open = Host.screen(list);
		// The screen text is matched with trailing newlines so each value must fill a whole text
		// view, not just part of one.
		assertTrue(open, open.contains("W2024031703\n") && open.contains("赵先生\n") && open.contains("已派单\n"));

		tab(tabs, 2);
		ListView done = tabs.findViewById(R.id.my_order_list);
		Host.until(() -> rows(done) == 10);
		assertEquals("历史订单", text(tabs, R.id.title_textview));
		String shown = Host.screen(done);
		// The first done page has 10 rows, and the completed status text does not appear anywhere
		// in the list.
		assertTrue(shown, shown.contains("W2024030415\n") && shown.contains("13900000015\n")
				&& shown.contains("北京市东城区和平里东街11号\n") && !shown.contains("已完工"));
	}

	@Test
	public void tappingAnOpenOrderShowsItsDetailsAndContactDialsTheCustomer() {
		FirstFrameActivity tabs = tabs(1);
		ListView list = tabs.findViewById(R.id.my_order_list);
		Host.until(() -> rows(list) == 3);
		// Position 3 is the third data row, since position 0 is the pull header; its details are
		// asked for with id "1".
		list.performItemClick(list.getChildAt(3), 3, 0);
		OrderDetailsActivity details = Host.next(tabs, OrderDetailsActivity.class);
		assertEquals("1", details.getIntent().getStringExtra("id"));
		Host.until(() -> text(details, R.id.order_no).length() > 4);

		// The worker's age is worked out from the birth date on the day the test runs, so the
		// expected text holds on any date.
		int age = Period.between(LocalDate.of(1985, 3, 15), LocalDate.now()).getYears();
		// The regex strips the "TextView: " style prefixes that screen() adds; the Chinese labels
		// use a full-width colon and are left untouched.
		assertEquals("订单详情\n施工中\n客户：王先生\n13900000001\n地址：北京市朝阳区建国路88号\n预约时间：2024-03-16\n"
				+ "施工要求\n卫生间水管漏水，需更换阀门\n张师傅 (男，" + age + "岁)\n水电工、瓦工\n中级、初级\n联系客户\n"
				+ "订单号：W2024031501\n下单时间：2024-03-15 09:12\n完成项目\n",
				Host.screen(details.getWindow().getDecorView()).replaceAll("[A-Za-z]+: ", ""));

		details.findViewById(R.id.order_contact_customer).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The contact button dials the customer directly with ACTION_CALL and a tel: URI of the
		// phone shown above.
		assertEquals("tel:13900000001", call.getDataString());
	}

	@Test
	public void completingAnOrderAfterConfirmationMovesItToTheDoneOrders() {
		FirstFrameActivity tabs = tabs(1);
		ListView list = tabs.findViewById(R.id.my_order_list);
		Host.until(() -> rows(list) == 3);
		// The test expects the second open order, once completed, to head the done list as
		// W2024031602.
		list.performItemClick(list.getChildAt(2), 2, 0);
		OrderDetailsActivity details = Host.next(tabs, OrderDetailsActivity.class);
		Host.until(() -> text(details, R.id.order_no).length() > 4);

		details.findViewById(R.id.complete_a_project).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the confirmation sends nothing and leaves the details screen open.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(details.isFinishing());
		details.findViewById(R.id.complete_a_project).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming sends the completion; the screen finishes only after the server's answer is
		// handled.
		Host.until(details::isFinishing);

		tab(tabs, 2);
		ListView done = tabs.findViewById(R.id.my_order_list);
		Host.until(() -> rows(done) == 10);
		done.performItemClick(done.getChildAt(1), 1, 0);
		OrderDetailsActivity finished = Host.next(tabs, OrderDetailsActivity.class);
		Host.until(() -> text(finished, R.id.order_no).length() > 4);
		assertEquals("订单号：W2024031602", text(finished, R.id.order_no));
		assertEquals("已完工", text(finished, R.id.order_statusName));
		// The completion time is set when the order is completed, so only its pattern is checked.
		assertTrue(text(finished, R.id.complete_time).matches("完成时间：20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// A done order can't be completed again: the server's answer is shown and the screen stays.
		finished.findViewById(R.id.complete_a_project).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server refuses a second completion, and its message is shown as a toast.
		Host.toast("订单不存在或已完工");
		assertFalse(finished.isFinishing());
	}

	@Test
	public void doneOrdersLoadMoreUpToTheLastPageAndAPullPastTheHeaderRefreshes() {
		FirstFrameActivity tabs = tabs(2);
		ListView list = tabs.findViewById(R.id.my_order_list);
		Host.until(() -> rows(list) == 10);
		View footer = tabs.findViewById(R.id.xlistview_footer_content);
		// The footer shows while more pages may follow.
		assertEquals(View.VISIBLE, footer.getVisibility());

		more(list);
		Host.until(() -> rows(list) == 12);
		// The second page brings the total to 12 and the footer is hidden once no more pages
		// remain.
		assertEquals(View.GONE, footer.getVisibility());

		// A pull shorter than the header springs back without a request.
		pull(list, 60);
		shadowOf(Looper.getMainLooper()).idle();
		// A 60-pixel pull does not pass the header, so no refresh is sent and the 12 rows stay.
		assertEquals(12, rows(list));

		// A row tapped before the refreshed first page comes opens nothing.
		pull(list, 400);
		// The tap lands 10 pixels inside the second child while the refresh is still pending; a
		// down and up at the same point count as a tap.
		float y = list.getChildAt(2).getTop() + 10;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, 10, y, 0));
		Host.until(() -> rows(list) == 10 && footer.getVisibility() == View.VISIBLE);
		// The refresh brings back the first page and the footer, and the early tap started no
		// activity.
		assertNull(shadowOf(tabs).getNextStartedActivity());
	}

	@Test
	public void anEmptyFirstPageShowsTheNoOrderTipUntilARefreshBringsOrders() {
		// The test relies on every open order having status "1"; moving them to "3" empties the
		// open list.
		setStatus(server, "1", "3");
		FirstFrameActivity tabs = tabs(1);
		ListView list = tabs.findViewById(R.id.my_order_list);
		Host.until(() -> Host.screen(list).contains("暂无订单"));
		assertEquals(0, rows(list));
		// With no rows the footer is hidden as well, so no load-more is offered.
		assertEquals(View.GONE, tabs.findViewById(R.id.xlistview_footer_content).getVisibility());

		setStatus(server, "3", "1");
		// Setting the statuses back and pulling refreshes the list to its three orders and removes
		// the tip.
		pull(list, 400);
		Host.until(() -> rows(list) == 3);
		assertFalse(Host.screen(list).contains("暂无订单"));
	}

	@Test
	public void anExpiredTokenAsksToLogInAgain() {
		FirstFrameActivity tabs = tabs(0);
		// The home tab's requests finish before the reset, so only the open-orders request meets
		// the refused token.
		Host.settle();
		server.reset();
		tab(tabs, 1);
		Host.toast("登录失效，请重新登录");
		// The refused request shows the log-in-again toast and leaves the list with no rows.
		assertEquals(0, rows(tabs.findViewById(R.id.my_order_list)));
	}
}
