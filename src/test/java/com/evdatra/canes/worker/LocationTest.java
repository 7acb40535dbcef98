/*
 * Robolectric tests that open SelectLocationActivity in each of its three ways (no extras, a
 * MyLocationInfo start with a city string, or a city and area pair) and check the map centre, the
 * address box and the result it returns. The helpers read the address EditText and the map's
 * status target, and search() types into the box and fires the search action. Lookups answer
 * asynchronously, so checks wait with Host.until, which idles the main looper until the condition
 * holds or 15 seconds pass.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.evdatra.canes.worker.activity.SelectLocationActivity;
import com.evdatra.canes.worker.listener.BaiduLocationListener;
import com.evdatra.canes.worker.model.Area;
import com.evdatra.canes.worker.model.MyLocationInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private static SelectLocationActivity open(Intent intent) {
		// setup() runs create, start and resume, so the returned screen has already started its
		// first location work.
		return Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
	}

	private static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), SelectLocationActivity.class);
	}

	/** The settings screen's way in: the worker's home address and point, the address as its city. */
	private static SelectLocationActivity openAtHome() {
		MyLocationInfo home = new MyLocationInfo();
		home.setAddress("北京市海淀区中关村大街1号");
		home.setLat(39.9836);
		home.setLng(116.3164);
		// The worker's point goes in as a Serializable MyLocationInfo under "default_location";
		// the map is centred on it as soon as setup() returns.
		return open(intent().putExtra("default_location", home).putExtra("CITY_KEY", home.getAddress()));
	}

	private static String address(Activity a) {
		return ((EditText) a.findViewById(R.id.normal_address)).getText().toString();
	}

	private static LatLng centre(Activity a) {
		// Reads where the map is looking, taken from its current status, rather than any marker,
		// so a recentre after a lookup shows up here.
		return ((MapView) a.findViewById(R.id.bmapView)).getMap().getMapStatus().target;
	}

	private static void search(Activity a, String text) {
		EditText box = (EditText) a.findViewById(R.id.normal_address);
		box.setText(text);
		// Firing IME_ACTION_SEARCH on the box stands for the keyboard's search key; the activity's
		// editor listener starts a forward lookup of the typed text.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void startsFromTheGpsFixThenASearchMovesTheMapAndSubmitHandsThePlaceBack() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.1884);
		fix.setLongitude(121.4365);
		// The fix is placed on the shadow LocationManager before the activity is built, so it is
		// already there when the screen first asks for a position.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// the register screen opens it with no start
		SelectLocationActivity a = open(intent());
		// The reverse lookup of the fix fills the box; the static Current_City_Name is set along
		// the way, and the next assert reads it.
		Host.until(() -> "上海市徐汇区".equals(address(a)));
		assertEquals(31.1884, centre(a).latitude, 1e-9);
		assertEquals("上海市", BaiduLocationListener.Current_City_Name);

		search(a, "浦东新区世纪大道100号");
		// The answer comes back as a full address with the city in front, and the map recentres on
		// the found point.
		Host.until(() -> "上海市浦东新区世纪大道100号".equals(address(a)));
		assertEquals(121.5059, centre(a).longitude, 1e-9);
		// later fixes leave the map where the worker put it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(121.5059, centre(a).longitude, 1e-9);

		a.findViewById(R.id.submit_button).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Submitting finishes with RESULT_OK and puts a MyLocationInfo under LOCATION_RESULT_KEY
		// holding the searched address and the point the search found.
		MyLocationInfo picked = (MyLocationInfo) shadowOf(a).getResultIntent()
				.getSerializableExtra(SelectLocationActivity.LOCATION_RESULT_KEY);
		assertEquals("上海市浦东新区世纪大道100号", picked.getAddress());
		assertEquals(31.2348, picked.getLat(), 1e-9);
		assertEquals(121.5059, picked.getLng(), 1e-9);
	}

	@Test
	public void startsFromTheGivenLocationAndSearchesInTheGivenCity() {
		SelectLocationActivity a = openAtHome();
		assertEquals(39.9836, centre(a).latitude, 1e-9);
		// No waiting is needed for the centre or the tip title: both come straight from the extras
		// during setup().
		assertEquals("常住地设置", ((TextView) a.findViewById(R.id.map_tip_textview)).getText().toString());
		// the settled map names its centre
		Host.until(() -> "北京市海淀区中关村大街27号".equals(address(a)));

		search(a, "东城区王府井大街138号");
		Host.until(() -> "北京市东城区王府井大街138号".equals(address(a)));
		assertEquals(39.9135, centre(a).latitude, 1e-9);
	}

	@Test
	public void startsFromACityAndArea() {
		Area city = new Area();
		city.setAreaName("北京市");
		Area area = new Area();
		area.setAreaName("海淀区");
		SelectLocationActivity a = open(intent().putExtra(SelectLocationActivity.DEFAULT_CITY, city)
				.putExtra(SelectLocationActivity.DEFAULT_AREA, area));
		assertEquals("北京市海淀区", address(a));
		// The box gets city and area joined at once, while the centre moves only after a lookup of
		// that text; the latitude is compared exactly, since until takes a boolean.
		Host.until(() -> centre(a).latitude == 39.9598);
		assertEquals(116.2981, centre(a).longitude, 1e-9);
	}

	@Test
	public void refusesAnEmptyAddressAndTellsOfAnUnknownPlace() {
		SelectLocationActivity a = openAtHome();
		// Waiting for the first reverse lookup first keeps its late answer from overwriting the
		// blank text set next.
		Host.until(() -> "北京市海淀区中关村大街27号".equals(address(a)));

		((EditText) a.findViewById(R.id.normal_address)).setText(" ");
		a.findViewById(R.id.submit_button).performClick();
		// A single space counts as empty: the toast is shown and the screen stays open.
		assertEquals("常住地不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		search(a, "火星基地1号");
		// startsWith is used because the not-found toast may carry more text after its fixed
		// start; the map stays put and the typed text is kept.
		Host.until(() -> ShadowToast.getTextOfLatestToast().startsWith("抱歉，未能找到结果！"));
		assertEquals(39.9836, centre(a).latitude, 1e-9);
		assertEquals("火星基地1号", address(a));
	}

	@Test
	public void aSubmitBeforeAnyPlaceIsKnownOrAfterAFailedLookupKeepsTheScreen() {
		// The register screen's way in, with no GPS fix yet.
		SelectLocationActivity a = open(intent());
		((EditText) a.findViewById(R.id.normal_address)).setText("上海市徐汇区");
		a.findViewById(R.id.submit_button).performClick();
		// With no fix and no start point, text typed by hand has no point behind it, so submit is
		// refused with the not-found toast.
		assertEquals("抱歉，未能找到结果！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// A reverse lookup that fails, as without a network, names no place.
		ReverseGeoCodeResult failed = ReflectionHelpers.callConstructor(ReverseGeoCodeResult.class,
				ClassParameter.from(String.class, null), ClassParameter.from(LatLng.class, null),
				ClassParameter.from(String.class, null));
		failed.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		// A result with null fields and RESULT_NOT_FOUND is handed straight to the activity's
		// listener; the box keeps its typed text.
		a.onGetReverseGeoCodeResult(failed);
		assertEquals("上海市徐汇区", address(a));
		assertFalse(a.isFinishing());
	}
}
