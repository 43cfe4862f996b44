/*
 * Tests ordering through OrderSetActivity and LocationSetAccurateActivity, with ChatService logged
 * in to the test server. chatLoggedIn prepares a user with a plate and balance and waits for the
 * chat login. order builds the order screen with an optional place, presses confirm and, if
 * something started, builds the wait screen from that intent and advances the looper 300 ms. The
 * fields chat, set and next keep the last service, order screen and started intent for stopChat
 * and the assertions. The washer side is driven through server.washers(), and server orders,
 * balances and toasts are checked.
 */
package com.ixrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixrarel.Chat.XmppManage;
import com.ixrarel.activity.ChatActivity;
import com.ixrarel.activity.LocationSetAccurateActivity;
import com.ixrarel.activity.OrderSetActivity;
import com.ixrarel.adapter.Order;
import com.ixrarel.adapter.Record;
import com.ixrarel.service.ChatService;
import com.ixrarel.util.SettingsUtils;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Ordering a wash now or by appointment, over the chat connection, against the server replacement. */
public class OrderTest extends ServerCase {
	static final String PLATE = "浙A12345";
	/**
	 * Address, longitude and latitude joined by hyphens; the address itself contains "258-1", so
	 * only the last two hyphen fields are coordinates, which the stored address without the suffix
	 * confirms.
	 */
	static final String PLACE = "浙江省杭州市上城区延安路258-1号-120.168-30.256";
	private ServiceController<ChatService> chat;
	private Activity set;
	private Intent next;

