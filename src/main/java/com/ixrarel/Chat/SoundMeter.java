package com.ixrarel.Chat;

import android.media.MediaRecorder;

/**
 * Records the microphone into a file (AAC) between start(name) and stop().
 */
public class SoundMeter {

	private MediaRecorder mRecorder = null;

	public void start(String name) {
		// A second start while recording is ignored, and the first file keeps recording.
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(name);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On any setup failure the recorder is freed and cleared, so a later start can try
			// again.
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// too short to hold any sound
			e.printStackTrace();
		}
		// Release runs even when stop threw, so the recorder is always freed and cleared.
		mRecorder.release();
		mRecorder = null;
	}
}
