/*
 * Lazily builds one shared Apache DefaultHttpClient with a ten-second connection timeout, along
 * with a one-permit fair semaphore, and keeps both in static fields. Only the first getInstance
 * call runs the constructor, so the Context passed then is the one kept and later Contexts are
 * ignored.
 */
package com.ixrarel.httpcommunication;

import android.content.Context;

import java.util.concurrent.Semaphore;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DeeperDefaultHttpClient {
	
	private static DefaultHttpClient httpclient;
	private static DeeperDefaultHttpClient INSTANCE;
	private static Semaphore available;
	
	private Context context;
	
	private static final int TIMEOUT_MILLISEC = 10000;     
	
	private DeeperDefaultHttpClient(Context mcontext) {
		context = mcontext;
		httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		available = new Semaphore(1,true);
	}
	
	public static DeeperDefaultHttpClient getInstance(Context mcontext) {
		if(INSTANCE==null)
		{
			INSTANCE = new DeeperDefaultHttpClient(mcontext);
		}
		return INSTANCE;
	}

}
