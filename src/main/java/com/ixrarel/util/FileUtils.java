package com.ixrarel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

	/** Where recorded and received voice messages are kept. */
	public static final String VoiceDir = Environment.getExternalStorageDirectory().getPath() + "/kuaijie/voice";

	/**
	 * The file path of a content URI from the media store (its _data column). Throws when the
	 * URI has none, e.g. a file URI; callers then fall back to the URI's own path.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		try {
			// With no row, getString throws; getPath catches that.
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			cursor.close();
		}
	}

	/** The file path of a picked file or media URI, or "" when it has none. */
	public static String getPath(Context context, Uri uri) {
		// A file URI carries its path itself and has no media store row.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		try {
			String path = getRealPathFromURI(context, uri);
			return path == null ? "" : path;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void delete(String path) {
		// The result is ignored, so a missing file is no error.
		new File(path).delete();
	}

	/** The app's folder for pictures it takes or receives. */
	static File getImageDir(Context context) {
		// An app-specific folder, which is removed with the app.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** A file URI in the app's picture folder for the camera to write a new photo to. */
	public static Uri getOutputImageUri(Context context) {
		// Named by the current millisecond.
		return Uri.fromFile(new File(getImageDir(context), "IMG_" + System.currentTimeMillis() + ".jpg"));
	}
}
