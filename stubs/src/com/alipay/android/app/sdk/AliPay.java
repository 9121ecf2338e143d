// Stand-in for the Alipay SDK, which can't be had here: no payment can be made, so pay()
// answers that the user cancelled (6001), in the SDK's result format. Only a test's own call
// to answerNextPaid() makes the next answer paid.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class AliPay {

	private static final AtomicBoolean nextPaid = new AtomicBoolean(false);

	/**
	 * Both arguments are ignored; the real SDK uses the activity to show its payment screen.
	 */
	public AliPay(Activity activity, Handler handler) {
	}

	/** For tests only: the next pay() call, and only that one, answers paid (9000). */
	public static void answerNextPaid() {
		nextPaid.set(true);
	}

	public String pay(String orderInfo) {
		if (nextPaid.getAndSet(false)) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
