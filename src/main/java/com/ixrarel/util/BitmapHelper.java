package com.ixrarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Images travel in chat messages as Base64 of a JPEG.
 */
public class BitmapHelper {

	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;
	private static final int QUALITY = 80;

	/** The image at path, scaled down by a power of two while it stays at least 480x800; null if it cannot be decoded. */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so the sample size is chosen before any pixels are
		// decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options) {
		int inSampleSize = 1;
		// Halves only while both sides stay at or above the limits. Example: 2000x3000 gives 2
		// (1000x1500), because 4 would leave a height of 750. An unreadable file reports sizes
		// below the limits, so the result is 1.
		while (options.outWidth / (inSampleSize * 2) >= MAX_WIDTH
				&& options.outHeight / (inSampleSize * 2) >= MAX_HEIGHT) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** The largest centred circle of the bitmap, outside it transparent. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The square's side is the shorter side, centred. Example: 300x400 gives size 300, left 0,
		// top 50.
		int size = Math.min(width, height);
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Starts fully transparent so everything outside the circle stays clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF000000);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was drawn, so the circle must be
		// drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** Base64 of the picked image (a content or file URI), scaled down as getSmallBitmap does. */
	public static String bitmapToString(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A content stream cannot be rewound, so the URI is opened once for the size and again for
		// the pixels.
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = calculateInSampleSize(options);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		try {
			return toBase64(BitmapFactory.decodeStream(in, null, options));
		} finally {
			in.close();
		}
	}

	/** Base64 of the image file at path, scaled down as getSmallBitmap does. */
	public static String bitmapToString2(String path) {
		return toBase64(getSmallBitmap(path));
	}

	private static String toBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		// NO_WRAP keeps the text on one line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** Writes a received Base64 image into a new file in the app's picture folder; returns its full path. */
	public static String stringtoBitmap(Context context, String image) throws IOException {
		// createTempFile picks a new name each time, so received images never overwrite one
		// another.
		File file = File.createTempFile("IMG_", ".jpg", FileUtils.getImageDir(context));
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(Base64.decode(image, Base64.DEFAULT));
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}
}
