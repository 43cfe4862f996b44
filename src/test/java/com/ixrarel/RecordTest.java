/*
 * Tests the records list, its paging, and paying and commenting a finished order, against the
 * local server from ServerCase. placeOrders sends orders over the chat connection, then has washer
 * 1 take and finish them on the server, so the list has a known history. post sends a request
 * through HttpClientUtils as the app does and waits on a main-looper handler for the answer. The
 * list shows ten records a page, newest first; scrollToEnd stands in for a drag to the last row by
 * calling the list's own scroll listener. payScreen opens CommentActivity on a server order, pays
 * it and checks that exactly one payment took place.
 */
package com.ixrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixrarel.Chat.ChatCommand;
import com.ixrarel.Chat.MsgUtil;
import com.ixrarel.Chat.XmppManage;
import com.ixrarel.activity.ChatActivity;
import com.ixrarel.activity.CommentActivity;
import com.ixrarel.activity.RecordActivity;
import com.ixrarel.adapter.Record;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.httpcommunication.HttpClientUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The records, paged, and paying and commenting a finished order. */
public class RecordTest extends ServerCase {

	/** n orders sent over the chat connection, each taken and finished by washer 1 but the last if lastOpen. */
	private void placeOrders(int n, boolean lastOpen) throws Exception {
		// 30 for each order, for example 330 for eleven, so paying any of them cannot run short.
		server.user(MOBILE).balance = 30 * n;
		XMPPConnection c = XmppManage.getConnection();
		// The chat login uses MOBILE as both name and password.
		c.connect();
		c.login(MOBILE, MOBILE);
		for (int i = 0; i < n; i++) {
			// Counting from 1, so order count here is the order id that take and finish are given.
			final int count = i + 1;
			c.sendPacket(MsgUtil.sendOrder(app, ChatCommand.sendOrder(app, "now", "", "place " + count,
					"120.16", "30.25", "浙A1000" + count)));
			// Take is called only once the server holds this order.
			waitFor("order " + count, () -> server.orders().size() == count);
			server.washers().take(String.valueOf(count), "1");
			// With n 11 and lastOpen true, orders 1 to 10 are finished and order 11 stays taken.
			if (count < n || !lastOpen)
				server.washers().finish(String.valueOf(count));
		}
	}

