/*
 * Static helpers that show a short toast or start an activity from a given Context. The private
 * show overloads build an explicit Intent for the target class and start it. One overload adds a
 * single int extra under a name such as product_id, order_id or address_id. showCapture instead
 * sends an implicit intent identified only by its action.
 */
package com.elmelor.app.common;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elmelor.app.ui.AboutActivity;
import com.elmelor.app.ui.CartActivity;
import com.elmelor.app.ui.FeedbackActivity;
import com.elmelor.app.ui.LoginActivity;
import com.elmelor.app.ui.MyAddressActivity;
import com.elmelor.app.ui.MyAddressEditActivity;
import com.elmelor.app.ui.MyCodeActivity;
import com.elmelor.app.ui.MyOrderActivity;
import com.elmelor.app.ui.MyOrderInfoActivity;
import com.elmelor.app.ui.MySignActivity;
import com.elmelor.app.ui.ProductInfoActivity;

/**
 * 提示和界面跳转
 */
public class UIHelper {

	/**
	 * Uses LENGTH_SHORT, and must be called on a thread with a Looper, such as the UI thread, as
	 * Toast requires.
	 */
	public static void ToastMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	private static void show(Context context, Class<?> activity, String extraName, int extra) {
		Intent intent = new Intent(context, activity);
		intent.putExtra(extraName, extra);
		context.startActivity(intent);
	}

	private static void show(Context context, Class<?> activity) {
		context.startActivity(new Intent(context, activity));
	}

	public static void showLogin(Context context) {
		show(context, LoginActivity.class);
	}

	public static void showMyCode(Context context) {
		show(context, MyCodeActivity.class);
	}

	public static void showMySign(Context context) {
		show(context, MySignActivity.class);
	}

	public static void showAbout(Context context) {
		show(context, AboutActivity.class);
	}

	public static void showFeedback(Context context) {
		show(context, FeedbackActivity.class);
	}

	public static void showMyOrder(Context context) {
		show(context, MyOrderActivity.class);
	}

	public static void showCart(Context context) {
		show(context, CartActivity.class);
	}

	public static void showMyAddress(Context context) {
		show(context, MyAddressActivity.class);
	}

	public static void showProductInfo(Context context, int product_id) {
		show(context, ProductInfoActivity.class, "product_id", product_id);
	}

	public static void showOrderInfo(Context context, int order_id) {
		show(context, MyOrderInfoActivity.class, "order_id", order_id);
	}

	public static void showMyAddressEdit(Context context, int address_id) {
		// Passing 0 opens the editor to add a new address, matching AppContext.edit_address, where
		// id 0 means add. ConfirmOrderActivity calls it this way.
		show(context, MyAddressEditActivity.class, "address_id", address_id);
	}

	/** 交给扫码应用扫描二维码、条形码 */
	public static void showCapture(Context context) {
		// No target class is named, so Android picks an app that handles this action. If none is
		// installed, startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent("com.google.zxing.client.android.SCAN"));
	}
}
