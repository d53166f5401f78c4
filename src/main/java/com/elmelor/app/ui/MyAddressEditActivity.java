/*
 * Lets the user create or edit a shipping address and save it to the server. onCreate binds the
 * form, and when the launching intent carries a positive address_id it fills the fields and the
 * zip code from that intent's extras. Tapping the region field opens SelectCityActivity with
 * request code 1, and onActivityResult writes the chosen province, city and district back as one
 * space-joined string, along with a new zip code. The finish button checks that four fields are
 * non-empty, saves on a worker thread, and reports to a Handler on the UI thread, which closes the
 * screen with RESULT_OK on success.
 */
package com.elmelor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.ResultBean;

public class MyAddressEditActivity extends BaseActivity {
	/**
	 * Id of the address being edited, where 0 means a new address. It is passed unchanged to
	 * edit_address.
	 */
	int express_id = 0;
	/**
	 * Zip code for the selected region, which no field shows. It is read from the intent when
	 * editing and replaced by each city selection result.
	 */
	String zip_code = "";
	CheckBox chk_default_address;
	EditText txt_address_name;
	EditText txt_address_mobile;
	EditText txt_address_city;
	EditText txt_address_info;
	Button btn_address_finish_action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.myaddress_edit_activity);
		setTitle("添加新的收货地址");
		chk_default_address = (CheckBox)findViewById(R.id.chk_default_address);
		txt_address_name = (EditText)findViewById(R.id.txt_address_name);
		txt_address_mobile = (EditText)findViewById(R.id.txt_address_mobile);
		txt_address_city = (EditText)findViewById(R.id.txt_address_city);
		txt_address_info = (EditText)findViewById(R.id.txt_address_info);
		
		
		// A missing address_id extra yields 0, so the prefill below runs only for an existing
		// address with a positive id.
		express_id = this.getIntent().getIntExtra("address_id", 0);
		if (express_id > 0) {
			txt_address_name.setText(this.getIntent().getStringExtra("true_name"));
			txt_address_mobile.setText(this.getIntent().getStringExtra("mobile"));
			txt_address_city.setText(this.getIntent().getStringExtra("province"));
			txt_address_info.setText(this.getIntent().getStringExtra("address"));
			zip_code = this.getIntent().getStringExtra("zip_code");
			// The default flag arrives as an int, and only the value 1 checks the box.
			chk_default_address.setChecked(this.getIntent().getIntExtra("is_default", 0) == 1);
		}
		
		btn_address_finish_action = (Button)findViewById(R.id.btn_address_finish_action);
		
		txt_address_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), SelectCityActivity.class);
				if (txt_address_city.getText().length() > 0) {
					// The field text is split on single spaces. Only an exact three-part value,
					// such as the one onActivityResult writes, is handed to the picker as its
					// starting selection. A name with a space inside gives more than three parts,
					// and then nothing is passed.
					String[] citys = txt_address_city.getText().toString().split(" ");
					if (citys.length == 3) {
						intent.putExtra("ProviceName", citys[0]);
						intent.putExtra("CityName", citys[1]);
						intent.putExtra("DistrictName", citys[2]);
					}
				}
				// Request code 1 is the only case onActivityResult acts on.
				startActivityForResult(intent, 1);
			}
		});
		
		btn_address_finish_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in field order, and only the first empty field is reported. Text made
				// only of spaces counts as filled.
				if (txt_address_name.getText().length() == 0) {
					UIHelper.ToastMessage(v.getContext(), "请输入收货人姓名");
				}
				else if (txt_address_mobile.getText().length() == 0) {
					UIHelper.ToastMessage(v.getContext(), "请输入手机号码");
				} else if (txt_address_city.getText().length() == 0) {
					UIHelper.ToastMessage(v.getContext(), "请选择省市区");
				} else if (txt_address_info.getText().length() == 0) {
					UIHelper.ToastMessage(v.getContext(), "请输入详细地址");
				} else { 
					showProgress("保存中...");
					// This Handler is created on the UI thread, so handleMessage runs there and
					// may dismiss the progress, show toasts and finish the activity.
					final Handler handler =  new Handler() {
						public void handleMessage(Message msg) {
							dismissProgress();
							// Codes set by the worker below: 1 means success, 0 means the server
							// rejected the save, and -1 means an exception carried in obj.
							if (msg.what == 1) {
								UIHelper.ToastMessage(getApplication(), "保存地址成功");
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								MyAddressEditActivity.this.finish();
							} else if (msg.what == 0) {
								UIHelper.ToastMessage(MyAddressEditActivity.this, "保存地址失败");
							} else if (msg.what == -1) {
								showbtn_left();
								((AppException)msg.obj).makeToast(MyAddressEditActivity.this);
							}
						}
					};
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								// The checkbox state is sent as 1 or 0.
								int is_default = 0;
								if (chk_default_address.isChecked()) {
									is_default = 1;
								}
								AppContext ac = (AppContext) MyAddressEditActivity.this.getApplication();
								// express_id is sent as is, 0 for a new address. The user id comes
								// from the application's login state.
								ResultBean result = ac.edit_address(express_id, ac.getloginUserId(), txt_address_name.getText().toString(), 
										txt_address_mobile.getText().toString(), txt_address_city.getText().toString(), txt_address_info.getText().toString(), zip_code, is_default);
								if (result.isSuccess()) {
									msg.what = 1;
									msg.obj = result;
								} else {
									msg.what = 0;
									msg.obj = result.getMsg();
								}
							} catch (Exception e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							// The message is sent after either branch has set its code, so the
							// progress dialog is dismissed on every path that reaches here.
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case  1:
                // A cancelled picker leaves both the field text and zip_code unchanged.
                if (resultCode == RESULT_OK) {
                    String ProviceName = data.getStringExtra("ProviceName");
                    String CityName = data.getStringExtra("CityName");
                    String DistrictName = data.getStringExtra("DistrictName");
                    zip_code = data.getStringExtra("ZipCode");
                    // Joined with single spaces so the click handler can split it back into the
                    // same three parts.
                    txt_address_city.setText(ProviceName + " " + CityName + " " + DistrictName);
                } 
                break;
            default:
                break;
        }
    }
}
