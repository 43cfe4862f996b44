/*
 * Runs one GET or POST request on a worker thread and reports its progress to a Handler. A call to
 * get or post stores the method, URL and form data on the instance and queues the instance with
 * HttpClientManager. When its thread runs, it sends DO_START, executes the request with a
 * five-second connection timeout, and then sends either DO_SUCCEED with the body string or
 * DO_ERROR with the exception. Finally it shuts down its own client and tells the manager to start
 * the next queued request.
 */
package com.ixrarel.httpcommunication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * @describle:HttpClient客户端请求
 */
public class HttpClientUtils implements Runnable{
	
	/**
	 * Http返回
	 */
	public static final int DO_START = 0;		// 开始连接
	public static final int DO_ERROR = 1;		// HTTP异常
	public static final int DO_SUCCEED = 2;		// 返回报文成功

	public static final int GET = 0;
	public static final int POST = 1;
	
	public static final String TAG = "mps";
	
	private HttpClient httpClient;

	private String url;
	private List<NameValuePair> data;
	private int method;
	
	private Handler handler ;
	
	public HttpClientUtils() {
		// Android's no-argument Handler binds to the calling thread's Looper, so this constructor
		// must be called on a thread that has one.
		this(new Handler());
	}
	
	public HttpClientUtils(Handler _handler) {
		this.handler = _handler;
	}
	
	/**
	 * The instance holds one request's settings at a time; calling this again before run starts
	 * overwrites them.
	 */
	public void createRunnable(int _method, String _url, List<NameValuePair> _data) {
		Log.d(TAG, "method:"+_method+" ,url:"+_url+" ,data:"+_data);
		this.method = _method;
		this.url = _url;
		this.data = _data;
		HttpClientManager.getInstance().pushRunnale(this);
	}
	
	/**
	 * 发送一次get方式的http请求
	 * @param url
	 */
	public void get(String url){ 
		createRunnable(GET, url, null);      
    }  
	
	/**
	 * 发送一次post方式的http请求
	 * @param url
	 * @param data K-V,表单数据
	 */
	public void post(String url, List<NameValuePair> data) {
		createRunnable(POST, url, data);
	}
	
	@Override
	public void run() {
		/***************开始连接**************/
		handler.sendMessage(Message.obtain(handler, DO_START) );
		httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		try {
			HttpResponse response = null;
			// If method is neither GET nor POST, response stays null, and the getEntity call below
			// throws; the exception is then reported as DO_ERROR.
			switch (method) {
			case GET:
				HttpGet httpGet = new HttpGet(url);
				response = httpClient.execute(httpGet);
				break;
			case POST:
				HttpPost httpPost = new HttpPost(url);	
				UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(data,"UTF-8");
				httpPost.setEntity(postEntity);
				response = httpClient.execute(httpPost);
				break;
			}
			/***************获取返回结果**************/
			processEntity(response.getEntity());
		} catch (Exception e) {
			/***************HTTP异常处理**************/
			handler.sendMessage( Message.obtain(handler, DO_ERROR,e) );
		}
		// Reached after both the success path and the error path, so each request's client is shut
		// down.
		httpClient.getConnectionManager().shutdown();
		// This releases the manager slot and starts the next queued request; without it, the slot
		// would stay occupied.
		HttpClientManager.getInstance().doRunnableComplete(this);
	}

	/***************返回处理**************/
	private void processEntity(HttpEntity entity) throws Exception{
		byte[] data = EntityUtils.toByteArray(entity);
		// Decodes the bytes with the platform default charset.
		String json = new String(data);
		handler.sendMessage( Message.obtain(handler, DO_SUCCEED,json) );
	}
	
}
