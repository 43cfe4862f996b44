/*
 * Robolectric tests that drive LoginActivity in its register, password and SMS-code modes against
 * the ServerCase server. Each test checks the outcome in three places: the toasts, the login state
 * and values in SettingsUtils, and the user the server holds. type and waitForToast are static so
 * that other test classes can reuse them.
 */
package com.ixrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrarel.activity.LoginActivity;
import com.ixrarel.activity.MainActivity;
import com.ixrarel.util.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity: register with an SMS code, log in with the password or an SMS code. */
public class AccountTest extends ServerCase {
	/**
	 * A mobile number that no test registers in advance, so it starts out unknown to the server.
	 */
	static final String NEW = "13911112222";

	/**
	 * Sets the text directly, so no key events or input filters take part.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Server replies are handled asynchronously, so this polls until the latest toast shows the
	 * given text.
	 */
	static void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private LoginActivity screen(String type) {
		return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("logintype", type)).setup().get();
	}

	/** Asks for an SMS code for mobile; returns the code the server sent once the screen has it. */
	private String requestCode(LoginActivity login, final String mobile) throws Exception {
		type(login, R.id.tv_phone_number, mobile);
		Button getCode = (Button) login.findViewById(R.id.get_code);
		assertEquals("the word is the picture's alone", "", getCode.getText().toString());
		getCode.performClick();
		// The code is ready once the one stored on the device equals the last one the server sent
		// for this mobile.
		waitFor("the SMS code", () -> SettingsUtils.getCode(app).equals(server.lastCode(mobile)));
		return server.lastCode(mobile);
	}

	/**
	 * Always returns a different valid-looking code: "000000" gives "111111", and anything else
	 * gives "000000".
	 */
	private static String other(String code) {
		return code.equals("000000") ? "111111" : "000000";
	}

	private void register(LoginActivity login, String code) {
		type(login, R.id.input_code, code);
		// The quote in the password checks that it reaches the server unescaped.
		type(login, R.id.tv_password, "pw\"2015");
		((CheckBox) login.findViewById(R.id.register_agree_cb)).setChecked(true);
		login.findViewById(R.id.register_confirm).performClick();
	}

	/** Registering with an SMS code, with a taken mobile refused by the server and a wrong code refused on the device. */
	@Test
	public void registerWithSmsCode() throws Exception {
		// Registering this number first makes the server refuse the registration, even though the
		// SMS code is correct.
		server.addUser(MOBILE, "123456");
		LoginActivity taken = screen("register");
		register(taken, requestCode(taken, MOBILE));
		waitForToast("该手机号已注册");
		assertEquals("123456", server.user(MOBILE).pwd);

		LoginActivity login = screen("register");
		String code = requestCode(login, NEW);
		register(login, other(code));
		// A wrong code is refused by the screen itself, so the toast is already there without
		// waiting, and nothing reaches the server.
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		assertNull(server.user(NEW));
		assertFalse(SettingsUtils.getLogin(app));

		// The same screen is reused, so it still holds the code it received earlier.
		register(login, code);
		waitFor("the login", () -> SettingsUtils.getLogin(app));
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("pw\"2015", server.user(NEW).pwd);
		assertEquals(NEW, SettingsUtils.getPhoneNumber(app));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	/** Logging in with the password, after a wrong password. */
	@Test
	public void logInWithPassword() throws Exception {
		server.addUser(MOBILE, "123456");
		// A null logintype opens the screen in password mode.
		LoginActivity login = screen(null);
		type(login, R.id.tv_phone_number, MOBILE);
		type(login, R.id.tv_password, "12345");
		login.findViewById(R.id.btn_login).performClick();
		waitForToast("手机号或密码错误");
		assertFalse(SettingsUtils.getLogin(app));
		// A refused password must not leave the user marked online on the server.
		assertFalse(server.user(MOBILE).online);

		type(login, R.id.tv_password, "123456");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the login", () -> SettingsUtils.getLogin(app));
		assertTrue(server.user(MOBILE).online);
		assertEquals("123456", SettingsUtils.getPassword(app));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logging in with an SMS code, after a wrong code refused by the server. */
	@Test
	public void logInWithSmsCode() throws Exception {
		server.addUser(MOBILE, "123456");
		// The "code" logintype logs in with an SMS code instead of a password.
		LoginActivity login = screen("code");
		String code = requestCode(login, MOBILE);
		type(login, R.id.input_code, other(code));
		login.findViewById(R.id.btn_login).performClick();
		waitForToast("验证码错误");
		assertFalse(SettingsUtils.getLogin(app));

		type(login, R.id.input_code, code);
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the login", () -> SettingsUtils.getLogin(app));
		assertTrue(server.user(MOBILE).online);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
