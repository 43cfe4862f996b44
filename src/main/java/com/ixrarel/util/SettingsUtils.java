/*
 * Static helpers that read and write user profile, login state, location and balance values in one
 * private SharedPreferences file. Every getter returns a fixed default when its key is absent: ""
 * for most strings, "0" for cash, yunbi and grade, false for login and true for the refresh flag.
 * Every setter and remover commits synchronously, and a remove makes the matching getter return
 * its default again. A separate check reports whether the app was just upgraded, using a marker
 * key in the same file.
 */
package com.ixrarel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;

public class SettingsUtils {

	/**
	 * Name of the preferences file that every method here opens in private mode.
	 */
	public static final String APP_SETTINGS = "kuaijie";
	public static final String NICK_NAME = "nick_name";
	public static final String PHOTO = "photo";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String CODE = "code";
	public static final String USER_ID = "user_id";
	/**
	 * ChatService polls this flag before connecting and checks it again for every incoming packet.
	 */
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	/**
	 * Read with a default of true, so callers are asked to refresh until false is stored.
	 */
	public static final String NEEDREFRESH = "needRefreshUserInfo";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String ADDRESS = "address";
	/**
	 * This key and YUNBI are overwritten by ChatService from order messages. Both are kept as
	 * strings, not numbers.
	 */
	public static final String CASH = "cash";
	public static final String YUNBI = "yunbi";
	public static final String PLATE = "plate";
	public static final String GRADE = "grade";
	public static final String CITY = "city";
	public static final String ADRESS_HISTORY = "adress_history";

	/**
	 * Returns the installed package's version code. A missing package, which should not happen for
	 * the running app, becomes an IllegalStateException.
	 */
	private static int appVersionCode(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Unrecoverable failure", e);
		}
	}

	/**
	 * Returns "" when no nick name is stored.
	 */
	public static String getNickName(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(NICK_NAME, "");
	}

	/**
	 * Removes the key, so getNickName goes back to returning "".
	 */
	public static void removeNickName(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.remove(NICK_NAME);
		editor.commit();
	}

	/**
	 * commit() writes to disk before returning; its success result is ignored.
	 */
	public static void setNickName(Context context, String nick_name) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(NICK_NAME, nick_name);
		editor.commit();
	}

	public static String getPhoto(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(PHOTO, "");
	}

	public static void setPhoto(Context context, String photo) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(PHOTO, photo);
		editor.commit();
	}

	/**
	 * ChatService reads this value to log in to the XMPP server.
	 */
	public static String getPhoneNumber(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(PHONE_NUMBER, "");
	}

	public static void removePhoneNumber(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.remove(PHONE_NUMBER);
		editor.commit();
	}

	/**
	 * commit() writes before returning, so a ChatService login that reads it afterwards sees the
	 * new value.
	 */
	public static void setPhoneNumber(Context context, String phone_number) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(PHONE_NUMBER, phone_number);
		editor.commit();
	}

	public static String getCode(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(CODE, "");
	}

	public static void removeCode(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.remove(CODE);
		editor.commit();
	}

	public static void setCode(Context context, String code) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(CODE, code);
		editor.commit();
	}

	public static String getUserId(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(USER_ID, "");
	}

	public static void setUserId(Context context, String user_id) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(USER_ID, user_id);
		editor.commit();
	}

	/**
	 * Returns the stored string as it was given to setPassword, or "" if none is stored.
	 */
	public static String getPassword(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(PASSWORD, "");
	}

	public static void removePassword(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.remove(PASSWORD);
		editor.commit();
	}

	public static void setPassword(Context context, String password) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(PASSWORD, password);
		editor.commit();
	}

	/**
	 * Returns a boxed Boolean that is false when the key is absent. Callers that unbox it, as
	 * ChatService does, get a primitive.
	 */
	public static Boolean getLogin(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getBoolean(LOGIN, false);
	}

	public static void removeLogin(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.remove(LOGIN);
		editor.commit();
	}

	/**
	 * Storing true here is what lets ChatService's startup loop go on to connect.
	 */
	public static void setLogin(Context context, Boolean login) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putBoolean(LOGIN, login);
		editor.commit();
	}

	public static Boolean needRefreshUserInfo(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getBoolean(NEEDREFRESH, true);
	}

	public static void setNeedRefreshUserInfo(Context context, Boolean needrefresh) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putBoolean(NEEDREFRESH, needrefresh);
		editor.commit();
	}

	/**
	 * Coordinates are stored as strings, and "" is returned when unset, so callers that parse
	 * numbers must handle the empty case.
	 */
	public static String getLongitude(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(LONGITUDE, "");
	}

	public static void setLongitude(Context context, String longitude) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(LONGITUDE, longitude);
		editor.commit();
	}

	public static String getLatitude(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(LATITUDE, "");
	}

	public static void setLatitude(Context context, String latitude) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(LATITUDE, latitude);
		editor.commit();
	}

	public static String getAddress(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(ADDRESS, "");
	}

	public static void setAddress(Context context, String address) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(ADDRESS, address);
		editor.commit();
	}
	
	/**
	 * Returns "" when no city has been stored.
	 */
	public static String getCity(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(CITY, "");
	}
	
	public static void setCity(Context context, String city) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(CITY, city);
		editor.commit();
	}

	/**
	 * Defaults to "0", not "", so it displays as zero before any order message sets it.
	 */
	public static String getCash(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(CASH, "0");
	}

	public static void setCash(Context context, String cash) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(CASH, cash);
		editor.commit();
	}

	/**
	 * Defaults to "0", like getCash.
	 */
	public static String getYunBi(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(YUNBI, "0");
	}

	public static void setYunBi(Context context, String yunbi) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(YUNBI, yunbi);
		editor.commit();
	}

	public static String getPlate(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(PLATE, "");
	}

	public static void setPlate(Context context, String plate) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(PLATE, plate);
		editor.commit();
	}

	/**
	 * Defaults to "0" when no grade is stored.
	 */
	public static String getGrade(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(GRADE, "0");
	}

	public static void setGrade(Context context, String grade) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(GRADE, grade);
		editor.commit();
	}
	
	/**
	 * Holds the whole address history as a single string; any structure inside it is up to the
	 * caller.
	 */
	public static String getHistoryAdress(Context context) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		return store.getString(ADRESS_HISTORY, "");
	}

	public static void setHistoryAdress(Context context, String address_history) {
		SharedPreferences store = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		Editor editor = store.edit();
		editor.putString(ADRESS_HISTORY, address_history);
		editor.commit();
	}

	/**
	 * Returns true only when the file shared_prefs/prefs.xml exists under the app data directory
	 * and the "last_reported_upgrade" key is absent from this file. In that case, and also
	 * whenever that file is missing, the current version code is written under the key. For
	 * example, with the file present and no key, it stores the version and returns true; the next
	 * call finds the key and returns false without writing.
	 */
	public static boolean userJustUpgradedApp(Context context) {
		boolean result = false;

		File f = new File(new File(context.getApplicationInfo().dataDir), "shared_prefs/prefs.xml");
		result = f.exists();

		SharedPreferences prefs = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
		if (result && prefs.contains("last_reported_upgrade")) {
			result = false;
		} else {
			prefs.edit().putInt("last_reported_upgrade", appVersionCode(context)).commit();
		}

		return result;
	}
}
