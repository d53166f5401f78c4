/*
 * Checked exception whose message is the text shown to the user. The factories cover a failed
 * connection, a non-success HTTP code (with no cause) and a data parse error, and makeToast shows
 * the message.
 */
package com.elmelor.app.main;

import android.content.Context;
import android.widget.Toast;

/**
 * 应用异常：网络、服务器返回码或数据解析出错，message 为给用户看的提示
 */
public class AppException extends Exception {

	private AppException(String message, Exception cause) {
		super(message, cause);
	}

	public static AppException network(Exception e) {
		return new AppException("网络连接失败，请检查网络设置", e);
	}

	public static AppException http(int code) {
		return new AppException("网络异常，错误码：" + code, null);
	}

	public static AppException json(Exception e) {
		return new AppException("数据解析异常", e);
	}

	public void makeToast(Context ctx) {
		Toast.makeText(ctx, getMessage(), Toast.LENGTH_SHORT).show();
	}
}
