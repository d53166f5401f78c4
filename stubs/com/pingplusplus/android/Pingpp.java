/*
 * Pingpp: a plain stand-in for the Ping++ payment SDK (no registry serves it; payments cannot be made
 * here). createPayment hands the charge to PaymentActivity, which answers through onActivityResult.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {

	public static final int REQUEST_CODE_PAYMENT = 241;

	public static void createPayment(Activity activity, String charge) {
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra("charge", charge);
		activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
}
