/*
 * Tests the profile screen and the screens it opens, against the local server that ServerCase
 * starts. Each test calls loggedIn first, which registers MOBILE with password 123456 and marks
 * the device logged in. It then builds activities, clicks their views, and checks both the widgets
 * and the server's user record. A screen opened by a click is caught with getNextStartedActivity
 * and built from that intent, so the intent it was handed is tested as well. Async answers are
 * awaited with waitFor, which keeps idling the main looper; pause then resume gives the profile
 * another onResume pass before it is read.
 */
package com.ixrarel;

import static com.ixrarel.AccountTest.type;
import static com.ixrarel.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrarel.activity.ChangePwdActivity;
import com.ixrarel.activity.MainActivity;
import com.ixrarel.activity.SetNickNameActivity;
import com.ixrarel.activity.UserInfoActivity;
import com.ixrarel.service.ChatService;
import com.ixrarel.util.SettingsUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.User;

/** UserInfoActivity and the screens it opens. Log-out calls System.exit, hence the runner. */
@RunWith(ExitRecordingRunner.class)
public class ProfileTest extends ServerCase {

	/**
	 * Casts the view to TextView, so an id that names any other kind of view throws
	 * ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setup runs the activity through create, start and resume, so its views are laid out and its
	 * first requests have been sent.
	 */
	private ActivityController<UserInfoActivity> profile() {
		return Robolectric.buildActivity(UserInfoActivity.class).setup();
	}

	/** The menu's portrait opens the profile with the account the server keeps. */
	@Test
	public void profileShowsAccount() throws Exception {
		// The fields are set on the server's record before MainActivity starts, so the account it
		// fetches carries these values.
		User user = loggedIn();
		user.uname = "老王";
		user.balance = 12.5;
		user.virtual_balance = 3;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// loggedIn set the refresh flag, so it turning false means the main screen has fetched the
		// account.
		waitFor("the account", () -> !SettingsUtils.needRefreshUserInfo(app));
		main.findViewById(R.id.img_user_photo).performClick();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("老王", text(info, R.id.tv_nick_name));
		// The balance 12.5 prints as "12.5" and virtual_balance 3 as "3.0", so both are shown in
		// double form with their unit string after them.
		assertEquals("12.5" + info.getString(R.string.yuan), text(info, R.id.tvCash));
		assertEquals("3.0" + info.getString(R.string.yun), text(info, R.id.tvYunbi));
		// The phone number is read from the hint, not the text.
		assertEquals(MOBILE, ((TextView) info.findViewById(R.id.cell_phone_number)).getHint().toString());
	}

