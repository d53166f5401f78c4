/*
 * PaymentActivity: a plain stand-in for the Ping++ SDK's payment screen. It answers at once with
 * RESULT_OK and "pay_result": "fail" when the charge is not a charge object (e.g. the server's
 * {"error":{"message":...}}), else "invalid", since no payment app is available here. It never
 * answers "success".
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String charge = getIntent().getStringExtra("charge");
		JSONObject json = null;
		try {
			json = new JSONObject(charge == null ? "" : charge);
		} catch (JSONException e) {
			json = null;
		}
		Intent result = new Intent();
		if (json != null && "charge".equals(json.optString("object"))) {
			result.putExtra("pay_result", "invalid");
			result.putExtra("error_msg", "当前环境没有可用的支付应用");
			result.putExtra("extra_msg", json.optString("channel"));
		} else {
			String message = "支付凭据无效";
			JSONObject error = json == null ? null : json.optJSONObject("error");
			if (error != null && error.optString("message").length() > 0) {
				message = error.optString("message");
			}
			result.putExtra("pay_result", "fail");
			result.putExtra("error_msg", message);
			result.putExtra("extra_msg", "");
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
