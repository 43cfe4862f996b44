/*
 * Covers how a place is chosen and handed back. OrderSetActivity starts LocationSetActivity, whose
 * search or history list either returns a place or opens LocationSetAccurateActivity with "from"
 * set to "location" and the place string. That screen's confirm returns the map's place as
 * address-longitude-latitude, which travels back through activity results to the order screen.
 * Each activity is built separately, so the tests pass the results on by hand with receiveResult.
 */
package com.ixrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ixrarel.activity.LocationSetAccurateActivity;
import com.ixrarel.activity.LocationSetActivity;
import com.ixrarel.activity.OrderSetActivity;
import com.ixrarel.adapter.Order;
import com.ixrarel.util.SettingsUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Choosing the place of an order. */
public class PlaceTest extends ServerCase {

	/**
	 * Asserts which activity was started next and returns its intent so the test can build that
	 * activity from it.
	 */
	private static Intent started(Activity a, Class<?> expected) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Advances the main looper 300 ms so delayed and posted work, such as search results and map
	 * callbacks, runs before the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Searched in the city, refined on the map, and back on the order screen, which orders there. */
	@Test
	public void placeFoundBySearchRefinedOnMapAndReturned() throws Exception {
		// The city bounds the search; the plate keeps the final confirm from being refused for
		// lack of a car.
		SettingsUtils.setCity(app, "杭州市");
		SettingsUtils.setPlate(app, "浙A12345");
		Activity order = Robolectric.buildActivity(OrderSetActivity.class).setup().get();
		order.findViewById(R.id.order_set_place).performClick();
		Intent toPlaces = started(order, LocationSetActivity.class);

		Activity places = Robolectric.buildActivity(LocationSetActivity.class, toPlaces).setup().get();
		((EditText) places.findViewById(R.id.search_keywords)).setText("武林");
		idle();
		ListView found = (ListView) places.findViewById(R.id.listSearch);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(1, found.getAdapter().getCount());
		// A null view at position 0 selects the single result.
		found.performItemClick(null, 0, 0);
		Intent toMap = started(places, LocationSetAccurateActivity.class);
		assertEquals("location", toMap.getStringExtra("from"));
		assertEquals("浙江省杭州市下城区武林广场1号-120.1664-30.2738", toMap.getStringExtra("data"));

		Activity map = Robolectric.buildActivity(LocationSetAccurateActivity.class, toMap).setup().get();
		idle();
		// the user drags the map to the square's north end
		((MapView) map.findViewById(R.id.bmapView)).getMap()
				.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(30.2790, 120.1710)));
		// After the move the returned place follows the new centre: 120.1710 and 30.2790 come back
		// as "120.171" and "30.279" with a new address.
		idle();
		map.findViewById(R.id.btn_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		String picked = shadowOf(map).getResultIntent().getStringExtra("data");
		assertEquals("浙江省杭州市下城区中山北路581号-120.171-30.279", picked);

		// Results go up by hand: map to places, which finishes with RESULT_OK, then places to the
		// order screen, which shows only the address part.
		shadowOf(places).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		assertTrue(places.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
		shadowOf(order).receiveResult(toPlaces, Activity.RESULT_OK, shadowOf(places).getResultIntent());
		assertEquals("浙江省杭州市下城区中山北路581号", ((TextView) order.findViewById(R.id.order_set_place_text)).getText().toString());

		order.findViewById(R.id.water_confirm).performClick();
		// The Order splits the place string into its address and the two coordinates.
		Order sent = (Order) started(order, LocationSetAccurateActivity.class).getSerializableExtra("order");
		assertEquals("浙江省杭州市下城区中山北路581号", sent.getOrder_adress());
		assertEquals("120.171", sent.getOrder_longitude());
		assertEquals("30.279", sent.getOrder_latitude());
	}

	/** A searched place confirmed without a drag is that place, not the device's saved spot. */
	@Test
	public void searchedPlaceConfirmedWithoutDragIsReturned() {
		// A saved device spot different from the searched one shows that an undragged confirm
		// returns the searched place.
		SettingsUtils.setLatitude(app, "30.2466");
		SettingsUtils.setLongitude(app, "120.1742");
		String square = "浙江省杭州市下城区武林广场1号-120.1664-30.2738";
		Intent toMap = new Intent(app, LocationSetAccurateActivity.class).putExtra("from", "location").putExtra("data", square);
		Activity map = Robolectric.buildActivity(LocationSetAccurateActivity.class, toMap).setup().get();
		idle();
		map.findViewById(R.id.btn_confirm).performClick();
		assertEquals(square, shadowOf(map).getResultIntent().getStringExtra("data"));
	}

	/** An address with a hyphen of its own keeps it on the place screen and in the history, and its spot on the map. */
	@Test
	public void hyphenatedAddressKeepsItsCoordinates() {
		String place = "浙江省杭州市上城区延安路258-1号-120.168-30.256";
		// In the history entry and in the "data" extra the address keeps its own "258-1", since
		// only the last two hyphen fields are taken as coordinates.
		SettingsUtils.setHistoryAdress(app, place);
		Activity places = Robolectric.buildActivity(LocationSetActivity.class, new Intent().putExtra("data", place)).setup().get();
		assertEquals("浙江省杭州市上城区延安路258-1号", ((EditText) places.findViewById(R.id.search_keywords)).getText().toString());
		ListView history = (ListView) places.findViewById(R.id.list);
		assertEquals("浙江省杭州市上城区延安路258-1号", ((TextView) history.getAdapter().getView(0, null, history)
				.findViewById(R.id.txtplace)).getText().toString());

		Intent toMap = new Intent(app, LocationSetAccurateActivity.class).putExtra("from", "location").putExtra("data", place);
		Activity map = Robolectric.buildActivity(LocationSetAccurateActivity.class, toMap).setup().get();
		idle();
		map.findViewById(R.id.btn_confirm).performClick();
		String picked = shadowOf(map).getResultIntent().getStringExtra("data");
		// Only the coordinate suffix is checked, since that is what a wrong split would change.
		assertTrue(picked, picked.endsWith("-120.168-30.256"));
	}

	/** One saved address is listed and returned; no saved address shows the empty notice. */
	@Test
	public void singleSavedAddressIsListedAndReturned() {
		String saved = "浙江省杭州市上城区延安路258号-120.168-30.256";
		// One entry with no comma, the case of a single saved address.
		SettingsUtils.setHistoryAdress(app, saved);
		Activity places = Robolectric.buildActivity(LocationSetActivity.class).setup().get();
		ListView history = (ListView) places.findViewById(R.id.list);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals(View.GONE, places.findViewById(R.id.histroy_empty).getVisibility());
		history.performItemClick(null, 0, 0);
		assertTrue(places.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
		assertEquals(saved, shadowOf(places).getResultIntent().getStringExtra("data"));

		// With empty history the list has no rows and both the list's empty view and histroy_empty
		// are visible.
		SettingsUtils.setHistoryAdress(app, "");
		places = Robolectric.buildActivity(LocationSetActivity.class).setup().get();
		assertEquals(0, ((ListView) places.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, places.findViewById(R.id.empty).getVisibility());
		assertEquals(View.VISIBLE, places.findViewById(R.id.histroy_empty).getVisibility());
	}

	/** A keyword found only in other cities tells the user those cities. */
	@Test
	public void ambiguousSearchTellsTheCities() {
		SettingsUtils.setCity(app, "杭州市");
		Activity places = Robolectric.buildActivity(LocationSetActivity.class).setup().get();
		((EditText) places.findViewById(R.id.search_keywords)).setText("南站");
		idle();
		String told = ShadowToast.getTextOfLatestToast();
		assertTrue(String.valueOf(told), told != null && told.contains("上海市") && told.contains("北京市"));
		assertEquals(View.GONE, places.findViewById(R.id.listSearch).getVisibility());
	}
}