	/** Posts through HttpClientUtils as the app does; returns the server's answer. */
	private static String post(String data) throws Exception {
		// A one-slot array, so the anonymous handler can store the answer in it.
		final String[] answer = new String[1];
		// The handler runs on the main looper, so waitFor's idling delivers its message.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Only a success message is kept; any other answer leaves the slot null, and
				// waitFor then fails after ten seconds.
				if (msg.what == HttpClientUtils.DO_SUCCEED)
					answer[0] = (String) msg.obj;
			}
		};
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("data", data));
		new HttpClientUtils(handler).post(GetCommand.RequestUrl, form);
		waitFor("the answer", () -> answer[0] != null);
		return answer[0];
	}

	/**
	 * Checks the class of the next started screen and returns its "data" extra; it throws
	 * NullPointerException if no screen was started.
	 */
	private static Record opened(Activity a, Class<?> screen) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return (Record) next.getSerializableExtra("data");
	}

	/** Ten records a page, newest first; a paid one opens the comment screen, an open one the chat. */
	@Test
	public void recordsPageAndOpenTheRightScreen() throws Exception {
		String userId = loggedIn().user_id;
		placeOrders(11, true);
		// Pays order 1; the server's answer must contain code 1.
		assertTrue(post(GetCommand.new_pay(userId, "1", 30.0)).contains("\"code\":1"));

		Activity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
		final ListView list = (ListView) records.findViewById(R.id.listRecord);
		// Eleven orders, of which the first page holds ten.
		waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("张师傅", ((TextView) row.findViewById(R.id.record_seller)).getText().toString());
		// Row 0 is order 11, the newest and still taken, so clicking it opens the chat.
		assertEquals(app.getString(R.string.already_taken), ((TextView) row.findViewById(R.id.record_status)).getText().toString());
		list.performItemClick(null, 0, 0);
		Record open = opened(records, ChatActivity.class);
		assertEquals("11", open.getService_id());
		assertEquals("SERVICE_TAKEN", open.getService_status());

		scrollToEnd(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 11);
		// Newest first, the first page holds orders 11 to 2, so index 9 is order 2 and the loaded
		// row at index 10 is order 1.
		assertEquals("2", ((Record) list.getAdapter().getItem(9)).getService_id());
		list.performItemClick(null, 10, 10);
		// Order 1 was paid, so its row opens the comment screen.
		Record paid = opened(records, CommentActivity.class);
		assertEquals("1", paid.getService_id());
		assertEquals("SETTLE_FINISHED", paid.getSettle_status());
	}

	/** The user drags the list to its last row and lets go. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last row stands in for the drag.
		list.setSelection(list.getAdapter().getCount() - 1);
		// Idling lays out the list at its new place before the listener is called.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the listener that the activity set on the list, through its private field.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// An idle state is what the list reports when a scroll ends.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Back from a record after paging, the list starts again at the newest page, and pages from there. */
	@Test
	public void listStartsAgainOnReturnAfterPaging() throws Exception {
		loggedIn();
		// Every order is finished here, so all eleven records are closed.
		placeOrders(11, false);
		ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class).setup();
		final ListView list = (ListView) c.get().findViewById(R.id.listRecord);
		waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		scrollToEnd(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 11);

		// Pause then resume is the return from a record.
		c.pause().resume();
		waitFor("the first page again", () -> list.getAdapter().getCount() == 10);
		// After the return, index 0 is order 11 again, the newest.
		assertEquals("11", ((Record) list.getAdapter().getItem(0)).getService_id());
		scrollToEnd(list);
		waitFor("the second page again", () -> list.getAdapter().getCount() == 11);
	}

	/** A finger's tap: down and up on the view, then the click that it posts. */
	private static void tap(View v) {
		// Down and up at the same point, with no time between them, make a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// The view posts its click, and idling runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CommentActivity payScreen(int order) throws Exception {
		// The server's order map is passed through Gson into a Record, the type the screen reads
		// from its "data" extra.
		Record r = new Gson().fromJson(new Gson().toJson(server.orders().get(order)), Record.class);
		Intent in = new Intent(app, CommentActivity.class).putExtra("data", r);
		final CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, in).setup().get();
		// Toasts are counted from here, so earlier ones are not counted.
		int toasts = ShadowToast.shownToastCount();
		tap(screen.findViewById(R.id.btn_pay_remain));
		tap(screen.findViewById(R.id.btn_pay_remain)); // a second tap before the answer pays nothing more
		// The comment section shows once the payment is answered.
		waitFor("the payment", () -> screen.findViewById(R.id.comment_tree).getVisibility() == View.VISIBLE);
		// A wait and one more idle let any second answer arrive, so a doubled payment would show
		// as a second toast.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("SETTLE_FINISHED", server.orders().get(order).get("settle_status"));
		return screen;
	}

	/** A finished order is paid, then commented good; another is paid and commented bad after the confirm dialog. */
	@Test
	public void finishedOrderIsPaidAndCommented() throws Exception {
		loggedIn();
		placeOrders(2, false);
		// A good comment stores comment_type 1 on the server.
		payScreen(0).findViewById(R.id.btn_comment_good).performClick();
		waitFor("the good comment", () -> "1".equals(server.orders().get(0).get("comment_type")));

		payScreen(1).findViewById(R.id.btn_comment_bad).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A bad comment is not sent until the dialog is confirmed, so comment_type is still 0.
		assertEquals("0", server.orders().get(1).get("comment_type"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, comment_type is -1.
		waitFor("the bad comment", () -> "-1".equals(server.orders().get(1).get("comment_type")));
		waitFor("the thanks", () -> "评价成功，感谢您的评价！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** HttpClientUtils starts a sixth request after five (the map's position refresh). */
	@Test
	public void sixRequestsThroughHttpClientUtilsAllReachTheServer() throws Exception {
		loggedIn();
		for (int i = 1; i <= 6; i++) {
			// Each request carries its own longitude, 120.161 to 120.166, so the server's stored
			// value shows that this exact request arrived.
			String longitude = "120.16" + i;
			// post waits for each answer in turn, so a sixth request that never went out would
			// time out here.
			assertTrue(post(GetCommand.refreshPosition(MOBILE, "spot " + i, longitude, "30.25")).contains("\"code\":1"));
			assertEquals(longitude, server.user(MOBILE).longitude);
		}
	}
}
