/*
 * Collects free-text feedback. Tapping the box clears the placeholder text, and Submit rejects
 * empty or placeholder input. Otherwise Submit shows a progress dialog while a background thread
 * posts a result code to a Handler. The Handler closes the dialog and then acts on the code: 1
 * toasts success and finishes, 0 toasts failure, and -1 toasts the carried AppException.
 */
package com.elmelor.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppException;

/**
 * 用户意见反馈界面
 */
public class FeedbackActivity extends BaseActivity {

	EditText txt_feedback_input;
	Button btn_feedback_submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.feedback_activity);
		setTitle("意见反馈");
		
		txt_feedback_input = (EditText)findViewById(R.id.txt_feedback_input);
		btn_feedback_submit = (Button)findViewById(R.id.btn_feedback_submit);
		
		txt_feedback_input.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the exact placeholder string is cleared; any other text the user typed is
				// kept.
				if (txt_feedback_input.getText().toString().equals("请输入您宝贵的意见")) {
					txt_feedback_input.setText("");
				}
			}
			
		});
		
		btn_feedback_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text equal to the placeholder counts as empty, so the untouched hint can't be
				// submitted.
				if (txt_feedback_input.getText().length()==0 || 
						txt_feedback_input.getText().toString().equals("请输入您宝贵的意见")) {
					UIHelper.ToastMessage(v.getContext(), "请输入意见内容");
					return;
				}
				
				showProgress("提交中...");
				// Built on the main thread inside this click handler, so handleMessage and its
				// dialog and toast calls run there.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						dismissProgress();
						if (msg.what == 1) {
							 UIHelper.ToastMessage(getApplication(), "提交意见成功");
							 finish();
						 }
						 else if(msg.what ==0){
							 UIHelper.ToastMessage(FeedbackActivity.this, "提交意见失败");
						 }
						 else if(msg.what == -1){
							 showbtn_left();
							 ((AppException)msg.obj).makeToast(FeedbackActivity.this);
						 }
					}
			    };
			    
			    new Thread(){
			    	public void run() {
			    		// Waits two seconds, then reports code 1; an exception instead sets -1 and
			    		// travels to the Handler in msg.obj.
			    		Message msg = new Message();
			    		try {
			    			try {
			    				Thread.sleep(2000);
			    			} catch (InterruptedException e) {
			    				e.printStackTrace();
			    			}
			    			msg.what = 1;
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    			msg.what = -1;
			    			msg.obj = e;
			    		}
			    		handler.sendMessage(msg);
			    	}
			    }.start();
				
			}
			
		});
	
		
	}
}
