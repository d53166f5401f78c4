/*
 * Shows a fixed screen: it sets a content layout and a title and has no other behavior.
 */
package com.elmelor.app.ui;

import android.os.Bundle;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;

public class MyCodeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.mycode_activity);
        setTitle("我的代码");
	}
}
