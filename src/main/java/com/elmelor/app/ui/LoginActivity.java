/*
 * Checks the typed phone number and password, then runs the login call on a background thread and
 * hands the outcome to a Handler on the UI thread. The worker thread and the Handler share only
 * the Message they pass, whose what field holds 1 for success, 0 for a refusal from the server and
 * -1 for an AppException. On success the Handler sends the login-success broadcast and opens
 * MainActivity. On the other two outcomes it shows a toast and leaves the form in place so the
 * user can retry.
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

//登录界面
public class LoginActivity extends BaseActivity {

	Button btn_login_action;
	EditText txt_login_phone;
	EditText txt_login_password;
	
	TextView tv_login_reg;
	TextView tv_login_forgetpwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.login_activity);
		setTitle("登录");
		
		txt_login_phone = (EditText)findViewById(R.id.txt_login_phone);
		txt_login_password=(EditText)findViewById(R.id.txt_login_password);
		btn_login_action=(Button)findViewById(R.id.btn_login_action);
		btn_login_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String mobile= txt_login_phone.getText().toString();
				final String password = txt_login_password.getText().toString();
				
				// Only the length is checked: exactly 11 characters of any kind pass, and a 10- or
				// 12-character entry stops here with a tip.
				if(mobile.length()!=11){
					showTip("请正确填写您的手机号");
					return;
				}
				// The accepted range is 6 to 18 characters inclusive, so "abcde" (5) or a
				// 19-character entry is rejected before any network work starts.
				if(password.length()<6||password.length()>18){
					showTip("请正确填写您的密码");
					return;
				}
				
				//显示登录信息
				showProgress("登录中...");
				
				// The Handler is created on the click, which runs on the UI thread, so
				// handleMessage also runs there and may touch views and dismiss the progress
				// dialog.
				final Handler handler=new Handler(){
					public void handleMessage(Message msg) {
		    				 dismissProgress();
		    				
		    				 if(msg.what == 1){
		    					 LoginSession loginSession=(LoginSession) msg.obj;
		    					 // A null session with what==1 only dismisses the progress dialog
		    					 // and does nothing else.
		    					 if(loginSession!=null){
		    						 ApiClient.cleanCookie();
		    						 UIHelper.ToastMessage(getApplication(), "登录成功！您可以开始使用了");
		    						 //下面发送一个登录成功的广播
		    						 Intent intentLoginSuccess=new Intent();
		    						 intentLoginSuccess.setAction(DataContracts.LoginSuccessAction);
		    						 LoginActivity.this.sendBroadcast(intentLoginSuccess);
		    						 //激活主页
		    						 Intent mainIntent=new Intent(LoginActivity.this,MainActivity.class);
		    						 startActivity(mainIntent);
		    						 AppManager.getAppManager().finishActivity();
		    					 }
		    				 }else if(msg.what == 0){
		    					 showbtn_left();
		    					 UIHelper.ToastMessage(LoginActivity.this, "登录失败，"+msg.obj);
		    					
		    				 }else if(msg.what==-1){
		    					 showbtn_left();
		    					 ((AppException)msg.obj).makeToast(LoginActivity.this);
		    	             }
		        	}
				};
				// Login blocks on the network, so it runs off the UI thread; every path through
				// run ends in exactly one sendMessage.
				new Thread(){
					@Override
					public void run() {
						Message msg=new Message();
						try{
							AppContext ac=(AppContext)getApplication();
							LoginSession loginSession=ac.login(mobile,password);
							// The session is saved before the message is posted, so the stored
							// login is in place by the time the UI thread broadcasts success.
							if(loginSession.isSuccess()){
								ac.saveLoginInfo(loginSession);
								msg.what=1;
								msg.obj=loginSession;
							}else{
								 ac.cleanLoginInfo();
			                     msg.what = 0;
			                     // The server's message becomes msg.obj and is appended to the
			                     // failure toast.
			                     msg.obj = loginSession.getMsg();
							}
						}catch(AppException e){
							 e.printStackTrace();
					         msg.what = -1;
					         // The exception itself travels in msg.obj so the Handler can call
					         // makeToast on it.
					         msg.obj = e; 
						}
							 handler.sendMessage(msg);
					}
				}.start();
			}
		});
		
		tv_login_reg=(TextView)findViewById(R.id.tv_login_reg);
		tv_login_forgetpwd=(TextView)findViewById(R.id.tv_login_forgetpwd);
		
		tv_login_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(intent);
			}
		});
		
		tv_login_forgetpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(LoginActivity.this,ForgetPwdActivity.class);
				startActivity(intent);
			}
		});
	}

}
