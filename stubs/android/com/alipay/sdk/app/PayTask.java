package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask: a billing stand-in, no payment is made and nothing is sent.
 * pay() answers in the SDK's result form and always says unpaid (resultStatus 6001, cancelled by the
 * user), unless a test's own call to answerPaidForTest(true) made it answer paid (9000). Nothing in
 * the app, the launcher or the settings sets it.
 */
public class PayTask {

	private static volatile boolean answerPaid = false;

	public PayTask(Activity activity) {
	}

	/** For tests only: true makes pay() answer paid, false (the default) unpaid. */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public String pay(String orderInfo) {
		if (answerPaid)
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		return "resultStatus={6001};memo={user cancelled};result={}";
	}
}
