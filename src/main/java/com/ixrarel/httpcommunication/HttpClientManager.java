/*
 * A lazily created singleton that caps concurrent request threads at MAX_CLINETS (5). Runnables
 * wait in a FIFO queue, and each finished runnable frees its slot and starts the next one in line.
 */
package com.ixrarel.httpcommunication;

import java.util.ArrayList;
import java.util.List;

public class HttpClientManager {
	
	public static final int MAX_CLINETS = 5;
	private static HttpClientManager instance;
	
	private List<Runnable> active = new ArrayList<Runnable>() ;
	private List<Runnable> queue = new ArrayList<Runnable>() ;
	
	public static HttpClientManager getInstance() {
		if(instance==null) {
			instance = new HttpClientManager();
		}
		return instance;
	}
	
	public void pushRunnale(Runnable runnable) {
		queue.add(runnable);
		// The queue head is what starts, not necessarily this runnable. With five active, a sixth
		// stays queued until doRunnableComplete runs.
		if(active.size()<MAX_CLINETS) {
			startNext();
		}
	}
	
	public void startNext() {
		if(!queue.isEmpty()) {
			Runnable runnable = queue.get(0);
			queue.remove(0);
			active.add(runnable);
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}
	
	public void doRunnableComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

}
