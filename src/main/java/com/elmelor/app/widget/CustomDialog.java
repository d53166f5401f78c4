/*
 * Adds a setContentView to AlertDialog.Builder that sets a custom view and returns this Builder,
 * so chained calls keep the subclass type.
 */
package com.elmelor.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * 提示框：Builder 设置标题、内容或自定义视图和两个按钮，按钮的监听收到该对话框
 */
public class CustomDialog {

	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		public Builder setContentView(View view) {
			setView(view);
			return this;
		}
	}
}
