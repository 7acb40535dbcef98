/*
 * Drives the registration form against the CanesServer. Fields are typed, area and worker type
 * come from list pickers, and a home location arrives as a SelectLocationActivity result. Up to
 * three skill slots are filled through SettingSkillActivity. The tests check the field-by-field
 * validation order and the rules that stop a skill, or a skill-and-level pair, from filling two
 * slots. They check how SettingSkillActivity chooses and returns its skill and level, including
 * when levels or skills are missing, and that a completed registration is stored on the server and
 * can log in. IDCardUtil's result codes are checked directly at the end.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.activity.LoginActivity;
import com.evdatra.canes.worker.activity.RegisterActivity;
import com.evdatra.canes.worker.activity.SelectLocationActivity;
import com.evdatra.canes.worker.activity.SettingSkillActivity;
import com.evdatra.canes.worker.model.MyLocationInfo;
import com.evdatra.canes.worker.model.Skill;
import com.evdatra.canes.worker.util.IDCardUtil;

import standin.server.CanesServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private CanesServer server;
	private RegisterActivity form;

	@Before
	public void setUp() {
		server = Host.server();
		form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/** Opens a picker (once its list has come) and taps the row with the given words. */
	private void pick(int button, String row) {
		// Clicking inside the wait retries the tap until a dialog is showing, so taps made before
		// the list arrives do not fail the test.
		Host.until(() -> {
			form.findViewById(button).performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each row is a child of alert_item_parent, with its label in item_btn. Every row whose
		// label matches is clicked, and the dialog must then be closed.
		ViewGroup rows = dialog.findViewById(R.id.alert_item_parent);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View v = rows.getChildAt(i);
			if (row.equals(((TextView) v.findViewById(R.id.item_btn)).getText().toString())) {
				v.performClick();
			}
		}
		assertFalse(dialog.isShowing());
	}

	/** Opens a skill slot's SettingSkillActivity, waits for its galleries and submits what it shows. */
	private void chooseSkill(int slot) {
		form.findViewById(slot).performClick();
		Intent asked = shadowOf(form).getNextStartedActivity();
		// The intent the form started is used to build a real SettingSkillActivity, so the skill
		// screen's own loading and defaults are exercised.
		SettingSkillActivity skills = Robolectric.buildActivity(SettingSkillActivity.class, asked).setup().get();
		// Once the level gallery has items, child 3 of its parent is tapped to submit. The
		// screen's result intent is then handed back to the form as if the screen had returned.
		Host.until(() -> ((Gallery) skills.findViewById(R.id.level_gallery)).getCount() > 0);
		((ViewGroup) skills.findViewById(R.id.level_gallery).getParent()).getChildAt(3).performClick();
		assertTrue(skills.isFinishing());
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, shadowOf(skills).getResultIntent());
	}

	/** Hands a slot a skill and level as SettingSkillActivity would. */
	private void fill(int slot, Skill skill, Skill level) {
		// The started intent is consumed and answered directly with the given pair, so the form's
		// result handling is tested without the skill screen.
		form.findViewById(slot).performClick();
		Intent asked = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(SettingSkillActivity.SKILL_RETURN_KEY, skill)
				.putExtra(SettingSkillActivity.LEVEL_RETURN_KEY, level));
	}

	/** A skill of the server's list (0 水电工, 1 木工, ...). */
	private Skill skill(int index) {
		// Built from the server's current JSON, so edits made to server state before this call
		// appear in the Skill.
		return Skill.getInstanceFromJSON(server.state().getAsJsonArray("skills").get(index).toString());
	}

	@Test
	public void registrationThroughThePickersOpensLoginAndTheNewAccountLogsIn() {
		// The protocol link opens the agreement, which its positive button must close. Tapping
		// protocol_textview afterwards is what clears the agreement check seen in the validation
		// test below.
		form.findViewById(R.id.register_protocol).performClick();
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(agreement.isShowing());
		agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> !agreement.isShowing());
		form.findViewById(R.id.protocol_textview).performClick();

		type(R.id.reg_telPhone, "13900000001");
		type(R.id.reg_userName, "李师傅");
		type(R.id.reg_password, "abcdef");
		type(R.id.reg_confirm_password, "abcdef");
		// The confirm-password image must be visible once both passwords are equal.
		assertEquals(View.VISIBLE, form.findViewById(R.id.confirm_password_img).getVisibility());
		// IDCardUtil alone answers 02 for a lowercase x (see the last test), yet this registration
		// succeeds and the server stores X, so the form must uppercase the number before checking
		// it.
		type(R.id.reg_id_no, "11010819850315000x");
		pick(R.id.downtown_area_btn, "上海市");
		assertEquals("上海市", text(R.id.downtown_area));
		pick(R.id.reg_type_btn, "技工");
		// Choosing 技工 shows the skill slots.
		assertEquals(View.VISIBLE, form.findViewById(R.id.add_skill_linearlayout).getVisibility());

		form.findViewById(R.id.permanent_btn).performClick();
		Intent map = shadowOf(form).getNextStartedActivity();
		assertEquals(SelectLocationActivity.class.getName(), map.getComponent().getClassName());
		MyLocationInfo home = new MyLocationInfo();
		home.setAddress("上海市黄浦区南京东路1号");
		home.setLat(31.24);
		home.setLng(121.49);
		// The result carries the chosen MyLocationInfo. Its address must fill the permanent field,
		// and its latitude must reach the server.
		shadowOf(form).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra(SelectLocationActivity.LOCATION_RESULT_KEY, home));
		assertEquals("上海市黄浦区南京东路1号", text(R.id.permanent));

		// A new slot starts on the middle skill and its middle level.
		chooseSkill(R.id.select_skill1);
		assertEquals("TextView: 瓦工\nTextView: 中级\n", Host.screen(form.findViewById(R.id.select_skill1)));

		form.findViewById(R.id.register_btn).performClick();
		Host.toast("注册成功");
		LoginActivity login = Host.next(form, LoginActivity.class);
		// The new worker is second in the server's list; the chosen 瓦工/中级 slot is stored as skill
		// 3 with level 32.
		JsonObject worker = server.state().getAsJsonArray("workers").get(1).getAsJsonObject();
		assertEquals("{\"skill\":3,\"level\":32}", worker.getAsJsonArray("skills").get(0).toString());
		assertEquals("11010819850315000X", worker.get("idNO").getAsString());
		assertEquals(31.24, worker.get("lat").getAsDouble(), 0);
		LoginTest.login(login, "13900000001", "abcdef");
		Host.until(login::isFinishing);
		// The new worker has no head picture yet; the home tab still draws.
		View tabs = Host.next(login, FirstFrameActivity.class).getWindow().getDecorView();
		Host.settle();
		tabs.draw(new Canvas(Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aSlotOpenedAgainStartsOnItsSavedChoice() {
		pick(R.id.reg_type_btn, "技工");
		// Ids past the small boxed integers, which only equals() matches.
		JsonObject first = server.state().getAsJsonArray("skills").get(0).getAsJsonObject();
		// The skill becomes 200 and its levels 201 to 203, all above 127, the top of Integer's
		// cache, so boxed ids with equal values are distinct objects.
		first.addProperty("id", 200);
		for (int i = 0; i < 3; i++) {
			first.getAsJsonArray("list").get(i).getAsJsonObject().addProperty("id", 201 + i);
		}
		Skill plumber = skill(0);
		// With level index 2 saved into the slot, reopening it must start the skill screen on that
		// saved pair instead of the middle default.
		fill(R.id.select_skill2, plumber, plumber.getLevelList().get(2));
		chooseSkill(R.id.select_skill2);
		assertEquals("TextView: 水电工\nTextView: 高级\n", Host.screen(form.findViewById(R.id.select_skill2)));
	}

	@Test
	public void aSkillFillsOneSlotOnlyAndTheSamePairIsRefusedEverywhere() {
		Skill plumber = skill(0);
		Skill carpenter = skill(1);
		// The same pair is refused in another slot and again in its own slot. A different level of
		// the same skill in slot three is refused as a repeated skill. None of the refused results
		// changes a slot.
		fill(R.id.select_skill1, plumber, plumber.getLevelList().get(2));
		fill(R.id.select_skill2, plumber, plumber.getLevelList().get(2));
		assertEquals("该技能和等级已经选过了", ShadowToast.getTextOfLatestToast());
		fill(R.id.select_skill1, plumber, plumber.getLevelList().get(2));
		assertEquals("该技能和等级已经选过了", ShadowToast.getTextOfLatestToast());
		fill(R.id.select_skill3, plumber, plumber.getLevelList().get(0));
		assertEquals("该技能已经添加过了", ShadowToast.getTextOfLatestToast());
		assertEquals("TextView: + 技能二\n", Host.screen(form.findViewById(R.id.select_skill2)));
		assertEquals("TextView: + 技能三\n", Host.screen(form.findViewById(R.id.select_skill3)));
		ShadowToast.reset();

		// Its own slot takes another level of its skill; another skill goes in another slot.
		fill(R.id.select_skill1, plumber, plumber.getLevelList().get(0));
		fill(R.id.select_skill3, carpenter, carpenter.getLevelList().get(0));
		// Because toasts were reset above, a count of zero proves neither change was refused.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("TextView: 水电工\nTextView: 初级\n", Host.screen(form.findViewById(R.id.select_skill1)));
		assertEquals("TextView: 木工\nTextView: 初级\n", Host.screen(form.findViewById(R.id.select_skill3)));

		// A result without a level leaves the slot as it was.
		fill(R.id.select_skill2, carpenter, null);
		assertEquals("TextView: + 技能二\n", Host.screen(form.findViewById(R.id.select_skill2)));
	}

	@Test
	public void registerSaveChecksEachFieldInOrderBeforeTheServerRefusesATakenPhone() {
		// Each step taps register, expects its toast, then fills the named field so the next tap
		// fails at the next check. abcdeg makes the passwords differ. The first ID number has
		// month 13 and the second ends in 3 instead of 8, so both give the same error before the
		// third is accepted.
		String[][] steps = {
				{"请先阅读并同意用户协议", null, null},
				{"请输入手机号码", "reg_telPhone", Host.DEMO_PHONE},
				{"请输入用户名", "reg_userName", "新师傅"},
				{"请输入密码", "reg_password", "abcdef"},
				{"请再次输入密码", "reg_confirm_password", "abcdeg"},
				{"两次输入的密码不一致", "reg_confirm_password", "abcdef"},
				{"请输入身份证号", "reg_id_no", "110108198513150018"},
				{"身份证号码有误", "reg_id_no", "110108198503150013"},
				{"身份证号码有误", "reg_id_no", "110108198503150018"},
				{"请选择所在区域", "downtown_area", "北京市"},
				{"请设置常住地", "permanent", "北京市东城区东长安街1号"},
				{"请选择工种", null, null},
		};
		for (String[] step : steps) {
			form.findViewById(R.id.register_btn).performClick();
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			if (step[1] != null) {
				// getIdentifier turns the field's resource name into its view id.
				type(form.getResources().getIdentifier(step[1], "id", form.getPackageName()), step[2]);
			}
			// The agreement check is satisfied by tapping protocol_textview instead of typing.
			if (step[0].equals("请先阅读并同意用户协议")) {
				form.findViewById(R.id.protocol_textview).performClick();
			}
		}
		// 管理员 hides the skill slots, so no skill is needed and the form reaches the server. The
		// server refuses the demo phone, which is already registered, so the worker count stays at
		// one.
		pick(R.id.reg_type_btn, "管理员");
		assertEquals(View.GONE, form.findViewById(R.id.add_skill_linearlayout).getVisibility());
		form.findViewById(R.id.register_btn).performClick();
		Host.toast("该手机号或用户名已注册");
		assertFalse(form.isFinishing());
		assertEquals(1, server.state().getAsJsonArray("workers").size());
	}

	@Test
	public void aTapOnTheFormWithNothingFocusedIsHarmless() {
		// Clearing focus first means the background tap runs with no focused view.
		if (form.getCurrentFocus() != null) {
			form.getCurrentFocus().clearFocus();
		}
		assertNull(form.getCurrentFocus());
		form.findViewById(R.id.backgroundLayout).performClick();
		assertFalse(form.isFinishing());
	}

	/** Opens a skill slot's SettingSkillActivity. */
	private SettingSkillActivity openSkills(int slot) {
		form.findViewById(slot).performClick();
		return Robolectric.buildActivity(SettingSkillActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aSubmitBeforeTheLevelGalleryHasSettledReturnsTheMiddleLevel() throws Exception {
		SettingSkillActivity skills;
		// The server answers once the screen is up; then the main looper runs one task at a time, up
		// to the one that fills the level gallery.
		synchronized (server) {
			skills = openSkills(R.id.select_skill1);
		}
		Gallery levels = skills.findViewById(R.id.level_gallery);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Gives up after 15 seconds. While the looper is idle it sleeps 20 ms so the server's
		// answer can arrive; otherwise it runs exactly one task. It stops as soon as the level
		// gallery has items, before any later task can settle the selection.
		long end = System.currentTimeMillis() + 15000;
		while (levels.getCount() == 0) {
			assertTrue(System.currentTimeMillis() < end);
			if (main.isIdle()) {
				Thread.sleep(20);
			} else {
				main.runOneTask();
			}
		}
		((ViewGroup) levels.getParent()).getChildAt(3).performClick();
		// Even a submit that early must return the middle level, 中级.
		assertEquals("中级", ((Skill) shadowOf(skills).getResultIntent()
				.getSerializableExtra(SettingSkillActivity.LEVEL_RETURN_KEY)).getSkillName());
	}

	@Test
	public void aSkillWithoutLevelsIsListedAndReturnsNoLevel() {
		pick(R.id.reg_type_btn, "技工");
		// Removing list leaves 水电工, index 0, without levels. The screen must still list all four
		// skills and open on one with three levels, its middle being 中级.
		server.state().getAsJsonArray("skills").get(0).getAsJsonObject().remove("list");
		SettingSkillActivity skills = openSkills(R.id.select_skill1);
		Gallery skillGallery = skills.findViewById(R.id.skill_gallery);
		Gallery levels = skills.findViewById(R.id.level_gallery);
		Host.until(() -> levels.getCount() == 3);
		assertEquals(4, skillGallery.getCount());
		assertEquals("中级", ((TextView) levels.getSelectedView()).getText().toString());

		// Selecting index 0 empties the level gallery; submit must then finish and return 水电工 with
		// a null level.
		skillGallery.setSelection(0);
		Host.until(() -> levels.getCount() == 0);
		((ViewGroup) levels.getParent()).getChildAt(3).performClick();
		assertTrue(skills.isFinishing());
		assertEquals("水电工", ((Skill) shadowOf(skills).getResultIntent()
				.getSerializableExtra(SettingSkillActivity.SKILL_RETURN_KEY)).getSkillName());
		assertNull(shadowOf(skills).getResultIntent().getSerializableExtra(SettingSkillActivity.LEVEL_RETURN_KEY));
	}

	@Test
	public void withNoSkillsToChooseASubmitReturnsNoSkill() {
		// With an empty skills array the screen toasts, and submit still finishes it but returns
		// no skill.
		server.state().add("skills", new JsonArray());
		SettingSkillActivity skills = openSkills(R.id.select_skill1);
		Host.toast("无技能数据");
		((ViewGroup) skills.findViewById(R.id.level_gallery).getParent()).getChildAt(3).performClick();
		assertTrue(skills.isFinishing());
		assertNull(shadowOf(skills).getResultIntent().getSerializableExtra(SettingSkillActivity.SKILL_RETURN_KEY));
	}

	@Test
	public void idCardUtilNamesEachFault() throws Exception {
		// Valid numbers give 00, including a final uppercase X. Seventeen or nineteen characters
		// give 01, and a lowercase x or an X before the last place gives 02. Prefix 99 gives 03,
		// birth years 2099 and 1899 give 04, and a final 3 where 8 is valid gives 05. A date of 30
		// February throws ParseException instead of returning a code.
		assertEquals("00", IDCardUtil.validateIDCardV("110108198503150018"));
		assertEquals("00", IDCardUtil.validateIDCardV("11010819850315000X"));
		assertEquals("01", IDCardUtil.validateIDCardV("11010819850315001"));
		assertEquals("01", IDCardUtil.validateIDCardV("1101081985031500188"));
		assertEquals("02", IDCardUtil.validateIDCardV("11010819850315000x"));
		assertEquals("02", IDCardUtil.validateIDCardV("1101081985031500X8"));
		assertEquals("03", IDCardUtil.validateIDCardV("990108198503150018"));
		assertEquals("04", IDCardUtil.validateIDCardV("110108209901010018"));
		assertEquals("04", IDCardUtil.validateIDCardV("110108189912310018"));
		assertEquals("05", IDCardUtil.validateIDCardV("110108198503150013"));
		assertThrows(ParseException.class, () -> IDCardUtil.validateIDCardV("110108198502300018"));
	}
}
