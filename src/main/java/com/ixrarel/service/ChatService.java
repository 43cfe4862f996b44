/*
 * Runs a background service that connects to an XMPP server on a worker thread once the saved
 * login flag is true, then turns incoming message packets into stored chat rows, app broadcasts
 * and short notifications. The worker waits for the login flag, retries connecting and then
 * logging in once a second until authenticated, and only then registers the packet listener. Chat
 * packets are decoded by category, inserted into a content provider and broadcast as a Msg; order
 * packets are parsed from JSON, may update stored balances, are broadcast, and can post a
 * notification. onDestroy removes the listener, logs out and releases the player.
 */
package com.ixrarel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.ixrarel.Chat.Msg;
import com.ixrarel.Chat.XmppManage;
import com.ixrarel.R;
import com.ixrarel.adapter.Order;
import com.ixrarel.adapter.Record;
import com.ixrarel.util.BitmapHelper;
import com.ixrarel.util.CodeChange;
import com.ixrarel.util.LogHelper;
import com.ixrarel.util.SettingsUtils;
import com.ixrarel.util.VoiceHelper;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;

public class ChatService extends Service {

	private static final String TAG = LogHelper.makeLogTag(ChatService.class);
	private XmppManage xmppManage = null;
	private Record record;
	/**
	 * Used only to measure the length of received voice clips; reset before each use and released
	 * in onDestroy.
	 */
	final MediaPlayer player = new MediaPlayer();
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			ShowNotification(0);
		}
	};
	private boolean isSubThreadStart = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// A separate thread is needed because startXmpp blocks in sleep loops and network calls,
		// which must not run on the main thread.
		if (xmppManage == null) {
			xmppManage = new XmppManage();
			new Thread(new Runnable() {

				public void run() {
					startXmpp();
				}
			}).start();
		}
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	private void startXmpp() {
		// The worker waits here, checking once a second, until other code stores a true login
		// flag; it never gives up.
		while (!SettingsUtils.getLogin(getApplicationContext())) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		XmppManage.openConnection();// 开启连接
		// Connection attempts repeat until isConnected reports true; the one-second pause happens
		// only after a failed attempt.
		while (!XmppManage.isConnected()) {
			try {
				XmppManage.getConnection().connect();// 连接服务器
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		// A do-while, so at least one login is tried even if already authenticated; on failure it
		// waits a second and reads the stored credentials again.
		do {
			String USERID = SettingsUtils.getPhoneNumber(getApplicationContext());
			String PWD = SettingsUtils.getPhoneNumber(getApplicationContext()); // 密码为注册用户名.
			try {
				XmppManage.getConnection().login(USERID, PWD);// 登陆服务器
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} while (!xmppManage.isAuthenticated());

		// 注册一个 packet 监听器去监听消息包，然后将之传入 myListener, myListener 类里去处理消息包
		// 过滤器：只接收消息类型的包
		PacketFilter MSGPF = new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class);
		// With a single filter added, the OrFilter accepts the same packets as MSGPF alone;
		// further type filters can be added to it.
		OrFilter allPF = new OrFilter();
		allPF.addFilter(MSGPF);
		// Registered only after authentication succeeds, so no packets are handled before that
		// point.
		XmppManage.getConnection().addPacketListener(myListener, allPF);
	}

	PacketListener myListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			// Packets are dropped without processing if the login flag has since become false.
			if (SettingsUtils.getLogin(getApplicationContext())) {
				try {
					org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
					org.jivesoftware.smack.packet.Message.Action action = message.getAction();
					Intent intent = new Intent();

					if (action == org.jivesoftware.smack.packet.Message.Action.chat) { //聊天消息
						try {
							ContentResolver cr = getContentResolver();
							Uri uri = Uri.parse("content://com.ixrarel.ContentProvider.chatprovider/chat");
							ContentValues values = new ContentValues();
							values.put("service_id", message.getOrder_id());
							// Keeps only the part of the sender JID before '@', e.g.
							// "alice@host/res" becomes "alice".
							values.put("user_mobile", message.getFrom_jid().split("@")[0]);
							values.put("fromin", "in");
							values.put("message_type", message.getCategory().toString());
							// The same timestamp goes into both the stored row and the broadcast
							// Msg.
							Long time = System.currentTimeMillis();
							values.put("date", time);
							// Starts as a text Msg with empty content; the category branches
							// overwrite it. A category other than text, image or voice leaves it
							// that way, and no content value is stored.
							Msg msg = new Msg(message.getOrder_id(), message.getFrom_jid(), "", String.valueOf(time), "IN",
									"text", "");
							if (message.getCategory() == org.jivesoftware.smack.packet.Message.Category.text) { //格式为文本
								values.put("content", CodeChange.unicodeToString(message.getBody()));
								msg.setMsg(CodeChange.unicodeToString(message.getBody()));
								msg.setType("text");
							} else if (message.getCategory() == org.jivesoftware.smack.packet.Message.Category.image) { //格式为图片
								// The body is handed to BitmapHelper, and the file name it returns
								// is stored instead of the raw body.
								String filename = BitmapHelper.stringtoBitmap(getApplicationContext(), message.getBody());
								values.put("content", filename);
								msg.setMsg(filename);
								msg.setType("image");
							} else if (message.getCategory() == org.jivesoftware.smack.packet.Message.Category.voice) { //格式为语音
								// Length in whole seconds, with a minimum of 1: 2500 ms gives 2,
								// 400 ms gives 0, which becomes 1. If preparing the file fails, it
								// stays at 1.
								int voice_len = 1;
								String filename = VoiceHelper.stringToVoice(getApplicationContext(), message.getBody());
								values.put("content", filename);
								try {
									player.reset();
									player.setDataSource(filename);
									player.prepare();
									voice_len = player.getDuration() / 1000;
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (voice_len < 1) {
									voice_len = 1;
								}
								values.put("voice_len", voice_len);
								msg.setMsg(filename);
								msg.setType("voice");
								// The Msg time field carries the clip length in seconds for voice
								// messages, not the timestamp.
								msg.setTime(String.valueOf(voice_len));
							}
							// The row is inserted before the broadcast, so receivers that query
							// the provider can see it.
							cr.insert(uri, values);
							intent.setAction("com.ixrarel.chat");
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("data", msg);
							intent.putExtras(mBundle);
							intent.putExtra("action", "chat");
							sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (action == org.jivesoftware.smack.packet.Message.Action.order) { //订单消息
						try {
							Gson gson = new Gson();
							Order order = gson.fromJson(message.getBody(), Order.class);
							// Stored balances change only for "sent" and "cancel" orders, and only
							// for fields that are present. A null action throws here and is caught
							// below, so nothing is broadcast.
							if (order.getAction().equals("sent") || order.getAction().equals("cancel")) {
								if (order.getActual_balance() != null) {
									SettingsUtils.setCash(getApplicationContext(), order.getActual_balance());
								}
								if (order.getVirtual_balance() != null) {
									SettingsUtils.setYunBi(getApplicationContext(), order.getVirtual_balance());
								}
							}
							intent.setAction("com.ixrarel.order");
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("data", order);
							intent.putExtras(mBundle);
							intent.putExtra("action", "order");
							sendBroadcast(intent);
							// Notifications are posted after the broadcast: "taken" gives type 1,
							// "cancel" gives type 2, and any other action posts none.
							if (order.getAction().equals("taken")) {
								ShowNotification(1);
							} else if (order.getAction().equals("cancel")) {
								ShowNotification(2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Type 1 and type 2 pick specific texts; any other value keeps the default text. Every
	 * notification uses id 0, so a new one replaces the previous. It is cancelled after a
	 * one-second sleep on the calling thread, which delays the listener for that second.
	 */
	private void ShowNotification(int type) {// 手机通知栏提示
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String hintStr = "云泊中国";
		if (type == 1) {
			hintStr = "您的订单已经被抢！";
		} else if (type == 2) {
			hintStr = "您的订单取消成功！";
		}
		Notification n = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_launcher).setTicker(getString(R.string.app_name) + "提示:" + hintStr)
				.setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.app_name) + "提示").setContentText(hintStr).build();
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_VIBRATE;// 默认振动
		nm.notify(0, n);// 通知一下才会生效
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		nm.cancel(0);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service runs only as a started service.
		return null;
	}

	@Override
	public void onDestroy() {
		// The listener is removed before logout so that no packets are handled while the
		// connection is being torn down.
		XmppManage.getConnection().removePacketListener(myListener);
		XmppManage.logout();
		player.release();
		super.onDestroy();
	}
}
