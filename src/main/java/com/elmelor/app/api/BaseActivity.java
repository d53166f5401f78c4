/*
 * Gives every screen a shared layout: a title bar with a left button, a right button and title
 * text, plus a root LinearLayout that receives each subclass's content. onCreate must run before
 * the other methods here, since it sets the layout, looks up these views and registers the
 * activity with AppManager. Subclasses call super.onCreate and then setContentLayout, setTitle and
 * the title bar helpers. At most one LoadingDialog is referenced at a time, alongside toast,
 * comma-split and device-id helpers.
 */
package com.elmelor.app.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmelor.app.R;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppManager;
import com.elmelor.app.widget.LoadingDialog;

public class BaseActivity extends Activity {

	protected LinearLayout root; // 根节点
	protected Button titlebarLeftButton; 
	protected Button titlebarRightButton; 
	protected TextView titlebarText; 
	private View contentView; // 内容区域
    
	private LoadingDialog progressDialog;
	
    protected AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.base_activity);
		// The cast throws unless the application object is an AppContext.
		appContext = (AppContext) getApplicationContext();
		
		// 添加Activity 控制类
		AppManager.getAppManager().addActivity(this);

		root = (LinearLayout)findViewById(R.id.root);
		titlebarLeftButton = (Button)findViewById(R.id.titlebar_left_button);
		titlebarRightButton = (Button)findViewById(R.id.titlebar_right_button);
		titlebarText = (TextView)findViewById(R.id.titlebar_title_text);
		// Fake bold draws the title with a synthetic bold stroke.
		TextPaint tp = this.titlebarText.getPaint(); 
		tp.setFakeBoldText(true);
		
		titlebarRightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
						
			}	
		});
		titlebarLeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The left button closes the current screen.
				finish();
			}	
		});
	}
	
	   /*
     * 更换背景
     * 
     * @param backgroundRes
     */
	public void setBackground(int backgroundRes) {
		root.setBackgroundResource(backgroundRes);
	}
	
	/**
	 * Inflated content fills the root in both directions, and its background is cleared so the
	 * root's background, set through setBackground, shows behind it. It is appended as the root's
	 * last child, so calling this twice stacks two content views.
	 */
	public void setContentLayout(int resId) {
		//Get the LayoutInflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(
								   Context. LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(resId, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(layoutParams);
		contentView.setBackgroundDrawable(null);
		if (root != null) {
			root.addView(contentView);
		}
	}

	public void setContentLayout(View view) {
		if (root != null) {
			root.addView(view);
		}
	}
	
	public void setTitle(String txt){
		if (titlebarText != null) {
			titlebarText.setText(txt);
			titlebarText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Unlike the String overload, this one has no null check and needs onCreate to have run.
	 */
	@Override
	public void setTitle(int resId){
		titlebarText.setText(getString(resId));
		titlebarText.setVisibility(View.VISIBLE);
	}
	
	public void setbtn_leftRes(int drawable) {
		if (titlebarLeftButton != null){
			titlebarLeftButton.setBackgroundResource(drawable);
		}
	}
	
	public void setbtn_leftRes(Drawable background){
		if (titlebarLeftButton != null){
			titlebarLeftButton.setBackgroundDrawable(background);
		}
	}

	public void setbtn_rightRes(int drawable) {
		if (titlebarRightButton != null){
			titlebarRightButton.setBackgroundResource(drawable);
		}
	}
	
	public void setbtn_rightRes(Drawable background) {
		if (titlebarRightButton != null){
			titlebarRightButton.setBackgroundDrawable(background);
		}
	}
	
	public void hideTitleView() {
		if (titlebarText != null) {
			titlebarText.setVisibility(View.GONE);
		}
	}

	public void hidebtn_left() {
		if (titlebarLeftButton != null) {
			titlebarLeftButton.setVisibility(View.GONE);
		}
	}
	
	public void showbtn_left() {
		if (titlebarLeftButton != null) {
			titlebarLeftButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void hidebtn_right() {
		if (titlebarRightButton != null) {
			titlebarRightButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Besides showing the button, this restyles it with the checkbox_pressed background and 13 sp
	 * white text.
	 */
	public void showbtn_right() {
		if (titlebarRightButton != null) {
			titlebarRightButton.setVisibility(View.VISIBLE);
			titlebarRightButton.setBackgroundResource(R.drawable.checkbox_pressed);
			titlebarRightButton.setTextSize(13);
			titlebarRightButton.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	
    /**
     * A null input yields null; otherwise String.split applies, so "1,2,3" gives three ids, "1,2,"
     * gives two because trailing empty strings are dropped, and "" gives one empty string.
     */
    protected String[] parseCommaIds(String commaIds) {
    	if (commaIds == null) {
    		return null;
    	}
		return commaIds.split(",");
    }
    
    
	protected void showProgress() {
		// Any earlier dialog is dismissed first, so a second call replaces the dialog rather than
		// stacking one on top.
		dismissProgress();
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
	}
	
	public void showProgress(String text) {
		dismissProgress();
		progressDialog = new LoadingDialog(this);
		progressDialog.setLoadText(text);
		progressDialog.show();
	}
	
	public void dismissProgress() {
		if (progressDialog != null) {
			// Exceptions from dismiss, such as after the window is gone, are ignored.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	protected void showTip(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppContext.activityList.remove(this);
		// Dismissing here keeps the dialog from outliving the destroyed activity.
		dismissProgress();
	}
	
	protected String getDeviceId_2() {
		// Reading the device id needs the phone-state permission.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
		return tm.getDeviceId();
	}
}
