/*
 * Runs ChatService and ChatActivity against the test server from ServerCase. The helpers start the
 * service with a user from loggedIn, send an order over the chat connection and have washer 1 take
 * it. They then open the chat screen with that order as a Record, or with a fixed taken order when
 * no service is wanted. Assertions read the screen (last list row, map overlays, dialogs, started
 * intents) and the rows of the chat content provider. The fields screen, service and orderId are
 * filled by the helpers and read later: assertStored needs openChat or taken to have set orderId,
 * and closeChat tears down whichever controllers exist.
 */
package com.ixrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.google.gson.Gson;
import com.ixrarel.Chat.ChatCommand;
import com.ixrarel.Chat.MsgUtil;
import com.ixrarel.Chat.XmppManage;
import com.ixrarel.activity.ChatActivity;
import com.ixrarel.activity.CommentActivity;
import com.ixrarel.adapter.Record;
import com.ixrarel.event.ActivityCode;
import com.ixrarel.service.ChatService;
import com.ixrarel.util.SettingsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Stanza;
import stubs.server.User;

/** ChatService and the chat screen against the chat server replacement. */
public class ChatTest extends ServerCase {
	/**
	 * Chat message table of the content provider; assertStored and the voice check query it by
	 * service_id, fromin, message_type and content.
	 */
	private static final Uri CHAT = Uri.parse("content://com.ixrarel.ContentProvider.chatprovider/chat");
	/**
	 * Null unless startService ran, so closeChat skips it for tests that use taken().
	 */
	private ServiceController<ChatService> service;
	private ActivityController<ChatActivity> screen;
	/**
	 * The order whose rows assertStored looks for: the server's first order in openChat, or "7"
	 * from taken().
	 */
	private String orderId;

	/** Stops the chat screen's timer and logs the service out, so that nothing of this test runs on into the next. */
	@After
	public void closeChat() {
		if (screen != null)
			screen.pause().stop().destroy();
		if (service != null)
			service.destroy();
	}

