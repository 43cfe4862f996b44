/*
 * Shows the chat screen for one service order. It loads the order's stored messages from a content
 * provider and lets the user send text, recorded voice clips and photos. It also switches between
 * the chat list and a map that shows both parties' positions. Each outgoing message is appended to
 * listMsg, stored through insert and sent as a Smack packet over XmppManage's connection; voice
 * and image packets go through a single-thread executor. Incoming chat and order broadcasts are
 * matched against the order before they update the list or the status label. A Timer started in
 * onStart polls the server's location and passes the result to handler on the main thread, which
 * redraws the map.
 */
package com.ixrarel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MapView;
import com.ixrarel.Chat.ChatAdapter;
import com.ixrarel.Chat.Msg;
import com.ixrarel.Chat.MsgUtil;
import com.ixrarel.Chat.SoundMeter;
import com.ixrarel.Chat.XmppManage;
import com.ixrarel.Manifest;
import com.ixrarel.R;
import com.ixrarel.adapter.Order;
import com.ixrarel.adapter.Record;
import com.ixrarel.event.ActivityCode;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.util.BitmapHelper;
import com.ixrarel.util.DialogHelper;
import com.ixrarel.util.FileUtils;
import com.ixrarel.util.StringHelper;
import com.ixrarel.util.VoiceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChatActivity extends WrapperActivity implements OnClickListener {

	private ImageView btn_voice;
	private ImageView imgBack;
	private Button btn_pay;
	private TextView comment_good_number;
	private TextView txt_seller;
	private TextView distance_tv;
	private Button btn_dial;
	private ImageView btn_text;
	private Button btn_sound;
	private ImageView btn_photo;
	private ImageView btn_send;
	private Button btn_position;
	private Button btn_message;
	private EditText txt_send;
	private RelativeLayout chatBelowTop;
	private ListView listview;
	/**
	 * Order passed in under the intent extra "data". It supplies every id, phone number,
	 * coordinate and status used on this screen, so onCreate needs that extra to be present.
	 */
	private Record record;
	/**
	 * Copied from the record in onCreate. The dial button uses it only when it passes the
	 * mobile-number check.
	 */
	private String phoneNumber = "";
	/**
	 * Empty until initControlValue runs. MessageReceiver compares each incoming message's order id
	 * against it.
	 */
	private String serviceId = "";
	private MessageReceiver messageReceiver;
	/**
	 * Same list instance that ChatAdapter displays, so every add or clear here must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private List<Msg> listMsg = new ArrayList<Msg>();
	private ChatAdapter adapter;
	private SoundMeter mSensor;
	private ImageView imgspeak;
	private ProgressBar pb;
	boolean mStartRecording = false;
	/**
	 * True while the bottom bar is in voice mode. recordListener ignores touches when it is false.
	 */
	private boolean voice = true;
	/**
	 * Recording state: 1 means idle and 2 means recording. ACTION_UP stops only a recording that
	 * ACTION_DOWN started.
	 */
	private int flag = 1;
	private Timer timer;
	/**
	 * Output target for the camera. It is saved in onSaveInstanceState and restored in onCreate,
	 * so onActivityResult can still read it if the activity was recreated while the camera was
	 * open.
	 */
	private Uri fileUri;
	private String voiceName;
	private String pUSERID;
	/**
	 * Wall-clock milliseconds at press and release, used to compute the clip length.
	 */
	private long startVoiceT, endVoiceT;

	private boolean isConnected = false;
	private boolean isDestroyed = false;

	/**
	 * A single worker thread, so voice and image packets are built and sent one at a time, in the
	 * order they were queued.
	 */
	ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Main-thread dispatcher for work posted from the adapter, the timer thread and
	 * dealWithNetErr.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initListView();
				break;
			// Posted by dealWithNetErr. It only re-marks the connection flag through xmppStart.
			case MessageType.netError:
				xmppStart();
				break;
			// msg.obj is the server's "message" string from getServerInfo. It is parsed as JSON
			// with latitude and longitude fields. The map is cleared, the user's marker is redrawn
			// from the record, and the server's marker is added and centred on. A parse failure is
			// logged after the clear and the user marker have already run.
			case MessageType.getServerInfoSuccess:
				mBaiduMap.clear();
				addLayU(record.getLatitude(), record.getLongitude());
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					addLayM(object.getDouble("latitude"),
							object.getDouble("longitude"));
					updateMap(object.getDouble("latitude"),
							object.getDouble("longitude"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MessageType.openVoiceFailed:
				Toast.makeText(getApplicationContext(), "录音文件已经被删除，无法播放！", Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};

	/**
	 * Push-to-talk handler for btn_sound. Pressing starts recording to a new file, and releasing
	 * stops it and sends the clip if it lasted at least a second.
	 */
	@SuppressLint("SdCardPath")
	OnTouchListener recordListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch is refused while the external storage directory is missing.
			if (!Environment.getExternalStorageDirectory().exists()) {
				Toast.makeText(ChatActivity.this, "No SDCard", Toast.LENGTH_LONG)
						.show();
				return false;
			}
			if (voice) {
				Log.d("vocie", "isvoice");
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& flag == 1) {
					if (!Environment.getExternalStorageDirectory().exists()) {
						Toast.makeText(ChatActivity.this, "No SDCard",
								Toast.LENGTH_LONG).show();
						return false;
					}
					File voiceFile = new File(FileUtils.VoiceDir);
					if (!voiceFile.exists()) {
						voiceFile.mkdirs();
					}
					startVoiceT = System.currentTimeMillis();
					// The file name comes from the press time, so a press at 123456 ms records to
					// VoiceDir/123456.aac.
					voiceName = FileUtils.VoiceDir + "/" + startVoiceT + ".aac";
					flag = 2;
					imgspeak.setVisibility(View.VISIBLE);
					start(voiceName);

				} else if (event.getAction() == MotionEvent.ACTION_UP
						&& flag == 2) {
					stop();
					imgspeak.setVisibility(View.GONE);
					endVoiceT = System.currentTimeMillis();
					flag = 1;
					// Integer division truncates, so a 1999 ms hold counts as 1 second. A 999 ms
					// hold gives 0, and the file is deleted without sending.
					int time = (int) ((endVoiceT - startVoiceT) / 1000);
					if (time < 1) {
						Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_LONG)
								.show();
						FileUtils.delete(voiceName);
					} else {
						final String msg = voiceName;
						// The displayed length carries a trailing quote mark, for example 3" for
						// three seconds. The stored row keeps only the number.
						listMsg.add(new Msg(pUSERID, msg, String
								.valueOf(System.currentTimeMillis()), "OUT",
								"voice", time + "\""));
						adapter.notifyDataSetChanged();
						listview.setSelection(listview.getCount() - 1);
						insert("voice", msg, String.valueOf(time));
						// The clip is already listed and stored before this check. The warning
						// does not stop it from being queued for sending.
						if (!XmppManage.isConnected()) {
							Toast.makeText(getApplicationContext(),
									"由于网络问题，该条消息未能及时发送出去！", Toast.LENGTH_LONG).show();
						}

						try {
							// Encoding the audio file to a string and sending it happens on the
							// executor thread, off the UI thread.
							singleThreadExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										org.jivesoftware.smack.packet.Message message = MsgUtil.getChatVoice(
												getApplicationContext(), VoiceHelper
														.voiceToString(msg), record
														.getServer_mobile(), record
														.getService_id());
										XmppManage.getConnection().sendPacket(
												message);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			}
			// Always returns false, so the button's own touch handling still runs.
			return false;
		}

	};

	/**
	 * Rebuilds listMsg from the provider. It takes every row for this order's service_id whose
	 * content is not null, oldest first by date. A quote mark is appended to voice_len on every
	 * row, whatever its type.
	 */
	private void initListView() {

		listMsg.clear();
		try {
			ContentResolver contentResolver = getContentResolver();
			Uri selectUri = Uri
					.parse("content://com.ixrarel.ContentProvider.chatprovider/chat");
			Cursor cursor = contentResolver.query(selectUri, null,
					"service_id=?  and content is not null",
					new String[] { record.getService_id() }, "date asc");
			while (cursor.moveToNext()) {
				listMsg.add(new Msg(pUSERID, cursor.getString(cursor
						.getColumnIndex("content")), cursor.getString(cursor
						.getColumnIndex("date")), cursor.getString(cursor
						.getColumnIndex("fromin")), cursor.getString(cursor
						.getColumnIndex("message_type")), cursor
						.getString(cursor.getColumnIndex("voice_len")) + "\""));
			}
			cursor.close();
			adapter.notifyDataSetChanged();
			listview.setSelection(listview.getCount() - 1);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The order of steps matters. init must find the views and create the adapter before
	 * initControlValue and initListView use them. The receiver is registered last, so broadcasts
	 * arrive only once the list and record are ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_chat);
		Intent intent = getIntent();
		record = (Record) intent.getExtras().getSerializable("data");
		phoneNumber = record.getServer_mobile();
		if (savedInstanceState != null)
			fileUri = savedInstanceState.getParcelable("fileUri");

		setContentView(R.layout.fragment_chat);

		init();

		mMapView = (MapView) findViewById(R.id.bmapView);

		initMap();

		xmppStart();
		initControlValue();
		initListView();
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixrarel.chat");
		filter.addAction("com.ixrarel.order");
		// Only senders holding this app permission can deliver the chat and order broadcasts.
		registerReceiver(messageReceiver, filter, Manifest.permission.RECEIVER, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileUri", fileUri);
	}

	/**
	 * Runs on the Timer thread. It POSTs the server-info command as the form field "data". Only on
	 * HTTP 200 with a JSON code equal to GetCommand.success does it post the "message" string to
	 * handler. Network errors are swallowed without logging.
	 */
	private void getServerInfo() {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(GetCommand.RequestUrl);
			HttpResponse response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("data",
					GetCommand.getServerInfo(record.getServer_id())));
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			httppost.setEntity(p_entity);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = null;
				httpEntity = response.getEntity();
				String responseStr = EntityUtils.toString(httpEntity);
				Log.d("httpReturn", responseStr);
				try {
					JSONObject object = new JSONObject(responseStr);
					if (object.getInt("code") == GetCommand.success) {
						Message msg = handler.obtainMessage(MessageType.getServerInfoSuccess,
								object.getString("message"));
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Opens no connection. It only sets isConnected, and it skips that once onDestroy has set
	 * isDestroyed.
	 */
	private void xmppStart() {
		if (!isDestroyed) {
			isConnected = true;
		}
	}

	/**
	 * Finds the views and wires their listeners. The bottom bar starts in voice mode through
	 * initBottomControl.
	 */
	private void init() {

		mSensor = new SoundMeter();
		chatBelowTop = (RelativeLayout) findViewById(R.id.chat_belowTop);
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(this);
		comment_good_number = (TextView) findViewById(R.id.comment_good_number);
		txt_seller = (TextView) findViewById(R.id.txt_seller);
		distance_tv = (TextView) findViewById(R.id.distance_tv);
		btn_dial = (Button) findViewById(R.id.btn_dial);
		btn_dial.setOnClickListener(this);
		btn_position = (Button) findViewById(R.id.btn_position);
		btn_position.setOnClickListener(this);
		btn_message = (Button) findViewById(R.id.btn_message);
		btn_message.setOnClickListener(this);
		btn_text = (ImageView) findViewById(R.id.btn_text);
		btn_text.setClickable(true);
		btn_text.setOnClickListener(this);
		btn_voice = (ImageView) findViewById(R.id.btn_voice);
		btn_voice.setClickable(true);
		btn_voice.setOnClickListener(this);
		btn_sound = (Button) findViewById(R.id.btn_sound);
		btn_sound.setOnTouchListener(recordListener);
		btn_photo = (ImageView) findViewById(R.id.btn_photo);
		btn_photo.setClickable(true);
		btn_photo.setOnClickListener(this);
		btn_send = (ImageView) findViewById(R.id.btn_send);
		btn_send.setClickable(true);
		btn_send.setOnClickListener(this);
		txt_send = (EditText) findViewById(R.id.txt_send);
		txt_send.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A non-empty field shows the send button in place of the photo button.
				if (s.toString().length() > 0) {
					btn_send.setVisibility(View.VISIBLE);
					btn_photo.setVisibility(View.GONE);
				} else {
					btn_send.setVisibility(View.GONE);
					btn_photo.setVisibility(View.VISIBLE);
				}
			}
		});
		initBottomControl();
		listview = (ListView) findViewById(R.id.chat_listview);
		adapter = new ChatAdapter(ChatActivity.this, listMsg, handler);
		listview.setAdapter(adapter);
		imgspeak = (ImageView) findViewById(R.id.img_speak);

	}

	/**
	 * The markers are drawn one second later through handler, so the map work runs on the main
	 * thread after onCreate returns.
	 */
	private void initControlValue() {
		if (!isConnected)
			xmppStart();
		serviceId = record.getService_id();
		txt_seller.setText(record.getServer_name());
		comment_good_number.setText(record.getServer_pcomment());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				addLayU(record.getLatitude(), record.getLongitude());
				updateMap(record.getLatitude(), record.getLongitude());
			}
		}, 1000);
		initStatus();
	}

	/**
	 * Maps the three known status strings to labels. Any other value leaves the label unchanged.
	 * The pay button is revealed only for SERVICE_FINISHED.
	 */
	private void initStatus() {
		if (record.getService_status().equals("SERVICE_TAKEN")) {
			distance_tv.setText(R.string.already_taken);
		} else if (record.getService_status().equals("SERVICE_ING")) {
			distance_tv.setText(R.string.service_ing);
		} else if (record.getService_status().equals("SERVICE_FINISHED")) {
			distance_tv.setText(R.string.service_finish);
			btn_pay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Voice-mode layout: the text field, the send button and the voice toggle are hidden.
	 */
	private void initBottomControl() {
		btn_text.setVisibility(View.VISIBLE);
		btn_sound.setVisibility(View.VISIBLE);
		btn_photo.setVisibility(View.VISIBLE);
		btn_voice.setVisibility(View.GONE);
		txt_send.setVisibility(View.GONE);
		btn_send.setVisibility(View.GONE);
	}

	private void activityFinish() {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Back is consumed so that leaving always uses activityFinish's slide animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 拦截返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void hideKeyBoard() {
		// peekDecorView returns null before the window's decor exists. In that case there is no
		// keyboard to hide.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Chat", "onActivityResult: requestCode: " + requestCode
				+ ", resultCode: " + resultCode + ", data: " + data);

		// Camera result. The image was written to fileUri, which photo() set before launching the
		// camera.
		if (ActivityCode.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
			Log.d("Chat", "CAPTURE_IMAGE");

			if (RESULT_OK == resultCode) {
				Log.d("Chat", "RESULT_OK");
				final String msg = fileUri.getPath();
				if (msg.length() > 0) {
					listMsg.add(new Msg(pUSERID, msg, String
							.valueOf(System.currentTimeMillis()), "OUT",
							"image", ""));
					adapter.notifyDataSetChanged();
					listview.setSelection(listview.getCount() - 1);
					if (!XmppManage.isConnected()) {
						Toast.makeText(getApplicationContext(), "由于网络问题，该条消息未能及时发送出去！", Toast.LENGTH_LONG).show();
					}
					// The row is stored before the send is queued, so it stays in the history even
					// if sending fails.
					insert("image", msg, "");
					try {
						singleThreadExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									org.jivesoftware.smack.packet.Message message = MsgUtil.getChatImage(
											getApplicationContext(),
											BitmapHelper.bitmapToString2(msg),
											record.getServer_mobile(), record
													.getService_id());
									XmppManage.getConnection().sendPacket(
											message);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (ActivityCode.SELECT_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
			if (resultCode == RESULT_OK) {
				// The gallery returns a content Uri. It is resolved to a file path for display and
				// storage, while the packet is encoded from the Uri itself.
				final Uri uri = data.getData();
				Log.e("uri", uri.toString());
				final String msg = FileUtils.getPath(getApplicationContext(),
						uri);
				Log.e("uri", msg.toString());
				if (msg.length() > 0) {
					listMsg.add(new Msg(pUSERID, msg, String
							.valueOf(System.currentTimeMillis()), "OUT",
							"image", ""));
					adapter.notifyDataSetChanged();
					listview.setSelection(listview.getCount() - 1);
					if (!XmppManage.isConnected()) {
						Toast.makeText(getApplicationContext(), "由于网络问题，该条消息未能及时发送出去！", Toast.LENGTH_LONG).show();
					}
					insert("image", msg, "");
					try {
						singleThreadExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									org.jivesoftware.smack.packet.Message message = MsgUtil.getChatImage(
											getApplicationContext(),
											BitmapHelper.bitmapToString(
													getApplicationContext(),
													uri), record
													.getServer_mobile(), record
													.getService_id());
									XmppManage.getConnection().sendPacket(
											message);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Recording and stopping are delegated to SoundMeter with the target file path.
	 */
	private void start(String name) {
		mSensor.start(name);
	}

	private void stop() {
		mSensor.stop();
	}

	/**
	 * Dispatches by view identity. Each of the buttons registered in init passes this activity as
	 * its listener.
	 */
	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			activityFinish();
		} else if (v == btn_voice) {
			initBottomControl();
			voice = true;
			hideKeyBoard();
		} else if (v == btn_text) {
			// Switches to text mode. The send or photo button is chosen from the current text,
			// just as the TextWatcher does.
			voice = false;
			btn_text.setVisibility(View.GONE);
			btn_sound.setVisibility(View.GONE);
			btn_voice.setVisibility(View.VISIBLE);
			txt_send.setVisibility(View.VISIBLE);
			if (txt_send.getText().toString().length() > 0) {
				btn_send.setVisibility(View.VISIBLE);
				btn_photo.setVisibility(View.GONE);
			} else {
				btn_send.setVisibility(View.GONE);
				btn_photo.setVisibility(View.VISIBLE);
			}
			// The field is made focusable before requestFocus, and the caret is moved to the end
			// before the soft keyboard is shown.
			txt_send.setFocusable(true);
			txt_send.setFocusableInTouchMode(true);
			txt_send.requestFocus();
			txt_send.setSelection(txt_send.length());
			InputMethodManager inputManager = (InputMethodManager) txt_send
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(txt_send, 0);

		} else if (v == btn_position) {
			btn_position.setVisibility(View.GONE);
			btn_message.setVisibility(View.VISIBLE);
			mMapView.setVisibility(View.VISIBLE);
			chatBelowTop.setVisibility(View.GONE);
		} else if (v == btn_message) {
			btn_position.setVisibility(View.VISIBLE);
			btn_message.setVisibility(View.GONE);
			mMapView.setVisibility(View.GONE);
			chatBelowTop.setVisibility(View.VISIBLE);
		} else if (v == btn_dial) {
			// 打电话
			if (StringHelper.isMobileNum(phoneNumber)) {
				// ACTION_DIAL only opens the dialer with the number filled in; it places no call.
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + phoneNumber));
				phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(phoneIntent);
			} else {
				Toast.makeText(ChatActivity.this, "非常抱歉，获取对方手机号码失败！", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (v == btn_photo) {
			photo();
		} else if (v == btn_send) {
			// The field is cleared before the length check, so empty input does nothing beyond
			// clearing. The text packet is sent on the calling thread, and only when connected;
			// otherwise the message is only stored.
			final String msg = txt_send.getText().toString();
			txt_send.setText("");
			if (msg.length() > 0) {
				listMsg.add(new Msg(pUSERID, msg, String
						.valueOf(System.currentTimeMillis()), "OUT", "text", ""));
				adapter.notifyDataSetChanged();
				listview.setSelection(listview.getCount() - 1);
				insert("text", msg, "");
				if (!XmppManage.isConnected()) {
					Toast.makeText(getApplicationContext(), "由于网络问题，该条消息未能及时发送出去！", Toast.LENGTH_LONG).show();
				} else {
					try {
						org.jivesoftware.smack.packet.Message message = MsgUtil.getChatText(
								getApplicationContext(), msg, record
										.getServer_mobile(), record
										.getService_id());
						XmppManage.getConnection().sendPacket(message);
						Log.d("message", message.toXML());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (v == btn_pay) {
			payTimely();
		}
	}

	/**
	 * Opens CommentActivity with the same record and closes this screen.
	 */
	private void payTimely() {
		Intent intent = new Intent();
		intent.setClass(context, CommentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", record);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_out, R.anim.push_right_in);
		finish();
	}

	/**
	 * Offers two sources. Each launches an activity whose result onActivityResult handles by
	 * request code.
	 */
	private void photo() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
		builder.setPositiveButton("从相册获取", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				/* Select the type of file want */
				intent.setType("image/*");
				/* Pick an image from the gallery */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, ActivityCode.SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});
		builder.setNegativeButton("拍照", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// fileUri is assigned before launch so that the capture branch of onActivityResult
				// can read the path.
				fileUri = FileUtils.getOutputImageUri(getApplicationContext());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(intent,
						ActivityCode.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});
		builder.create().show();
	}

	/**
	 * Stores one outgoing row with fromin "out", isread "1" and the current time in milliseconds
	 * as date, which initListView sorts by. Failures are only logged.
	 */
	private void insert(String type, String content, String voice_len) {
		try {
			ContentResolver contentResolver = getContentResolver();
			Uri insertUri = Uri
					.parse("content://com.ixrarel.ContentProvider.chatprovider/chat");
			ContentValues values = new ContentValues();
			values.put("user_mobile", record.getUser_mobile());
			values.put("fromin", "out");
			values.put("service_id", record.getService_id());
			values.put("user_id", record.getUser_id());
			values.put("latitude", record.getLatitude());
			values.put("longitude", record.getLongitude());
			values.put("message_type", type);
			values.put("isread", "1");
			values.put("date", System.currentTimeMillis());
			values.put("content", content);
			values.put("voice_len", voice_len);
			contentResolver.insert(insertUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the connection flag and posts netError. On the main thread, xmppStart then sets it
	 * again unless the activity is destroyed.
	 */
	@Override
	protected void dealWithNetErr() {
		isConnected = false;
		handler.sendEmptyMessage(MessageType.netError);
	}

	@Override
	protected void loadDriverInMap() {
	}

	/**
	 * The first poll runs 1 second after start and then every 300000 ms, which is five minutes, on
	 * the Timer's own thread.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				getServerInfo();
			}
		}, 1000, 300000);
	}

	/**
	 * Cancelled and dropped, so a fresh Timer is created on each onStart.
	 */
	@Override
	protected void onStop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}

	/**
	 * After shutdown, already queued sends still run. New execute calls throw, and the try blocks
	 * around them catch that.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(messageReceiver);
		singleThreadExecutor.shutdown();
		isDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Handles the two broadcast actions registered in onCreate. It runs on the main thread, so it
	 * can touch listMsg and the views directly.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		public MessageReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("wrapp", "message receive");
			if (intent.getAction().equals("com.ixrarel.chat")) {
				Msg message = (Msg) intent.getSerializableExtra("data");
				// A message is shown only if it belongs to this order and its sender's part before
				// "@" equals the server's mobile. For example, a sender "12345@host" matches when
				// getServer_mobile returns "12345".
				if (serviceId.equals(message.getOrderid())
						&& record.getServer_mobile().equals(
								message.getUserid().split("@")[0])) {
					listMsg.add(message);
					adapter.notifyDataSetChanged();
					listview.setSelection(listview.getCount() - 1);
				}
			} else if (intent.getAction().equals("com.ixrarel.order")) {
				Order order = (Order) intent.getSerializableExtra("data");
				if (order.getOrder_id()
						.equals(record.getService_id())) {
					// "start" moves the order to SERVICE_ING. "finish" moves it to
					// SERVICE_FINISHED, records the finish time in 24-hour kk format and asks the
					// user whether to pay now.
					if (order.getAction().equals("start")) {
						Toast.makeText(context, "服务人员已经对您的车辆开始服务", Toast.LENGTH_LONG).show();
						record.setService_status("SERVICE_ING");
						initStatus();
					} else if (order.getAction().equals("finish")) {
						record.setService_status("SERVICE_FINISHED");
						record.setFinish_time(DateFormat.format(
								"yyyy-MM-dd kk:mm:ss",
								System.currentTimeMillis()).toString());
						initStatus();
						DialogHelper.Confirm(
								context,
								"订单完成",
								"您的车辆已经清洗完成！",
								"立即支付",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										payTimely();
										dialog.dismiss();
									}
								}, "稍后再说",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
					}
				}
			}
		}
	}

}
