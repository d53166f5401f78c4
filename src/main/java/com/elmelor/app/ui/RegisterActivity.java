/*
 * Registration screen that checks the form locally before calling the server. The register button
 * validates, in order, an 11-character phone, a non-empty nickname, a password of 6 to 18
 * characters and a non-empty SMS code. It then calls AppContext.register on a background thread
 * and reports back to a main-thread Handler with codes 1, 0 and -1. On success it saves the login
 * info, clears cookies, broadcasts LoginSuccessAction and finishes screens through AppManager. The
 * "send code" text requests an SMS code for the phone number using the same thread-and-handler
 * pattern.
 */
package com.elmelor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.ApiClient;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.main.AppManager;
import com.elmelor.app.model.LoginSession;
import com.elmelor.app.model.ResultBean;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity{

	Button btn_reg_action,btn_reg_note; 
	EditText txt_reg_phone,txt_reg_nickname,txt_reg_password,txt_reg_sms;
	 TextView  tv_reg_smssend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.register_activity);
        setTitle("注册");
        
        btn_reg_action = (Button) findViewById(R.id.btn_reg_action);
        btn_reg_note = (Button) findViewById(R.id.btn_reg_note);
        txt_reg_phone=(EditText)findViewById(R.id.txt_reg_phone);
        txt_reg_nickname=(EditText)findViewById(R.id.txt_reg_nickname);
        txt_reg_password=(EditText)findViewById(R.id.txt_reg_password);
        txt_reg_sms=(EditText)findViewById(R.id.txt_reg_sms);
        tv_reg_smssend=(TextView)findViewById(R.id.tv_reg_smssend);
        
        btn_reg_action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in order and only the first failure shows a tip. For example, a
				// 10-character phone gives the phone tip even if every other field is empty. Only
				// the length is checked, not whether the characters are digits.
				if(txt_reg_phone.getText().length()!=11)
				{
					showTip( "请正确填写您的手机号");
				}else if(txt_reg_nickname.getText().length()==0)
				{
					showTip( "请正确填写您的昵称");
				}else if(txt_reg_password.getText().length()<6||txt_reg_password.getText().length()>18)
				{
					showTip( "请正确填写您的密码");
				}else if(txt_reg_sms.getText().length()==0)
				{
					showTip( "请填写短信验证码");
				}else
				{
					showProgress("正在注册...");
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							dismissProgress();
							// A successful session clears API cookies, notifies listeners of
							// LoginSuccessAction, finishes LoginActivity by class and then calls
							// the no-argument finishActivity.
							if (msg.what == 1) {
								LoginSession loginSession = (LoginSession) msg.obj;
								if (loginSession != null) {
									ApiClient.cleanCookie();
									UIHelper.ToastMessage(getApplication(), "注册成功！您可以开始使用了");
									Intent intentLoginSuccess = new Intent();
									intentLoginSuccess.setAction(DataContracts.LoginSuccessAction);
									sendBroadcast(intentLoginSuccess); 
									AppManager.getAppManager().finishActivity(LoginActivity.class);
									AppManager.getAppManager().finishActivity(); 
								}
							} else if (msg.what == 0) {
								// Both failure branches call showbtn_left before showing the
								// error.
								showbtn_left();
								UIHelper.ToastMessage(RegisterActivity.this, "注册失败" + msg.obj);
							} else if (msg.what == -1) {
								showbtn_left();
								((AppException) msg.obj).makeToast(RegisterActivity.this);
							}
						}
					};
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								AppContext ac = (AppContext) getApplication();
								// The field text is read on this worker thread, after validation
								// has passed on the main thread.
								LoginSession loginSession = ac.register(
									txt_reg_phone.getText().toString(),txt_reg_nickname.getText().toString(),
									txt_reg_password.getText().toString(),
									txt_reg_sms.getText().toString());
								// Login info is saved only when the session reports success.
								// Otherwise it is cleared, and the server message becomes the
								// object for what 0.
								if (loginSession.isSuccess()) {
									ac.saveLoginInfo(loginSession);
									msg.what = 1;
									msg.obj = loginSession;
								} else {
									ac.cleanLoginInfo();
									msg.what = 0;
									msg.obj = loginSession.getMsg();
								}
							} catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							handler.sendMessage(msg);
						}
					}.start();
				}
				
			}
		});
        
        tv_reg_smssend.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Only the phone length is checked before requesting a code, and it is the same
        		// 11-character rule as registration.
        		if(txt_reg_phone.getText().length()!=11)
				{
					showTip( "请正确填写您的手机号");
				}else
				{
					showProgress("正在发送验证码...");
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							dismissProgress();
							if (msg.what == 1) {
								UIHelper.ToastMessage(RegisterActivity.this, "发送验证码成功，请注意查收");
							} else if (msg.what == 0) {
								UIHelper.ToastMessage(RegisterActivity.this, "发送失败" + msg.obj);
							} else if (msg.what == -1) {
								((AppException) msg.obj).makeToast(RegisterActivity.this);
							}
						}
					};
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								AppContext ac = (AppContext) getApplication();
								ResultBean result = ac.sendCode(
									txt_reg_phone.getText().toString());
								// On success the ResultBean is attached but the handler only shows
								// a toast. On failure, login info is cleared and the message text
								// is passed on for the toast.
								if (result.isSuccess()) { 
									msg.what = 1;
									msg.obj = result;
								} else {
									ac.cleanLoginInfo();
									msg.what = 0;
									msg.obj = result.getMsg();
								}
							} catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
 
	}

	

}
