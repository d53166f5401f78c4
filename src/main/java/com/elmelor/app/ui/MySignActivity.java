/*
 * Shows the day of the user's last sign-in and lets them sign in at most once per calendar day.
 * The last sign-in is a "yyyy-MM-dd" string read from AppContext data under the key "sign_time".
 * onCreate either fills the month and year labels from that string or hides them when there is
 * none. The button compares today's formatted date with the stored string, and either refuses or
 * shows today and passes it to saveData.
 */
package com.elmelor.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 我的签到
 */
public class MySignActivity extends BaseActivity{
	TextView txt_sign_month,txt_sign_year;
	Button btn_sign_action;
	private AppContext context;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.mysign_activity);
        setTitle("我的签到");
        context = (AppContext) getApplicationContext();
        txt_sign_month = (TextView) findViewById(R.id.txt_sign_month);
        txt_sign_year=(TextView)findViewById(R.id.txt_sign_year);
        btn_sign_action=(Button)findViewById(R.id.btn_sign_action);
        // A null or empty value means no sign-in has been recorded, so both labels are hidden
        // until the button is pressed.
        String sign_time=context.getData("sign_time");
        if(sign_time!=null&&sign_time.length()>0)
        {
        	SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd");
        	try {
				// If parsing fails, the trace is printed and the labels keep the text they had
				// from the layout.
				Date date=sdf.parse(sign_time);
				// getMonth is zero-based and getYear counts from 1900: 2024-03-05 gives "3.5" here
				// and 124-100=24, so the year label reads "2024年".
				txt_sign_month.setText((date.getMonth()+1)+"."+date.getDate());
				txt_sign_year.setText("20"+(date.getYear()-100)+"年");
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	
        }else
        {
        	txt_sign_month.setVisibility(View.GONE);
        	txt_sign_year.setVisibility(View.GONE);
        }
        
        btn_sign_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd");
				Date date=new Date();
				String str = sdf.format(date);
				String  sign_time=context.getData("sign_time");
				// Matching is on the formatted day only, so any time later on the same date counts
				// as already signed.
				if(sign_time!=null&&sign_time.length()>0&&str.equals(sign_time))
				{
					UIHelper.ToastMessage(context,"您今天已经签过到了");
				}else
				{
					txt_sign_month.setVisibility(View.VISIBLE);
					txt_sign_year.setVisibility(View.VISIBLE);
					txt_sign_month.setText((date.getMonth()+1)+"."+date.getDate());
					txt_sign_year.setText("20"+(date.getYear()-100)+"年");
					// Today's string and the key "sign_time" go to saveData, the same key that
					// getData reads above.
					context.saveData(str, "sign_time");
					UIHelper.ToastMessage(context,"签过成功");
				}
			}
		});
	}
}
