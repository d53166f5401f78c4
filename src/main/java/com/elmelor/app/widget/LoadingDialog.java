/*
 * A ProgressDialog whose setLoadText passes the text straight to setMessage.
 */
package com.elmelor.app.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中的进度框
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public void setLoadText(String text) {
		setMessage(text);
	}
}
