/*
 * A Handler that turns the DO_START, DO_ERROR and DO_SUCCEED messages posted by HttpClientUtils
 * into UI feedback. It shows a progress dialog when a request starts and dismisses it on error or
 * on success. The protected succeed method receives the response body, so a subclass can act on
 * it.
 */
package com.ixrarel.httpcommunication;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class HttpClientHandler extends Handler{

	private ProgressDialog progressDialog ;
	private Context context;
	
	public HttpClientHandler(Context mcontext) {
		this.context = mcontext;
	}
	
	protected void startClient() {
		// A new dialog is created only if none is showing, so overlapping starts reuse the visible
		// one.
		if(progressDialog==null||!progressDialog.isShowing())
		progressDialog = ProgressDialog.show(context, 
				"Please Wait...", "processing...", true);
		Log.d("mps","Http connection Start...");
	}
	
	protected void succeed(String result) {
		if(progressDialog!=null&&progressDialog.isShowing())
		progressDialog.dismiss();
	}
	
	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case HttpClientUtils.DO_START:
			startClient();
			break;
		case HttpClientUtils.DO_ERROR:
			if(progressDialog!=null&&progressDialog.isShowing())
			progressDialog.dismiss();
			// For DO_ERROR, obj must be the Exception sent from HttpClientUtils.run.
			Exception e = (Exception)msg.obj;
			e.printStackTrace();
			Log.e("mps", "Error:" + e.getMessage());
			break;
		case HttpClientUtils.DO_SUCCEED:
			// For DO_SUCCEED, obj is the response body that processEntity decoded into a String.
			String result = (String)msg.obj;
			Log.d("mps", "Http return :"+result);
			succeed(result);
			break;
		}
	}
	
}
