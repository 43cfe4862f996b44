package com.ixrarel;

import static com.ixrarel.AccountTest.type;
import static com.ixrarel.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ixrarel.activity.ActivateActivity;
import com.ixrarel.activity.ChargeActivity;
import com.ixrarel.activity.UserInfoActivity;
import com.ixrarel.util.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A top-up code redeemed, a top-up paid online, both opened from the profile. */
public class TopUpTest extends ServerCase {

	/** A code credits its amount once; used again it is refused. */
	@Test
	public void redeemTopUpCode() throws Exception {
		loggedIn();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		info.findViewById(R.id.charge_card).performClick();
		ActivateActivity redeem = Robolectric.buildActivity(ActivateActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		// Code 100001 credits 50.0; a second use is refused and the balance stays 50.0.
		type(redeem, R.id.charge_activate_input, "100001");
		redeem.findViewById(R.id.activate_confirm).performClick();
		// The device keeps the cash as a string: "50.0" after the credit.
		waitFor("the new balance", () -> "50.0".equals(SettingsUtils.getCash(app)));
		assertEquals("充值成功，充值金额50.0元", ShadowToast.getTextOfLatestToast());
		assertEquals(50.0, server.user(MOBILE).balance, 0);

		redeem.findViewById(R.id.activate_confirm).performClick();
		waitForToast("充值码已使用");
		assertEquals(50.0, server.user(MOBILE).balance, 0);
	}

	/** The description is shown, an empty amount refused, and Alipay's unpaid answer leaves the balance. */
	@Test
	public void topUpOnlineUnpaid() throws Exception {
		loggedIn();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		info.findViewById(R.id.account_remain).performClick();
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		final TextView description = (TextView) charge.findViewById(R.id.charge_money_remark);
		waitFor("the description", () -> description.getText().toString().startsWith("1. 充值金额存入账户余额"));

		// With no amount typed, the refusal comes at once, with no wait for an answer.
		charge.findViewById(R.id.charge_confirm).performClick();
		assertEquals("充值金额不能为空！", ShadowToast.getTextOfLatestToast());
		type(charge, R.id.charge_money_input, "30");
		charge.findViewById(R.id.charge_confirm).performClick();
		waitForToast("充值未支付，余额未变。");
		assertEquals(0.0, server.user(MOBILE).balance, 0);
		// Unpaid leaves both sides at zero, the device's cash as "0".
		assertEquals("0", SettingsUtils.getCash(app));

		// a paid answer (only a test makes it) fetches the balance the payment's notice left on the server
		server.user(MOBILE).balance = 30;
		// The flag is static and shared; it is reset in finally so later tests get the unpaid
		// answer.
		PayTask.answerPaidForTest(true);
		try {
			charge.findViewById(R.id.charge_confirm).performClick();
			// The server's 30 shows on the device as "30.0".
			waitFor("the new balance", () -> "30.0".equals(SettingsUtils.getCash(app)));
			assertEquals("充值成功！", ShadowToast.getTextOfLatestToast());
		} finally {
			PayTask.answerPaidForTest(false);
		}
	}
}