	/** Ends ChatService and waits for its listener (the connection's reader thread) to end. */
	@After
	public void stopChat() throws Exception {
		// Tests that never call chatLoggedIn leave chat null and have nothing to stop.
		if (chat == null)
			return;
		chat.destroy();
		// The condition holds once no live thread's name starts with "smack reader", so one test's
		// connection does not run on into the next.
		waitFor("the chat thread to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getName().startsWith("smack reader")));
	}

	/** Logged in with a car and a balance, ChatService logged in to the chat server. */
	private void chatLoggedIn(double balance) throws Exception {
		// The plate goes both to the server's user and to the local settings, so confirm finds a
		// car and the server accepts it.
		loggedIn().plates.add(PLATE);
		server.user(MOBILE).balance = balance;
		SettingsUtils.setPlate(app, PLATE);
		chat = Robolectric.buildService(ChatService.class).create();
		waitFor("the chat login", () -> new XmppManage().isAuthenticated());
	}

	/** The order screen's confirm, and the wait screen it starts (which sends the order). */
	private ActivityController<LocationSetAccurateActivity> order(boolean preview, String data) {
		Intent in = new Intent(app, OrderSetActivity.class).putExtra("IsPreview", preview);
		// Without "data" the order screen has no place, which confirm refuses.
		if (data != null)
			in.putExtra("data", data);
		set = Robolectric.buildActivity(OrderSetActivity.class, in).setup().get();
		set.findViewById(R.id.water_confirm).performClick();
		next = shadowOf(set).getNextStartedActivity();
		// A refused confirm starts nothing, and null tells the caller no wait screen was built.
		if (next == null)
			return null;
		assertEquals(LocationSetAccurateActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<LocationSetAccurateActivity> wait = Robolectric.buildActivity(LocationSetAccurateActivity.class, next).setup();
		// Advancing 300 ms lets the wait screen's posted and delayed work run, including the send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return wait;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Sent now: the server holds it, the wait screen shows; taken: the washer shows, confirm opens the chat. */
	@Test
	public void orderNowIsTakenAndConfirmOpensChat() throws Exception {
		chatLoggedIn(100);
		// A nickname holding a double quote is used, and the order must still reach the server.
		SettingsUtils.setNickName(app, "小\"王");
		final LocationSetAccurateActivity wait = order(false, PLACE).get();
		waitFor("the wait screen", () -> shown(wait, R.id.wait_layout));
		assertEquals(app.getString(R.string.ordersend), ((TextView) wait.findViewById(R.id.tv_wait)).getText().toString());
		Map<String, Object> o = server.orders().get(0);
		assertEquals(PLATE, o.get("pnumber"));
		assertEquals("浙江省杭州市上城区延安路258-1号", o.get("address"));
		// service_type 1 is what an order for now carries; 100 less the fee of 30 checked below
		// leaves 70.
		assertEquals(1, o.get("service_type"));
		assertEquals(70.0, server.user(MOBILE).balance, 0);
		waitFor("the balance kept", () -> SettingsUtils.getCash(app).startsWith("70"));

		String id = (String) o.get("service_id");
		// Washer 1 taking the order must swap the wait layout for the confirm layout.
		server.washers().take(id, "1");
		waitFor("the washer", () -> shown(wait, R.id.confirm_layout));
		assertTrue(!shown(wait, R.id.wait_layout));
		wait.findViewById(R.id.btn_service_confirm).performClick();
		Intent chatIntent = shadowOf(wait).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
		Record r = (Record) chatIntent.getSerializableExtra("data");
		assertEquals(id, r.getService_id());
		assertEquals("张师傅", r.getServer_name());
		assertEquals("13900000001", r.getServer_mobile());
		assertEquals(PLATE, r.getPnumber());
		assertEquals(30.0, r.getFee(), 0);
		// The wait screen ends with RESULT_OK; handing that result to the order screen makes it
		// finish.
		assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
		shadowOf(set).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(set.isFinishing());
		Activity chatScreen = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
		assertEquals("张师傅", ((TextView) chatScreen.findViewById(R.id.txt_seller)).getText().toString());
		assertEquals("SERVICE_TAKEN", server.orders().get(0).get("service_status"));
	}

	/** Withdraw while waiting: the server drops the order and refunds it. */
	@Test
	public void withdrawCancelsAndRefunds() throws Exception {
		chatLoggedIn(100);
		final LocationSetAccurateActivity wait = order(false, PLACE).get();
		waitFor("the wait screen", () -> shown(wait, R.id.wait_layout));
		// Withdrawing must finish the wait screen with RESULT_CANCELED, drop the server order and
		// restore the 100 balance.
		wait.findViewById(R.id.btn_withdraw).performClick();
		waitFor("the cancel", () -> wait.isFinishing());
		assertEquals("订单取消成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(server.orders().isEmpty());
		assertEquals(100.0, server.user(MOBILE).balance, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wait).getResultCode());
	}

	/** A short balance gets the server's failure; a plate with an open order is refused. */
	@Test
	public void shortBalanceAndBusyPlateAreRefused() throws Exception {
		// 20 is below the 30 fee, so the server refuses, the wait screen finishes and the balance
		// stays 20.
		chatLoggedIn(20);
		ActivityController<LocationSetAccurateActivity> poor = order(false, PLACE);
		waitFor("the failure", () -> poor.get().isFinishing());
		assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
		assertTrue(server.orders().isEmpty());
		assertEquals(20.0, server.user(MOBILE).balance, 0);

		server.user(MOBILE).balance = 100;
		poor.destroy();
		ActivityController<LocationSetAccurateActivity> first = order(false, PLACE);
		waitFor("the first order", () -> shown(first.get(), R.id.wait_layout));
		// Destroying the wait screen does not cancel, so the plate keeps an open order; the second
		// order is refused and 70 shows only the first was charged.
		first.destroy(); // back: the order stays open
		final LocationSetAccurateActivity again = order(false, PLACE).get();
		waitFor("the refusal", () -> again.isFinishing());
		assertEquals("订单发送失败，您的车辆正在服务中！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.orders().size());
		assertEquals(70.0, server.user(MOBILE).balance, 0);
	}

	/** Confirm refuses a missing place, car or appointment time (then picked); the history keeps places newest first, once. */
	@Test
	public void confirmRefusalsAppointmentAndAddressHistory() throws Exception {
		// No chatLoggedIn here: each refusal happens in OrderSetActivity before anything is sent,
		// and the history stays empty since refused confirms do not save the place.
		loggedIn();
		assertNull(order(false, null));
		assertEquals(app.getString(R.string.please_choose_location), ShadowToast.getTextOfLatestToast());
		assertNull(order(false, PLACE));
		assertEquals(app.getString(R.string.car_not_null), ShadowToast.getTextOfLatestToast());
		// Two comma-separated plates; the first one becomes the order's car number.
		SettingsUtils.setPlate(app, PLATE + ",浙B00001");
		assertNull(order(true, PLACE));
		assertEquals(app.getString(R.string.book_time_hint), ShadowToast.getTextOfLatestToast());
		assertEquals("", SettingsUtils.getHistoryAdress(app));

		set.findViewById(R.id.order_set_time).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 0 is January, which yields "2030-01-15 09:30:00".
		date.updateDate(2030, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		set.findViewById(R.id.water_confirm).performClick();
		// An appointment goes out with type "preview" in the Order extra.
		Order appointment = (Order) shadowOf(set).getNextStartedActivity().getSerializableExtra("order");
		assertEquals("preview", appointment.getType());
		assertEquals("2030-01-15 09:30:00", appointment.getTime());
		assertEquals(PLATE, appointment.getCar_number());
		assertEquals(PLACE, SettingsUtils.getHistoryAdress(app));

		String other = "浙江省杭州市下城区武林广场1号-120.1664-30.2738";
		// Each confirmed place goes to the front of the history; confirming PLACE again moves it
		// to the front with no second copy.
		order(false, other);
		assertEquals(other + "," + PLACE, SettingsUtils.getHistoryAdress(app));
		order(false, PLACE);
		assertEquals(PLACE + "," + other, SettingsUtils.getHistoryAdress(app));
	}
}
