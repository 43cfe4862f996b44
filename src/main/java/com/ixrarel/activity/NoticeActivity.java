/*
 * Loads a single server page into a WebView and titles the screen after it; the back arrow and the
 * Back key both close the screen with a slide.
 */
package com.ixrarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrarel.R;
import com.ixrarel.httpcommunication.GetCommand;

/**
 * - 网页：服务公告、软件使用协议、使用须知、应用评分 -
 * The extra "data" chooses the page: agree, know, score; none is the service notice.
 */
public class NoticeActivity extends Activity implements View.OnClickListener {
	private ImageView imgBack;
	private TextView title;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_notice);
		imgBack = (ImageView) findViewById(R.id.ivBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		webView = (WebView) findViewById(R.id.webView);
		// With this default client, pages the WebView navigates to load inside it rather than in
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());

		String data = this.getIntent().getStringExtra("data");
		String url = GetCommand.NoticeUrl;
		// Comparing on the constant handles a missing extra: null matches nothing and falls
		// through to the service notice; "know" loads PriceUrl.
		if ("agree".equals(data)) {
			url = GetCommand.AgreeUrl;
			title.setText("软件使用协议");
		} else if ("know".equals(data)) {
			url = GetCommand.PriceUrl;
			title.setText("使用须知");
		} else if ("score".equals(data)) {
			url = GetCommand.ScoreUrl;
			title.setText("应用评分");
		} else {
			title.setText("服务公告");
		}
		webView.loadUrl(url);
	}

	private void activityFinish() {
		finish();
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed so the closing slide plays.
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack)
			activityFinish();
	}

}