	/** A portrait picked from the gallery, then one taken with the camera, shown round. */
	@Test
	public void portraitFromGalleryOrCamera() throws Exception {
		loggedIn();
		// External storage is reported as mounted before the screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under the media store's authority, so the screen's calls to the
		// media store reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ActivityController<UserInfoActivity> c = profile();
		UserInfoActivity info = c.get();

		// Item 0 of the portrait dialog is the gallery, item 1 the camera.
		Intent gallery = choosePortrait(info, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A 60 by 40 PNG in the cache directory plays the picked file.
		Uri picked = Uri.fromFile(picture(new File(app.getCacheDir(), "picked.png"), 60, 40));
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		c.pause().resume();
		assertEquals(picked.toString(), SettingsUtils.getPhoto(app));
		// The width expected is the smaller side of the picture: 60 by 40 gives 40, and later 30
		// by 50 gives 30.
		assertEquals(40, portraitWidth(info));

		Intent camera = choosePortrait(info, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file, and the test writes the picture there itself,
		// as a camera would.
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(shot.getPath()), 30, 50);
		// The camera's result carries no data intent; the picture is found through the output uri
		// alone.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		c.pause().resume();
		assertEquals(shot.toString(), SettingsUtils.getPhoto(app));
		assertEquals(30, portraitWidth(info));
	}

	/** The media store that a camera intent's file is scanned into; it knows the file by its own path. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers any call with a file uri for the path it was passed, put under EXTRA_STREAM; the
		 * other provider methods answer null or 0.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * Returning true marks the provider as loaded.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Clicks the portrait, picks the item in the newest alert dialog, and returns the intent this
	 * starts, or null if it starts none.
	 */
	private static Intent choosePortrait(UserInfoActivity info, int item) {
		info.findViewById(R.id.img_user_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(info).getNextStartedActivity();
	}

	/**
	 * A new TYPE_INT_RGB image is all zero pixels, so the PNG is black at the given size; it
	 * throws if the file can't be written.
	 */
	private static File picture(File file, int width, int height) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * Fails with ClassCastException unless the portrait holds a BitmapDrawable.
	 */
	private static int portraitWidth(UserInfoActivity info) {
		return ((BitmapDrawable) ((ImageView) info.findViewById(R.id.img_user_photo)).getDrawable()).getBitmap().getWidth();
	}

	/** Changing the nickname from the profile; the new name is the server's and the profile's. */
	@Test
	public void changeNickname() throws Exception {
		loggedIn();
		ActivityController<UserInfoActivity> c = profile();
		// Clicking the nickname row starts SetNickNameActivity; its intent is built below.
		c.get().findViewById(R.id.nickname_layout).performClick();
		final SetNickNameActivity set = Robolectric.buildActivity(SetNickNameActivity.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		// The double quote checks that the name reaches the server and comes back unchanged.
		type(set, R.id.tvNickName, "洗车\"达人");
		set.findViewById(R.id.confirm_nickname).performClick();
		// The screen finishes only after the server answers, so the server's record is checked
		// only after this wait.
		waitFor("the screen to close", set::isFinishing);
		assertEquals("洗车\"达人", server.user(MOBILE).uname);
		c.pause().resume();
		assertEquals("洗车\"达人", text(c.get(), R.id.tv_nick_name));
	}

	/** Changing the password, after a wrong old password that the server refuses. */
	@Test
	public void changePassword() throws Exception {
		loggedIn();
		final ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		// A wrong old password together with the new one; the server refuses it.
		type(change, R.id.old_password_text, "000000");
		type(change, R.id.new_password_text, "654\"321");
		change.findViewById(R.id.change_confirm).performClick();
		waitForToast("原密码错误");
		// After the refusal, both the server's password and the open screen are unchanged.
		assertEquals("123456", server.user(MOBILE).pwd);
		assertFalse(change.isFinishing());

		// Only the old password is typed again; the new-password field keeps its text from before.
		type(change, R.id.old_password_text, "123456");
		change.findViewById(R.id.change_confirm).performClick();
		waitFor("the screen to close", change::isFinishing);
		assertEquals("654\"321", server.user(MOBILE).pwd);
		// On success the device's stored password follows the server's.
		assertEquals("654\"321", SettingsUtils.getPassword(app));
	}

	/** Logout is scrolled into the window; the server marks the user offline, the device forgets the login and the process exits. */
	@Test
	public void logOut() throws Exception {
		// Marked online first, so the check at the end can see the server turn it off.
		loggedIn().online = true;
		// The exit status is static and shared by every test in the runner, so it is cleared
		// before this test.
		ExitRecordingRunner.Exit.status = null;
		UserInfoActivity info = profile().get();
		View logout = info.findViewById(R.id.btnLogOut);
		// Asks the window to scroll the whole button into view; the check below requires its
		// bottom edge to sit inside the decor view.
		logout.requestRectangleOnScreen(new Rect(0, 0, logout.getWidth(), logout.getHeight()), true);
		int[] at = new int[2];
		logout.getLocationInWindow(at);
		assertTrue(at[1] + logout.getHeight() <= info.getWindow().getDecorView().getHeight());
		logout.performClick();
		// Log-out waits for the positive button of its confirm dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("System.exit", () -> ExitRecordingRunner.Exit.status != null);
		// The process exits with status 0.
		assertEquals(0, (int) ExitRecordingRunner.Exit.status);
		assertFalse(SettingsUtils.getLogin(app));
		assertFalse(server.user(MOBILE).online);
		// Leaving goes to the home screen, and ChatService is stopped.
		assertTrue(shadowOf(info).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(ChatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
