/*
 * Shows one order's details: it reads order_id from the launching Intent, fetches that order on a
 * worker thread through get_order_list, and binds the first returned OrderBean to the text views
 * and a product list. A Handler created on the UI thread receives the outcome code and either
 * binds the data, toasts a failure, or shows the left button along with the exception's toast.
 * When order_id is absent or not positive, nothing is fetched and the views stay as laid out.
 */
package com.elmelor.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.adapter.MyOrderInfoListAdapter;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.OrderBean;
import com.elmelor.app.model.OrderListBean;
import com.elmelor.app.model.ProductBean;

import java.util.ArrayList;
import java.util.List;

public class MyOrderInfoActivity extends BaseActivity {

	private int order_id;

	/**
	 * Set by the worker thread before it sends code 1, so setDataControl can read it in the
	 * handler.
	 */
	private OrderBean order_model;
	private TextView txt_orderinfo_orderno;
	private TextView txt_orderinfo_state;
	private TextView txt_orderinfo_time;
	private TextView txt_orderinfo_truename;
	private TextView txt_orderinfo_address;
	private ListView lv_orderinfo_list;
	private TextView txt_orderinfo_pay;
	private TextView txt_orderinfo_amount;
	private TextView txt_orderinfo_express;
	private TextView txt_orderinfo_discount;
	private TextView txt_orderinfo_payamount;
	private TextView txt_orderinfo_actualpayamount;

	private List<ProductBean> mListItems;
	private MyOrderInfoListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.myorder_info_activity);
		setTitle("订单详情");
		// 基础数据初始化
		order_id = getIntent().getIntExtra("order_id", 0);
		txt_orderinfo_orderno = (TextView) findViewById(R.id.txt_orderinfo_orderno);
		txt_orderinfo_state = (TextView) findViewById(R.id.txt_orderinfo_state);
		txt_orderinfo_time = (TextView) findViewById(R.id.txt_orderinfo_time);
		txt_orderinfo_truename = (TextView) findViewById(R.id.txt_orderinfo_truename);
		txt_orderinfo_address = (TextView) findViewById(R.id.txt_orderinfo_address);
		lv_orderinfo_list = (ListView) findViewById(R.id.lv_orderinfo_list);
		txt_orderinfo_pay = (TextView) findViewById(R.id.txt_orderinfo_pay);
		txt_orderinfo_amount = (TextView) findViewById(R.id.txt_orderinfo_amount);
		txt_orderinfo_express = (TextView) findViewById(R.id.txt_orderinfo_express);
		txt_orderinfo_discount = (TextView) findViewById(R.id.txt_orderinfo_discount);
		txt_orderinfo_payamount = (TextView) findViewById(R.id.txt_orderinfo_payamount);
		txt_orderinfo_actualpayamount = (TextView) findViewById(R.id.txt_orderinfo_actualpayamount);
		// getIntExtra defaults to 0 when the extra is absent, which skips the fetch.
		if (order_id > 0)
			getOrderInfo();
	}

	/**
	 * Must run only after order_model is set; the handler calls it only for code 1.
	 */
	private void setDataControl() {
		txt_orderinfo_orderno.setText("订单号：" + order_model.getOrder_no());
		txt_orderinfo_state.setText(DataContracts.GetOrderStateText(order_model.getStatus(), order_model.getPayment_status(), order_model
				.getExpress_status()));
		txt_orderinfo_time.setText("下单时间：" + order_model.getAdd_time());
		txt_orderinfo_truename.setText(order_model.getAccept_name() + "      " + order_model.getMobile());
		txt_orderinfo_address.setText(order_model.getArea() + " " + order_model.getAddress());
		txt_orderinfo_pay.setText(DataContracts.GetPayText(order_model.getPayment_id()));
		txt_orderinfo_amount.setText("￥" + order_model.getOrder_amount());
		txt_orderinfo_express.setText("￥" + order_model.getExpress_fee());
		// The discount is always shown as a fixed zero rather than taken from the order.
		txt_orderinfo_discount.setText("￥0.00");
		txt_orderinfo_payamount.setText("￥" + order_model.getPayable_amount());
		txt_orderinfo_actualpayamount.setText("￥" + order_model.getReal_amount());
		// 订单产品
		mListItems = new ArrayList<ProductBean>();
		mListItems.addAll(order_model.getProductList());

		mAdapter = new MyOrderInfoListAdapter(MyOrderInfoActivity.this, mListItems);
		lv_orderinfo_list.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 订单详情
	 */
	private void getOrderInfo() {
		showProgress("正在获取订单...");
		// 读取接口数据
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every outcome dismisses the progress dialog first, since the worker always sends
				// exactly one message.
				dismissProgress();
				if (msg.what == 1) {
					setDataControl();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(MyOrderInfoActivity.this, "订单获取失败");
				} else if (msg.what == -1) {
					showbtn_left();
					((AppException) msg.obj).makeToast(MyOrderInfoActivity.this);
				}
			}
		};

		// 启动线程获取接口信息
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplicationContext();
					// Requests page 1 with this order_id and all three filters at -1, then takes
					// the first order returned.
					OrderListBean orderListBean = ac.get_order_list(ac.getloginUserId(), 1, order_id, -1, -1, -1);
					if (orderListBean.getOrderList().size() > 0) {
						order_model = orderListBean.getOrderList().get(0);
						msg.what = 1;
					} else {
						// An empty result counts as failure and only shows a toast, leaving the
						// views unfilled.
						msg.what = 0;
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
