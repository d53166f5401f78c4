/*
 * A full-width popup shown at the bottom of an activity's window, with content that a subclass
 * builds from the given data. The constructor builds that view, then sets a wrap-content height, a
 * transparent background and focus.
 */
package com.elmelor.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 从窗口底部弹出的菜单，内容由子类根据 data 生成
 */
public abstract class BottomPushPopupWindow<T> extends PopupWindow {

	public BottomPushPopupWindow(Context context, T data) {
		super(context);
		// Calls the subclass method before the subclass's own field initializers have run, so it
		// can rely only on the data argument.
		setContentView(generateCustomView(data));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0));
		setFocusable(true);
	}

	protected abstract View generateCustomView(T data);

	public void show(Activity activity) {
		showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
}
