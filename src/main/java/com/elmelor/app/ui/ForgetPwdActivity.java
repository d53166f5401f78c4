/*
 * Password-recovery screen whose action button checks the phone and code fields in order. The
 * first failed check shows a tip and stops; when both pass, a progress dialog is shown.
 */
package com.elmelor.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;

public class ForgetPwdActivity extends BaseActivity {

	EditText txt_forgetpwd_phone;
	EditText txt_forgetpwd_sms;
	TextView tv_forgetpwd_smssend;
	Button btn_forgetpwd_action;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.forgetpwd_activity);
		setTitle("找回密码");
		
		txt_forgetpwd_phone = (EditText)findViewById(R.id.txt_forgetpwd_phone);
		txt_forgetpwd_sms = (EditText)findViewById(R.id.txt_forgetpwd_sms);
		btn_forgetpwd_action = (Button)findViewById(R.id.btn_forgetpwd_action);
		
		/**
		 * 找回密码
		 */
		btn_forgetpwd_action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counts characters, not digits, so the phone field must hold exactly 11
				// characters and the code field exactly 6 to get past these checks.
				if(txt_forgetpwd_phone.getText().length()!=11){
					showTip("请正确填写您的手机号");
					return;
				}
				if(txt_forgetpwd_sms.getText().length()!=6){
					showTip("请填写6位数字验证码");
					return;
				}
				
				showProgress("找回密码...");
				
			}
			
		});
		
	}
	
}
