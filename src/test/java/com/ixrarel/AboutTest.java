/*
 * Robolectric tests for the about screen, the main menu's notice and share entries, and the
 * agreement link on the registration screen. They run against the ServerCase server. Each click
 * that opens a page is followed into the NoticeActivity it starts, where the title and the loaded
 * URL are checked. Pages from the local server are also fetched over HTTP to check their HTML
 * title. The feedback test covers both the refusal on the device and what the server recorded.
 */
package com.ixrarel;

import static com.ixrarel.AccountTest.type;
import static com.ixrarel.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ixrarel.activity.AboutUsActivity;
import com.ixrarel.activity.LoginActivity;
import com.ixrarel.activity.MainActivity;
import com.ixrarel.activity.NoticeActivity;
import com.ixrarel.activity.ProblemFeedBackActivity;
import com.ixrarel.httpcommunication.GetCommand;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** About (update, usage notes, feedback, score), the service notice, the agreement, sharing. */
public class AboutTest extends ServerCase {

	/** Opens the page screen the activity started; returns the URL its WebView loaded, after checking the title. */
	private static String page(Activity from, String title) {
		// The NoticeActivity is built from the intent the source screen started, so that intent's
		// extras decide its title and URL.
		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		assertEquals(title, ProfileTest.text(notice, R.id.title));
		return shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/**
	 * Reads the whole response body as UTF-8 so that the Chinese titles compare correctly.
	 */
	private static String served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aboutUpdateUsageNotesAndScore() throws Exception {
		loggedIn();
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		about.findViewById(R.id.update_check_layout).performClick();
		// The reply to the update check arrives asynchronously, so the test waits for the toast
		// rather than reading it at once.
		waitForToast("当前已是最新版本");

		about.findViewById(R.id.use_know_layout).performClick();
		String notes = page(about, "使用须知");
		assertEquals("http://127.0.0.1:35000/QuickTyre/price.html", notes);
		assertTrue(served(notes).contains("<title>价格与使用须知</title>"));

		about.findViewById(R.id.application_score_layout).performClick();
		// The score page is only checked by its URL; it is not fetched.
		assertEquals(GetCommand.ScoreUrl, page(about, "应用评分"));
	}

	/** Empty feedback is refused; sent feedback is the server's. */
	@Test
	public void feedback() throws Exception {
		loggedIn();
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		about.findViewById(R.id.problem_feedback_layout).performClick();
		final ProblemFeedBackActivity feedback = Robolectric.buildActivity(ProblemFeedBackActivity.class,
				shadowOf(about).getNextStartedActivity()).setup().get();
		// Confirming with no content must be refused on the device, before any request is sent.
		feedback.findViewById(R.id.btn_confirm).performClick();
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertTrue(server.feedback().isEmpty());

		// The quote and the newline check that the text reaches the server unchanged through JSON
		// escaping.
		type(feedback, R.id.feedback_contents_edit, "师傅来得很快，\"赞\"\n下次再约");
		feedback.findViewById(R.id.btn_confirm).performClick();
		// The thank-you toast is read only after the screen has closed, once the server's reply
		// has been handled.
		waitFor("the screen to close", feedback::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = server.feedback().get(0);
		assertEquals("师傅来得很快，\"赞\"\n下次再约", sent.get("content"));
		assertEquals(server.user(MOBILE).user_id, sent.get("uid"));
	}

	@Test
	public void serviceNoticeFromMenu() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_notice_layout).performClick();
		String notice = page(main, "服务公告");
		assertEquals("http://127.0.0.1:35000/QuickTyre/notice.html", notice);
		assertTrue(served(notice).contains("<title>服务公告</title>"));
	}

	@Test
	public void agreementFromRegistration() throws Exception {
		// The "register" logintype opens the registration form, which carries the agreement link.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("logintype", "register")).setup().get();
		login.findViewById(R.id.register_read_and_agree).performClick();
		String agreement = page(login, "软件使用协议");
		assertEquals("http://127.0.0.1:35000/QuickTyre/agreement.html", agreement);
		assertTrue(served(agreement).contains("<title>快洁洗车软件使用协议</title>"));
	}

	/** The menu's share hands the app's text and download link to the share chooser. */
	@Test
	public void shareApp() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_share_layout).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.share), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// endsWith is used because the download link is appended to the share text.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.carwash-app.example/resources/appdownload.html"));
	}
}
