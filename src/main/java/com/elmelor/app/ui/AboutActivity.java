/*
 * Shows a static about screen by loading about_activity into the base activity's content area and
 * setting its title.
 */
package com.elmelor.app.ui;

import android.os.Bundle;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;

public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.about_activity);
		this.setTitle("关于代字行");
	}
}
