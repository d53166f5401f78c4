/*
 * A RadioButton that adds no behaviour; its only constructor takes an AttributeSet, so it is
 * created by layout inflation.
 */
package com.elmelor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 底部菜单的切换按钮
 */
public class PengRadioButton extends RadioButton {

	public PengRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
