package com.ixrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixrarel.Chat.XmppManage;
import com.ixrarel.util.SettingsUtils;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.KuaijieServer;
import stubs.server.User;

/** Base of the app's tests: the server replacement on 127.0.0.1 and the host's part (location, login state). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
	/**
	 * Used as the phone number and as the chat login's name and password.
	 */
	protected static final String MOBILE = "13812345678";
	protected KuaijieServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new server for each test, so users and orders never carry over.
		server = new KuaijieServer();
		server.start("127.0.0.1");
	}

	@After
	public void stopServer() {
		XmppManage.logout();
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Ten seconds of wall-clock time; the looper is idled before each check so that posted
		// answers reach the condition.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// Gives background threads time between checks.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** A registered user, logged in on this device as the login screen leaves it. */
	protected User loggedIn() {
		// The password-change test's old password must match 123456.
		User user = server.addUser(MOBILE, "123456");
		SettingsUtils.setPhoneNumber(app, MOBILE);
		SettingsUtils.setUserId(app, user.user_id);
		SettingsUtils.setLogin(app, true);
		// Makes the main screen fetch the account from the server.
		SettingsUtils.setNeedRefreshUserInfo(app, true);
		return user;
	}

	/** The device's last known position. */
	public static void locate(Application app, double latitude, double longitude) {
		// LocationClient reads GPS only when its option opens GPS, and otherwise the network.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// LocationClient passes this accuracy on as the fix's radius.
		here.setAccuracy(30);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}
}
