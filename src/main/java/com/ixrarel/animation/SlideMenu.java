package com.ixrarel.animation;

import android.os.AsyncTask;
import android.os.Handler;

import com.ixrarel.event.MessageType;

/**
 * Moves the side menu: execute(margin, speed) sends the handler message MessageType.slider, obj=step
 * (Integer) for each step of |speed| pixels (the last one smaller if needed) until margin
 * pixels are covered; the steps are negative when speed is.
 */
public class SlideMenu extends AsyncTask<Integer, Void, Void> {

	private static final int STEP_DELAY = 10;

	private Handler handler;

	public void setHandle(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		int margin = params[0];
		int speed = params[1];
		int moved = 0;
		// A margin of 0 or less sends no message.
		while (moved < margin) {
			// Example: margin 25, speed -10 sends -10, -10, -5.
			int step = Math.min(Math.abs(speed), margin - moved);
			moved += step;
			handler.obtainMessage(MessageType.slider, speed < 0 ? -step : step).sendToTarget();
			try {
				// The pause paces the steps so the slide is visible.
				Thread.sleep(STEP_DELAY);
			} catch (InterruptedException e) {
				// An interrupt only cuts this pause short; stepping goes on.
				e.printStackTrace();
			}
		}
		return null;
	}
}
