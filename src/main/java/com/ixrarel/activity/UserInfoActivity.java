/*
 * Shows the logged-in user's profile and routes taps to the screens that change it. The nickname,
 * cash, yunbi balance, phone and a round portrait are read from SettingsUtils. Values are reloaded
 * in onResume, so edits made in the started screens appear when the user comes back, as does a
 * portrait picked through onActivityResult. The portrait is kept only as a URI string, either a
 * gallery content URI or a file URI for a fixed path on external storage, and initValue decodes it
 * each time. Logout has three steps: a confirmation dialog, a background HTTP POST, and a Handler
 * message that always ends in local logout and process exit.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrarel.Chat.XmppManage;
import com.ixrarel.R;
import com.ixrarel.event.MessageType;
import com.ixrarel.httpcommunication.GetCommand;
import com.ixrarel.service.ChatService;
import com.ixrarel.util.BitmapHelper;
import com.ixrarel.util.FileUtils;
import com.ixrarel.util.SettingsUtils;

import java.io.File;
import java.util.ArrayList;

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

/**
 * 更改用户信息的Activity
 *
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {
    // 头像图片文件路径（相对于存储卡根目录）
    private final static String IMAGE_FILE_NAME = "/kuaijie/faceImage.jpg";

    // 请求码
    private static final int IMAGE_REQUEST_CODE = 0;
    /**
     * Request codes let onActivityResult tell a gallery pick (0) from a camera shot (1); code 2 is
     * used only when launching ChargeActivity and has no case there.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;

    private ImageView imgBack;
    private ImageView btnPortrait;
    private RelativeLayout btnChargeCard;
    private RelativeLayout btnCharge;
    private RelativeLayout btnAddCar;
    private RelativeLayout btnChangeNickName;
    private RelativeLayout btnChangePwd;
    private Button btnLogOut;
    private TextView tvNickName;
    private TextView tvCash;
    private TextView tvYunbi;

    private TextView tvPhone;

    private Bitmap bitmapPotrait;

    // 弹出窗体中的文字选项
    private String[] items = new String[] { "选择本地图片", "拍照" };

    /**
     * Every message, whatever its what value, clears the login flag and exits; logoutSuccess (server code 1)
     * and logoutFailed (non-200 status, other code, or any exception) are handled alike, so the user is
     * logged out locally even when the server call fails.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The stored login flag is cleared before exitPro tears the process down, so it is
            // written whatever the server replied.
            SettingsUtils.setLogin(getApplicationContext(), false);
            exitPro();
        }
    };

    /**
     * Order of teardown: XMPP session first, then ChatService is stopped, then the home screen is
     * brought up, and System.exit ends the process.
     */
    private void exitPro() {
        XmppManage.logout();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.stopService(new Intent(UserInfoActivity.this, ChatService.class));
        startActivity(intent);
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * This thread object is never started itself. dialog_Exit wraps it as a Runnable in a new
     * Thread, so each confirmation runs this body again on a fresh thread and sends another logout
     * POST.
     */
    Thread t = new Thread() {
        @Override
        public void run() {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(GetCommand.RequestUrl);
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // The request carries one form field, "data", built by GetCommand.logOut from the
                // stored phone number and form-encoded as UTF-8 below.
                pairs.add(new BasicNameValuePair("data", GetCommand.logOut(SettingsUtils.getPhoneNumber(getApplicationContext()))));
                Log.d("s", pairs.toString());
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(pairs, "UTF-8");
                httppost.setEntity(ent);
                // 发出HTTP request
                HttpResponse responsePOST = httpclient.execute(httppost);
                // Any status other than 200 skips parsing and reports logoutFailed, which the
                // handler treats the same as success.
                if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity resEntity = responsePOST.getEntity();
                    // Throws if the body is not JSON or lacks "code"; that lands in the catch
                    // below and still sends logoutFailed.
                    JSONObject reply = new JSONObject(EntityUtils.toString(resEntity));
                    int code = reply.getInt("code");
                    // Only a reply code equal to GetCommand.success counts as success; every other
                    // value, including an unknown one, sends logoutFailed.
                    if (code == GetCommand.success) {
                        mHandler.sendEmptyMessage(MessageType.logoutSuccess);
                    } else {
                        mHandler.sendEmptyMessage(MessageType.logoutFailed);
                    }
                } else
                    mHandler.sendEmptyMessage(MessageType.logoutFailed);

            } catch (Exception e) {
                mHandler.sendEmptyMessage(MessageType.logoutFailed);
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_user_info);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up changes made by the nickname, charge or
        // portrait flows once the user returns to this screen.
        initValue();
    }

    private void initValue() {

        tvNickName.setText(SettingsUtils.getNickName(getApplicationContext()));
        // Cash and yunbi are shown as the stored value followed by a unit string from resources.
        tvCash.setText(SettingsUtils.getCash(getApplicationContext()) + getString(R.string.yuan));
        tvYunbi.setText(SettingsUtils.getYunBi(getApplicationContext()) + getString(R.string.yun));
        // The phone number is set as a hint, not as text, so it shows in the hint style.
        tvPhone.setHint(SettingsUtils.getPhoneNumber(getApplicationContext()));
        String imgPhoto = SettingsUtils.getPhoto(getApplicationContext());
        // An empty stored photo string leaves the layout's default portrait untouched.
        if (!imgPhoto.isEmpty()) {
            Uri uri = Uri.parse(imgPhoto);
            Log.d("uri", uri.toString());

            try {
                // First try treats the URI as a content URI (gallery pick) and resolves it to a
                // file path, then scales it down and crops it round.
                btnPortrait.setImageBitmap(BitmapHelper.toRoundBitmap(BitmapHelper.getSmallBitmap(FileUtils.getRealPathFromURI(this, uri))));
            } catch (Exception e) {
                try {
                    btnPortrait.setImageBitmap(BitmapHelper.toRoundBitmap(BitmapHelper.getSmallBitmap(uri.getPath())));
                } catch (Exception e1) {
                    Log.e("Exception", e1.getMessage(), e1);
                }
            }
        }
    }

    /**
     * Every tappable view gets this activity as its listener, so onClick tells them apart by
     * comparing view references with these fields.
     */
    private void init() {
        imgBack = (ImageView) findViewById(R.id.img_back_userInfo);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(this);

        btnCharge = (RelativeLayout) findViewById(R.id.account_remain);
        btnCharge.setClickable(true);
        btnCharge.setOnClickListener(this);

        btnChargeCard = (RelativeLayout) findViewById(R.id.charge_card);
        btnChargeCard.setClickable(true);
        btnChargeCard.setOnClickListener(this);

        btnLogOut = (Button) findViewById(R.id.btnLogOut);
        btnLogOut.setOnClickListener(this);

        btnPortrait = (ImageView) findViewById(R.id.img_user_photo);
        btnPortrait.setClickable(true);
        btnPortrait.setOnClickListener(this);

        tvNickName = (TextView) findViewById(R.id.tv_nick_name);
        tvCash = (TextView) findViewById(R.id.tvCash);
        tvYunbi = (TextView) findViewById(R.id.tvYunbi);
        tvPhone = (TextView) findViewById(R.id.cell_phone_number);

        btnChangePwd = (RelativeLayout) findViewById(R.id.change_password_layout);
        btnChangePwd.setClickable(true);
        btnChangePwd.setOnClickListener(this);

        btnChangeNickName = (RelativeLayout) findViewById(R.id.nickname_layout);
        btnChangeNickName.setClickable(true);
        btnChangeNickName.setOnClickListener(this);

        btnAddCar = (RelativeLayout) findViewById(R.id.plate_number_layout);
        btnAddCar.setClickable(true);
        btnAddCar.setOnClickListener(this);

    }

    /**
     * The transition is set right after finish so the closing screen slides out using the
     * left-in/right-out pair.
     */
    private void activityFinish() {
        finish();
        // 关闭Activity时的动画效果
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /**
     * 这里重写了物理键的单击事件为关闭此Activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the custom close animation is used; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 界面中各个控件的单击事件的响应
     *
     *
     */
    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields bound in init; a view not listed here
        // is ignored.
        if (v == imgBack) {
            activityFinish();
        } else if (v == btnCharge) {
            Intent intentPreview = new Intent();
            intentPreview.setClass(UserInfoActivity.this, ChargeActivity.class);
            // Started for a result, but onActivityResult has no case for this code. The updated
            // cash shows up through onResume instead.
            startActivityForResult(intentPreview, RESULT_REQUEST_CODE);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        } else if (v == btnChargeCard) {
            Intent intentPreview = new Intent();
            intentPreview.setClass(UserInfoActivity.this, ActivateActivity.class);
            startActivity(intentPreview);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        } else if (v == btnLogOut) {
            dialog_Exit();

        } else if (v == btnChangeNickName) {
            Intent intent = new Intent();
            intent.setClass(UserInfoActivity.this, SetNickNameActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        } else if (v == btnAddCar) {
            Intent intent = new Intent();
            intent.setClass(UserInfoActivity.this, CarSetActivity.class);
            intent.putExtra("from", "userInfo");
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

        } else if (v == btnChangePwd) {
            Intent intent = new Intent();
            intent.setClass(UserInfoActivity.this, ChangePwdActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        } else if (v == btnPortrait) {
            showDialog();

        }
    }

    /**
     * 弹出的对话框，点击头像修改的地方
     *
     *
     */
    private void showDialog() {
        new AlertDialog.Builder(this).setTitle("设置头像").setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index matches the order in items: 0 is a local image, 1 is the camera.
                switch (which) {
                case 0:
                    Intent intentFromGallery = new Intent();
                    intentFromGallery.setType("image/*"); // 设置文件类型
                    intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
                    break;
                case 1:

                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 判断存储卡是否可以用，可用进行存储
                    if (FileUtils.isSDCardPresent()) {
                        // The parent folder under external storage is created first so the camera
                        // app has a directory to write the fixed file into.
                        new File(Environment.getExternalStorageDirectory() + IMAGE_FILE_NAME).getParentFile().mkdirs();
                        // With EXTRA_OUTPUT the camera writes the full image to this file, and the
                        // result intent is not read for it.
                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + IMAGE_FILE_NAME)));
                    }
                    // Without a storage card the capture intent is still launched but carries no
                    // output file, and the result branch then shows a toast instead of saving.
                    startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                    break;
                default:
                    break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    protected void dialog_Exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("退出后您将无法使用" + getString(R.string.app_name) + "服务.确定退出吗？");
        builder.setTitle("退出" + getString(R.string.title));

        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed before the network call starts, and the call
                        // runs off the UI thread; its outcome reaches the UI only through
                        // mHandler.
                        new Thread(t).start();
                    }
                });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 回调，获得选中或者刚拍摄的图片
     *
     * @param requestCode
     *            请求码
     * @param resultCode
     *            返回码
     * @param data
     *            图片数据
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) { // 不同的请求码
            switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                // The picked image's URI is stored as a string and decoded in initValue on the
                // next onResume. A null data intent would throw here.
                SettingsUtils.setPhoto(getApplicationContext(), data.getData().toString()); // 把照片的位置存入到配置文件，以后可用，而不用再存储一次
                break;
            case CAMERA_REQUEST_CODE:
                // The stored value is always the URI of the fixed capture file, rebuilt from the
                // same path used in showDialog, so it must match IMAGE_FILE_NAME there.
                if (FileUtils.isSDCardPresent()) {
                    File tempFile = new File(Environment.getExternalStorageDirectory() + IMAGE_FILE_NAME);
                    SettingsUtils.setPhoto(getApplicationContext(), Uri.fromFile(tempFile).toString());
                } else {
                    Toast.makeText(UserInfoActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG

                    ).show();
                }

                break;
            }
            // The superclass call is inside the RESULT_OK branch, so cancelled or failed results
            // skip it.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
