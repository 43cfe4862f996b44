/*
 * Robolectric tests for the profile's car list: adding and deleting plates on CarSetActivity and
 * CarAddActivity, with results checked against both the server's plates and the device's current
 * plate in SettingsUtils. A duplicate plate is refused either on the device or by the server,
 * depending on which side knows it.
 */
package com.ixrarel;

import static com.ixrarel.AccountTest.type;
import static com.ixrarel.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixrarel.activity.CarAddActivity;
import com.ixrarel.activity.CarSetActivity;
import com.ixrarel.util.SettingsUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The profile's cars, listed, added and deleted against the server. */
public class CarTest extends ServerCase {
	static final String HELD = "浙A12345", ADDED = "浙B54321";

	/**
	 * Logs in, then gives the user one plate on the server and makes it the device's current
	 * plate.
	 */
	private void holding() {
		loggedIn().plates.add(HELD);
		SettingsUtils.setPlate(app, HELD);
	}

	/**
	 * Types the plate and confirms; the caller waits for whatever outcome it expects.
	 */
	private CarAddActivity add(String plate) {
		CarAddActivity add = Robolectric.buildActivity(CarAddActivity.class).setup().get();
		type(add, R.id.tvCar, plate);
		add.findViewById(R.id.confirm_car).performClick();
		return add;
	}

	@Test
	public void listAddAndDelete() throws Exception {
		holding();
		ActivityController<CarSetActivity> c = Robolectric.buildActivity(CarSetActivity.class,
				new Intent().putExtra("from", "userInfo")).setup();
		CarSetActivity cars = c.get();
		ListView list = (ListView) cars.findViewById(R.id.list);
		assertEquals(1, list.getCount());

		cars.findViewById(R.id.add_car).performClick();
		assertEquals(CarAddActivity.class.getName(), shadowOf(cars).getNextStartedActivity().getComponent().getClassName());
		final CarAddActivity add = add(ADDED);
		waitFor("the added car", add::isFinishing);
		assertEquals(Arrays.asList(HELD, ADDED), server.user(MOBILE).plates);
		// The list is only reloaded on resume, so the activity is paused and resumed before
		// counting the rows again.
		c.pause().resume();
		assertEquals(2, list.getCount());

		shadowOf(list).populateItems();
		// The order of the rows is not assumed; the added plate's row is looked up first.
		int row = list.getAdapter().getItem(0).equals(ADDED) ? 0 : 1;
		shadowOf(list).performItemClick(row);
		View delete = list.getChildAt(row).findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		shadowOf(list).performItemClick(1 - row); // the other row's buttons open too; the first row's delete is still its own
		delete.performClick();
		// The delete request is asynchronous, so the test waits until the list has shrunk.
		waitFor("the deleted car", () -> list.getCount() == 1);
		assertEquals("车辆删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(HELD), server.user(MOBILE).plates);
		// Deleting the other plate leaves the current plate unchanged.
		assertEquals(HELD, SettingsUtils.getPlate(app));
	}

	/** A plate on the device's list is refused there; one only the server holds, by the server. */
	@Test
	public void plateHeldTwiceIsRefused() throws Exception {
		holding();
		CarAddActivity add = add(HELD);
		assertEquals("该车牌号码已经在您的车辆列表中了。", ShadowToast.getTextOfLatestToast());
		// A plate already in the device's list is refused at once, and the add screen closes.
		assertTrue(add.isFinishing());

		// Only the server knows this plate, so the device lets it through and the server refuses
		// it.
		server.user(MOBILE).plates.add(ADDED);
		add(ADDED);
		waitForToast("该车牌已添加");
		assertEquals(Arrays.asList(HELD, ADDED), server.user(MOBILE).plates);
		assertEquals(HELD, SettingsUtils.getPlate(app));
	}
}
