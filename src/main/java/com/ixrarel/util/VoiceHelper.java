package com.ixrarel.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Voice messages travel as Base64 of the recorded file.
 */
public class VoiceHelper {

	/** Base64 of the file at path, or null when it cannot be read. */
	public static String voiceToString(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end; it returns 0 only for an empty buffer, which never
			// happens here.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// NO_WRAP keeps the text on one line.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					// A failed close is ignored, because the content has already been read.
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Writes the voice into a new file in FileUtils.VoiceDir; returns its full path, or null when it cannot be written. */
	public static String stringToVoice(Context cxt, String voice) {
		File dir = new File(FileUtils.VoiceDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named by the current millisecond, with the .aac suffix.
		String path = FileUtils.VoiceDir + "/" + System.currentTimeMillis() + ".aac";
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(Base64.decode(voice, Base64.DEFAULT));
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					// A failed close is ignored, and the path is still returned.
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
