/*
 * Checkout screen that shows the item count and total passed in the intent, offers payment types 3
 * and 4, loads the user's default address and submits the order. Both server calls run on a new
 * thread and post a Message to a Handler created on the UI thread. Message what is 1 for success,
 * 0 for a server failure or no address, and -1 for an AppException carried in obj. Submit is
 * refused while address is null, and the address is reloaded on every onResume.
 */
package com.elmelor.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.main.AppManager;
import com.elmelor.app.model.AddressBean;
import com.elmelor.app.model.AddressListBean;
import com.elmelor.app.model.ResultBean;

/**
 * 确认订单：默认收货地址、合计、支付方式，提交生成订单
 */
public class ConfirmOrderActivity extends BaseActivity {

	TextView txt_confirmorder_address;
	TextView txt_confirmorder_total;
	RadioButton rdo_confirmorder_pay3;
	RadioButton rdo_confirmorder_pay4;
	Button btn_confirmorder_submit;
	/** null until a default address has been loaded */
	AddressBean address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.confirmorder_activity);
		setTitle("确认订单");

		txt_confirmorder_address = (TextView) findViewById(R.id.txt_confirmorder_address);
		txt_confirmorder_total = (TextView) findViewById(R.id.txt_confirmorder_total);
		rdo_confirmorder_pay3 = (RadioButton) findViewById(R.id.rdo_confirmorder_pay3);
		rdo_confirmorder_pay4 = (RadioButton) findViewById(R.id.rdo_confirmorder_pay4);
		btn_confirmorder_submit = (Button) findViewById(R.id.btn_confirmorder_submit);

		// The totals are only displayed here and are not sent. The order is built on the server
		// from the selected cart items.
		double total_amount = getIntent().getDoubleExtra("total_amount", 0);
		int total_num = getIntent().getIntExtra("total_num", 0);
		txt_confirmorder_total.setText("共 " + total_num + " 件商品    合计：¥" + total_amount);

		rdo_confirmorder_pay3.setText(DataContracts.GetPayText(3));
		rdo_confirmorder_pay4.setText(DataContracts.GetPayText(4));
		// Payment 3 is the default. Submit sends 4 only when that button is checked.
		rdo_confirmorder_pay3.setChecked(true);

		txt_confirmorder_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有默认地址时去添加，返回后在onResume里重新加载
				if (address == null) {
					UIHelper.showMyAddressEdit(v.getContext(), 0);
				}
			}
		});

		btn_confirmorder_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (address == null) {
					UIHelper.ToastMessage(v.getContext(), "请先添加收货地址");
				} else {
					orderSave(address.getId(), rdo_confirmorder_pay4.isChecked() ? 4 : 3);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadDefaultAddress();
	}

	/**
	 * 加载默认收货地址
	 */
	private void loadDefaultAddress() {
		// Created here on the UI thread, so handleMessage runs there and may update the views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					address = (AddressBean) msg.obj;
					txt_confirmorder_address.setText("收货人：" + address.getTrue_name() + "    " + address.getMobile()
							+ "\n收货地址：" + address.getProvince() + " " + address.getAddress());
				} else if (msg.what == 0) {
					// Clearing address turns the address text back into the add link and blocks
					// submit.
					address = null;
					txt_confirmorder_address.setText("暂无收货地址，点击添加");
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ConfirmOrderActivity.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					AddressListBean list = ac.get_default_address(ac.getloginUserId());
					// Only the first entry of the returned list is used.
					if (list.getList().size() > 0) {
						msg.what = 1;
						msg.obj = list.getList().get(0);
					} else {
						msg.what = 0;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Sent on every path, so each load delivers exactly one message to the handler.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 提交订单
	 */
	private void orderSave(final int address_id, final int payment_id) {
		showProgress("正在提交订单...");
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismissed first, so every outcome, including failure, closes the progress
				// dialog.
				dismissProgress();
				if (msg.what == 1) {
					ResultBean result = (ResultBean) msg.obj;
					UIHelper.ToastMessage(getApplication(), "下单成功，订单号：" + result.getOrder_no());
					UIHelper.showMyOrder(ConfirmOrderActivity.this);
					// Finishes any open cart screen as well as this one, so going back from the
					// order list does not return to checkout.
					AppManager.getAppManager().finishActivity(CartActivity.class);
					finish();
				} else if (msg.what == 0) {
					// A failure reply without a message falls back to a generic text.
					UIHelper.ToastMessage(ConfirmOrderActivity.this, msg.obj == null ? "提交订单失败" : (String) msg.obj);
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ConfirmOrderActivity.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					ResultBean result = ac.order_save(ac.getloginUserId(), address_id, payment_id);
					if (result.isSuccess()) {
						msg.what = 1;
						msg.obj = result;
					} else {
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
