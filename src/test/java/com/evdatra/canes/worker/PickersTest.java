/*
 * Exercises the skill, address-skill and city picker dialogs against the CanesServer. Each dialog
 * is shown either from a bare FragmentActivity or from a UI-less Fragment added to it. The wheels
 * are turned by touch drags or setCurrentItem, and each dialog's callback appends to the shared
 * picked list; the tests compare its printed contents, and a cancel must append nothing. Server
 * state is edited before a dialog opens to shape what the wheels load, such as extra levels, no
 * skills, or a skill without levels. The last test checks that back on the progress dialog reaches
 * its cancel listener.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evdatra.canes.worker.fragment.ProgressDialogFragment;
import com.evdatra.canes.worker.fragment.SelectAddressFragment;
import com.evdatra.canes.worker.fragment.SelectCityFragment;
import com.evdatra.canes.worker.fragment.SelectSkillFragment;
import com.evdatra.canes.worker.model.Area;
import com.evdatra.canes.worker.model.Skill;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.WebUtility;

import standin.server.CanesServer;

/** The skill and city pickers, shown by a plain screen as a real one would. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	private CanesServer server;
	private FragmentActivity activity;
	/**
	 * Filled by the dialog callbacks; JUnit makes a new instance for each test, so entries never
	 * carry over from one test to another.
	 */
	private final List<Object> picked = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private Fragment fragment() {
		Fragment fragment = new Fragment();
		// Committed under the tag caller and run at once with executePendingTransactions, so the
		// returned fragment is already attached when a dialog is built from it.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "caller").commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	private static WheelView wheel(Dialog dialog, int id) {
		return (WheelView) dialog.findViewById(id);
	}

	/** A finger drags the wheel far up: it turns to its last item. */
	private static void dragUp(WheelView wheel) {
		// One gesture whose events all share down time t: down at y 400, then moves to 300 and
		// -600, then up at -600 after 150 ms, which is an upward drag of 1000 pixels.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, -600, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, -600, 0));
	}

	@Test
	public void skillDialogFromAnActivityHandsTheChosenSkillAndLevelToTheCallback() {
		// 油漆工 gets five levels, so its level wheel differs from the others' three.
		JsonArray levels = server.state().getAsJsonArray("skills").get(3).getAsJsonObject().getAsJsonArray("list");
		// The appended ids 44 and 45 become levels four and five, so the id returned at the end
		// shows which of them the wheel settled on.
		for (int id = 44; id <= 45; id++) {
			JsonObject level = new JsonObject();
			level.addProperty("id", id);
			level.addProperty("skillName", "等级" + id);
			levels.add(level);
		}
		SelectSkillFragment dialog = new SelectSkillFragment(activity);
		dialog.setSelectSkillCallback((skill, level, selected) -> picked.add(skill.getSkillName() + "/" + level.getId()));
		dialog.show();
		WheelView skills = wheel(dialog, R.id.skill), levelWheel = wheel(dialog, R.id.level);
		// Four skills open on the middle one, 木工, with its middle level.
		Host.until(() -> skills.getCurrentItem() == 1);
		// Three levels, so the middle one is index 1.
		assertEquals(1, levelWheel.getCurrentItem());
		dragUp(skills);
		// The drag ends on the last of the four skills, index 3. The level wheel is then refilled
		// from that skill's five levels and opens on their middle, index 2.
		assertEquals(3, skills.getCurrentItem());
		assertEquals(2, levelWheel.getCurrentItem());
		// Index 9 lies beyond the five levels; the expected id 45, the fifth level, shows where
		// the wheel ends up.
		levelWheel.setCurrentItem(9);
		dialog.findViewById(R.id.submit_button).performClick();
		assertEquals("[油漆工/45]", picked.toString());
		assertFalse(dialog.isShowing());

		// The second dialog is built from a fragment rather than the activity. Its cancel must
		// leave picked at the single entry from the first dialog.
		SelectSkillFragment cancelled = new SelectSkillFragment(fragment());
		cancelled.setSelectSkillCallback((skill, level, selected) -> picked.add(skill));
		cancelled.show();
		Host.until(() -> wheel(cancelled, R.id.skill).getCurrentItem() == 1);
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertFalse(cancelled.isShowing());
		assertEquals(1, picked.size());
	}

	@Test
	public void addressDialogFromAFragmentHandsTheSkillAndLevelAndCancelHandsNothing() {
		SelectAddressFragment dialog = new SelectAddressFragment(fragment());
		dialog.setSelectSkillCallback((skill, level, selected) -> picked.add(skill.getId() + "/" + level.getId()));
		dialog.show();
		WheelView skills = wheel(dialog, R.id.skill);
		// Waiting for the opening selection first means the skills have loaded before the wheel is
		// turned.
		Host.until(() -> skills.getCurrentItem() == 1);
		skills.setCurrentItem(2);
		wheel(dialog, R.id.level).setCurrentItem(0);
		dialog.findViewById(R.id.submit_button).performClick();
		// Skill index 2 with level index 0 is expected to hand back skill id 3 and level id 31.
		assertEquals("[3/31]", picked.toString());

		SelectAddressFragment cancelled = new SelectAddressFragment(activity);
		cancelled.setSelectSkillCallback((skill, level, selected) -> picked.add(skill));
		cancelled.show();
		Host.until(() -> wheel(cancelled, R.id.skill).getCurrentItem() == 1);
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertFalse(cancelled.isShowing());
		assertEquals(1, picked.size());
	}

	@Test
	public void skillDialogsCloseWhenTheServerHasNoSkills() {
		// Replacing skills with an empty array leaves the server with nothing to offer. The skill
		// dialog must then toast and close, and the address dialog must close.
		server.state().add("skills", new JsonArray());
		SelectSkillFragment skill = new SelectSkillFragment(activity);
		skill.show();
		Host.toast("无技能数据");
		assertFalse(skill.isShowing());
		SelectAddressFragment address = new SelectAddressFragment(fragment());
		address.show();
		Host.until(() -> !address.isShowing());
	}

	@Test
	public void cityDialogHandsBackTheCityAndOneOfItsAreas() throws Exception {
		// Fetches the city list from the server in the same way the app does, with the parameters
		// ConnectionUtil builds. Each element becomes an Area built with a second argument of 0.
		JSONArray answer = new JSONArray(WebUtility.httpPost(Constants.DEFAULT_URL + "api_area_all_city",
				ConnectionUtil.getInstance(activity).getPostConnectParam(ConnectionUtil.getInstance(activity).getGetConnectParamJson()), null));
		List<Area> cities = new ArrayList<Area>();
		for (int i = 0; i < answer.length(); i++) {
			cities.add(Area.getInstanceFromJSON(answer.getJSONObject(i).toString(), 0));
		}
		SelectCityFragment dialog = new SelectCityFragment(activity, cities);
		dialog.setSelectCityCallback((city, area, selected) -> picked.add(city.getAreaName() + area.getAreaName()));
		dialog.show();
		// Three cities open on the middle one, 上海市, and its middle area.
		assertEquals(1, wheel(dialog, R.id.city).getCurrentItem());
		// Dragging to the end moves the wheel from 上海市 to the last city. Area index 0 there is
		// expected to be 天河区.
		dragUp(wheel(dialog, R.id.city));
		wheel(dialog, R.id.area).setCurrentItem(0);
		dialog.findViewById(R.id.submit_button).performClick();
		assertEquals("[广州市天河区]", picked.toString());
		assertFalse(dialog.isShowing());

		// A city without areas hands back no area; cancel hands back nothing.
		cities.get(1).setChildList(null);
		// Index 1, 上海市, is the city the dialog opens on, so an immediate submit hands it back with
		// a null area, and the lambda prints that null.
		SelectCityFragment noAreas = new SelectCityFragment(fragment(), cities);
		noAreas.setSelectCityCallback((city, area, selected) -> picked.add(city.getAreaName() + area));
		noAreas.show();
		noAreas.findViewById(R.id.submit_button).performClick();
		assertEquals("[广州市天河区, 上海市null]", picked.toString());
		// Reuses the changed list; cancel must keep picked at the two entries already there.
		SelectCityFragment cancelled = new SelectCityFragment(activity, cities);
		cancelled.setSelectCityCallback((city, area, selected) -> picked.add(city));
		cancelled.show();
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertFalse(cancelled.isShowing());
		assertEquals(2, picked.size());
	}

	private static String name(Skill skill) {
		// Tolerates null, so callbacks can print a missing skill as null instead of throwing.
		return skill == null ? null : skill.getSkillName();
	}

	@Test
	public void pickersOpeningOnTheFirstSkillOrCityFillItsLevelsOrAreas() {
		// Two skills and one city: each wheel opens on its first, already current, item.
		JsonArray skills = server.state().getAsJsonArray("skills");
		// Removes index 3 before index 2, so both indexes still point at the intended skills;
		// removing 2 first would shift the old index 3 down. This leaves 水电工 and 木工.
		skills.remove(3);
		skills.remove(2);
		SelectSkillFragment skill = new SelectSkillFragment(activity);
		skill.setSelectSkillCallback((s, level, selected) -> picked.add(name(s) + level.getId()));
		skill.show();
		SelectAddressFragment address = new SelectAddressFragment(fragment());
		address.setSelectSkillCallback((s, level, selected) -> picked.add(name(s) + level.getId()));
		address.show();
		List<Area> cities = new ArrayList<Area>();
		cities.add(Area.getInstanceFromJSON("{\"areaName\":\"北京市\",\"list\":[{\"areaName\":\"东城区\"},"
				+ "{\"areaName\":\"西城区\"},{\"areaName\":\"朝阳区\"}]}", 0));
		SelectCityFragment city = new SelectCityFragment(fragment(), cities);
		city.setSelectCityCallback((c, area, selected) -> picked.add(c.getAreaName() + area.getAreaName()));
		city.show();
		// Every submit comes after Host.settle. The expected 水电工12 shows the levels had loaded by
		// then.
		Host.settle();
		skill.findViewById(R.id.submit_button).performClick();
		address.findViewById(R.id.submit_button).performClick();
		city.findViewById(R.id.submit_button).performClick();
		// Its levels or areas open on the middle one.
		assertEquals("[水电工12, 水电工12, 北京市西城区]", picked.toString());
	}

	@Test
	public void confirmingWithNoSkillLevelCityOrAreaToChooseHandsBackNone() {
		// 木工, the skill the dialogs open on, has no levels; submit is tapped before the skills come,
		// then after.
		server.state().getAsJsonArray("skills").get(1).getAsJsonObject().add("list", new JsonArray());
		// The first pass taps submit straight after show and the second after Host.settle, so each
		// dialog is submitted both before and after its skills arrive. Each pass adds two entries:
		// null/null before loading, 木工/null after.
		for (boolean loaded : new boolean[] {false, true}) {
			SelectSkillFragment skill = new SelectSkillFragment(activity);
			skill.setSelectSkillCallback((s, level, selected) -> picked.add(name(s) + "/" + level));
			skill.show();
			SelectAddressFragment address = new SelectAddressFragment(fragment());
			address.setSelectSkillCallback((s, level, selected) -> picked.add(name(s) + "/" + level));
			address.show();
			if (loaded) {
				Host.settle();
			}
			skill.findViewById(R.id.submit_button).performClick();
			address.findViewById(R.id.submit_button).performClick();
			Host.settle();
		}

		// No cities, then a city with an empty area list.
		List<Area> cities = new ArrayList<Area>();
		// The first pass sees an empty list. 北京市, with an empty area list, is then added, so the
		// second pass sees one city and no area.
		for (int i = 0; i < 2; i++) {
			SelectCityFragment city = new SelectCityFragment(activity, cities);
			city.setSelectCityCallback((c, area, selected) -> picked.add((c == null ? null : c.getAreaName()) + "/" + area));
			city.show();
			city.findViewById(R.id.submit_button).performClick();
			Area beijing = Area.getInstanceFromJSON("{\"areaName\":\"北京市\"}", 0);
			beijing.setChildList(new ArrayList<Area>());
			cities.add(beijing);
		}
		assertEquals("[null/null, null/null, 木工/null, 木工/null, null/null, 北京市/null]", picked.toString());
	}

	@Test
	public void backOnTheProgressDialogReachesItsCancelListener() {
		ProgressDialogFragment progress = new ProgressDialogFragment();
		// Any cancel reaching the listener is recorded, and the test expects exactly one.
		progress.setOcl(dialog -> picked.add("cancelled"));
		progress.show(activity.getSupportFragmentManager(), null);
		activity.getSupportFragmentManager().executePendingTransactions();
		Dialog shown = progress.getDialog();
		shown.onBackPressed();
		// Idling the main looper runs any work posted by the back press before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[cancelled]", picked.toString());
		assertFalse(shown.isShowing());
	}
}