	private ChatActivity open(Record record) {
		// The Record travels as the "data" extra; setup() drives create, start and resume, so
		// views can be looked up as soon as this returns.
		screen = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("data", record));
		return screen.setup().get();
	}

	/** ChatService started as MainActivity starts it, the user logging in afterwards; waits for its chat login. */
	private User startService() throws Exception {
		// Only create is driven here, with no startCommand, and it runs before loggedIn so the
		// user appears after the service exists.
		service = Robolectric.buildService(ChatService.class).create();
		User user = loggedIn();
		// The balance tests count from 100: an order charge of 30 leaves the 80.0 or 70 the
		// assertions expect.
		user.balance = 100;
		waitFor("the chat login", () -> new XmppManage().isAuthenticated());
		return user;
	}

	/** Sends an order over the chat connection as LocationSetAccurateActivity does. */
	private void send(String body) {
		// Uses the shared connection directly, so callers must have waited for the chat login in
		// startService first.
		XmppManage.getConnection().sendPacket(MsgUtil.sendOrder(app, body));
	}

	/** The order of the logged-in user, taken by washer 1, open in ChatActivity as the records list opens it. */
	private ChatActivity openChat() throws Exception {
		startService();
		send(ChatCommand.sendOrder(app, "now", "", "place", "120.16", "30.26", "A12345"));
		// Exactly one order is expected, so index 0 is this test's order and its service_id
		// becomes orderId.
		waitFor("the order", () -> server.orders().size() == 1);
		orderId = (String) server.orders().get(0).get("service_id");
		// Washer 1 is the account whose inbox the tests read later.
		server.washers().take(orderId, "1");
		Gson gson = new Gson();
		// Round-tripping the server's order map through JSON yields the Record with fields filled
		// from the map's matching keys.
		Record record = gson.fromJson(gson.toJson(server.orders().get(0)), Record.class);
		return open(record);
	}

	/**
	 * Builds the adapter's view for the last position and reads its content text; an empty adapter
	 * gives "" so wait conditions can be checked before any row exists.
	 */
	private static String lastRow(ChatActivity chat) {
		ListView list = chat.findViewById(R.id.chat_listview);
		int n = list.getAdapter().getCount();
		return n == 0 ? "" : ((TextView) list.getAdapter().getView(n - 1, null, list)
				.findViewById(R.id.tv_chatcontent)).getText().toString();
	}

	/**
	 * Requires exactly one matching row, so both a missing write and a duplicate write fail; the
	 * message names the direction and type.
	 */
	private void assertStored(String fromin, String type, String content) {
		try (Cursor c = app.getContentResolver().query(CHAT, null, "service_id=? and fromin=? and message_type=? and content=?",
				new String[] { orderId, fromin, type, content }, null)) {
			assertEquals(fromin + " " + type + " rows", 1, c.getCount());
		}
	}

	/**
	 * Traces the money: the 30 charge takes all 10 of virtual_balance and 20 of the 100 balance,
	 * giving 80.0 and 0.0; the cancel restores 100.0 and 10.0.
	 */
	@Test
	public void serviceLogsInAndKeepsTheBalancesOfOrderMessages() throws Exception {
		// virtual_balance is set on the server's user after login but before the order, so the
		// charge can draw on it.
		startService().virtual_balance = 10;
		send(ChatCommand.sendOrder(app, "now", "", "place", "120.16", "30.26", "A12345"));
		waitFor("the balances of sent", () -> SettingsUtils.getCash(app).equals("80.0")
				&& SettingsUtils.getYunBi(app).equals("0.0"));
		// The cancel goes over the same connection, keyed by the order's service_id; afterwards
		// the server holds no orders.
		send(ChatCommand.confirmOrder((String) server.orders().get(0).get("service_id"), "cancel"));
		waitFor("the balances of cancel", () -> SettingsUtils.getCash(app).equals("100.0")
				&& SettingsUtils.getYunBi(app).equals("10.0"));
		assertTrue(server.orders().isEmpty());
	}

	/**
	 * Walks one order through the chat: incoming text, outgoing text, the washer's marker on the
	 * map, then finish, pay and the comment screen.
	 */
	@Test
	public void chatWithTheWasher() throws Exception {
		ChatActivity chat = openChat();
		// The washer's text must show as the last row and be stored once as an incoming text for
		// this order.
		server.washers().say(orderId, "车停在B2");
		waitFor("the washer's text in the chat", () -> lastRow(chat).equals("车停在B2"));
		assertStored("in", "text", "车停在B2");

		chat.findViewById(R.id.btn_text).performClick();
		((EditText) chat.findViewById(R.id.txt_send)).setText("好的");
		chat.findViewById(R.id.btn_send).performClick();
		waitFor("the text in the washer's inbox", () -> server.washers().inbox("1").size() == 1);
		Stanza sent = server.washers().inbox("1").get(0);
		assertEquals("好的", sent.body);
		assertEquals(orderId, sent.order_id);
		assertEquals(MOBILE + "@127.0.0.1", sent.from_jid);
		assertEquals("好的", lastRow(chat));
		assertStored("out", "text", "好的");

		// The washer's marker arrives later; the check casts every overlay to MarkerOptions and
		// compares exactly with 30.261 and 120.168.
		BaiduMap map = ((MapView) chat.findViewById(R.id.bmapView)).getMap();
		waitFor("the washer's spot on the map", () -> {
			for (OverlayOptions o : map.getOverlays())
				if (((MarkerOptions) o).getPosition().latitude == 30.261 && ((MarkerOptions) o).getPosition().longitude == 120.168)
					return true;
			return false;
		});

		// Finishing the order raises a dialog; its positive button leads to CommentActivity with
		// the finished Record and ends the chat screen.
		server.washers().finish(orderId);
		waitFor("the pay question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted before the next started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		Record paid = (Record) next.getSerializableExtra("data");
		assertEquals(orderId, paid.getService_id());
		assertEquals("SERVICE_FINISHED", paid.getService_status());
		assertTrue(chat.isFinishing());
	}

	/**
	 * A 40x30 red JPEG in the cache dir is the picked image; JPEG keeps the size, so width and
	 * height identify it after Base64 decoding on the washer's side.
	 */
	@Test
	public void imageFromTheGalleryIsSentAndStored() throws Exception {
		ChatActivity chat = openChat();
		File picked = new File(app.getCacheDir(), "car.jpg");
		Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		chat.findViewById(R.id.btn_photo).performClick();
		// The positive button of the photo dialog is the gallery choice, shown by the
		// ACTION_GET_CONTENT intent; the camera test uses the negative one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The result carries a file URI, so the stored content of the image row is that file's
		// path.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		waitFor("the image in the washer's inbox", () -> server.washers().inbox("1").size() == 1);
		Stanza sent = server.washers().inbox("1").get(0);
		assertEquals("image", sent.category);
		byte[] jpeg = Base64.decode(sent.body, Base64.DEFAULT);
		Bitmap got = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(40, got.getWidth());
		assertEquals(30, got.getHeight());
		assertStored("out", "image", picked.getPath());
	}

	/** Order 7, taken by washer 1, as the records list hands it to the chat screen. */
	private Record taken() {
		// No server order and no ChatService are made here, so tests using this run with no chat
		// connection.
		orderId = "7";
		// Gson parses leniently by default, which accepts the unquoted names and single-quoted
		// values.
		return new Gson().fromJson("{service_id:'7',server_id:'1',server_mobile:'13900000001',"
				+ "service_status:'SERVICE_TAKEN'}", Record.class);
	}

	/** With no chat connection a text is still kept, and a voice message's failed send does not end the sending thread. */
	@Test
	public void sendingWithoutAConnection() throws Exception {
		ChatActivity chat = open(taken());
		chat.findViewById(R.id.btn_text).performClick();
		((EditText) chat.findViewById(R.id.txt_send)).setText("到了吗");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("到了吗", lastRow(chat));
		assertStored("out", "text", "到了吗");

		chat.findViewById(R.id.btn_voice).performClick();
		// The activity's executor is read by reflection; a task that returns its own thread
		// captures the executor's worker so it can be watched after the voice send.
		ExecutorService sending = ReflectionHelpers.getField(chat, "singleThreadExecutor");
		Thread sender = sending.submit(Thread::currentThread).get();
		View sound = chat.findViewById(R.id.btn_sound);
		// Down and up 1.1 s apart make one recording; the voice row must be stored even though
		// there is no connection to send it on.
		sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Thread.sleep(1100);
		sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		try (Cursor c = app.getContentResolver().query(CHAT, null, "message_type='voice'", null, null)) {
			assertEquals("the voice row", 1, c.getCount());
		}
		// join waits at most 500 ms and returns either way; isAlive then shows whether the failed
		// send ended the worker.
		sender.join(500);
		assertTrue("the sending thread ended on the failed send", sender.isAlive());
	}

	/** A camera picture is kept when the screen was made anew while the camera was open. */
	@Test
	public void cameraPictureAfterTheScreenIsMadeAnew() throws Exception {
		// Registers ProfileTest's MediaScanner under the MediaStore authority so MediaStore calls
		// from this screen reach a provider.
		Robolectric.setupContentProvider(ProfileTest.MediaScanner.class, MediaStore.AUTHORITY);
		ChatActivity chat = open(taken());
		chat.findViewById(R.id.btn_photo).performClick();
		// The negative button is the camera choice; EXTRA_OUTPUT in its intent is the URI the
		// picture goes to.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Uri shot = shadowOf(chat).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// recreate makes a new activity instance and the result goes to it, so the output path has
		// to survive the recreation for the row to be stored.
		chat = screen.recreate().get();
		// Data is null because the camera writes to the EXTRA_OUTPUT URI rather than returning an
		// intent.
		shadowOf(chat).callOnActivityResult(ActivityCode.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
		assertStored("out", "image", shot.getPath());
	}

	@Test
	public void aLostConnectionReachesTheChatScreensHandling() throws Exception {
		ChatActivity chat = open(taken());
		BaiduMap map = ((MapView) chat.findViewById(R.id.bmapView)).getMap();
		// the screen's timer has asked for the washer's spot: nothing more comes from other threads
		waitFor("the washer's spot on the map", () -> !map.getOverlays().isEmpty());
		// isConnected is private and is read by reflection before and after the broadcast.
		Field connected = ChatActivity.class.getDeclaredField("isConnected");
		connected.setAccessible(true);
		assertTrue(connected.getBoolean(chat));

		// Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the device appear
		// offline to the receiver.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).runOneTask(); // the broadcast only, not the handler's netError message
		assertEquals("网络连接异常!", ShadowToast.getTextOfLatestToast());
		assertFalse(connected.getBoolean(chat));
		// Idling then runs the queued netError message, after which the flag is true again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connected.getBoolean(chat));
	}
}
