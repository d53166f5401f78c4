/*
 * Shows the signed-in user's orders in a paged pull-to-refresh list filtered by five radio tabs,
 * and lets the user pay for or cancel an order from a row's buttons. Each reload sets the status,
 * payment and express filters, empties mListItems, bumps load_count and resets page_index before
 * starting a GetDataTask, which fetches one page through AppContext.get_order_list and appends it
 * on the UI thread. Paying posts a PaymentRequest as JSON to get a charge and hands it to
 * Pingpp.createPayment, and onActivityResult reloads the list when the result is "success".
 * Cancelling runs edit_order_status on a worker thread and reports back through a Handler.
 */
package com.elmelor.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.elmelor.app.R;
import com.elmelor.app.adapter.MyOrderListAdapter;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.api.URLs;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.OrderBean;
import com.elmelor.app.model.OrderListBean;
import com.elmelor.app.model.ResultBean;
import com.elmelor.app.widget.CustomDialog;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pingplusplus.android.Pingpp;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyOrderActivity extends BaseActivity implements
		ListItemClickInterface {

	private Context context;
	private View mView;

	private RadioButton rdo_myorder_menu1, rdo_myorder_menu2,
			rdo_myorder_menu3, rdo_myorder_menu4, rdo_myorder_menu5;
	private int order_id;
	/**
	 * The three filters are sent with every page request; the tab listeners set all three
	 * together, and scrolling keeps them, so later pages use the same filter as the first.
	 */
	private int status;
	private int payment_status;
	private int express_status;
	/**
	 * Shown in place of the list whenever mListItems is empty after a load.
	 */
	private RelativeLayout rll_myorder_null;

	// pull_refresh_list
	private int page_index = 1;
	/**
	 * Written by each GetDataTask; while true, reaching the last visible row only shows a toast
	 * instead of starting another page load.
	 */
	private boolean is_last_data = false;
	// Bumped under the mListItems lock by every reload; a page task started before it drops its page.
	private int load_count = 0;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Backs the adapter and also serves as the lock guarding load_count, page_index and
	 * is_last_data in GetDataTask.
	 */
	private List<OrderBean> mListItems;
	private MyOrderListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.myorder_activity);
		setTitle("我的订单");
		context = MyOrderActivity.this;
		status = -1;
		payment_status = -1;
		express_status = -1;

		initUI();// 1.UI控件初始化并事件监听
		initRefreshListView();// 2.listview 初始化并加载数据
	}

	// region 1.UI控件初始化并事件监听
	private void initUI() {
		rll_myorder_null = (RelativeLayout) findViewById(R.id.rll_myorder_null);
		rdo_myorder_menu1 = (RadioButton) findViewById(R.id.rdo_myorder_menu1);
		rdo_myorder_menu2 = (RadioButton) findViewById(R.id.rdo_myorder_menu2);
		rdo_myorder_menu3 = (RadioButton) findViewById(R.id.rdo_myorder_menu3);
		rdo_myorder_menu4 = (RadioButton) findViewById(R.id.rdo_myorder_menu4);
		rdo_myorder_menu5 = (RadioButton) findViewById(R.id.rdo_myorder_menu5);
		// First tab: all three filters are -1.
		rdo_myorder_menu1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				status = -1;
				payment_status = -1;
				express_status = -1;
				// Clear the rows, invalidate any page task still running, then restart from page
				// 1; every reload path repeats these steps before executing a new GetDataTask.
				mListItems.removeAll(mListItems);
				synchronized (mListItems) { load_count++; }
				page_index = 1;
				showProgress("努力加载中...");
				new GetDataTask().execute();
			}
		});
		// Second tab: status 1 and payment_status 1, express_status left at -1.
		rdo_myorder_menu2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				status = 1;
				payment_status = 1;
				express_status = -1;
				mListItems.removeAll(mListItems);
				synchronized (mListItems) { load_count++; }
				page_index = 1;
				showProgress("努力加载中...");
				new GetDataTask().execute();
			}
		});
		// Third tab: status 2 with express_status 1.
		rdo_myorder_menu3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				status = 2;
				payment_status = -1;
				express_status = 1;
				mListItems.removeAll(mListItems);
				synchronized (mListItems) { load_count++; }
				page_index = 1;
				showProgress("努力加载中...");
				new GetDataTask().execute();
			}
		});
		// Fourth tab: status 2 with express_status 2.
		rdo_myorder_menu4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				status = 2;
				payment_status = -1;
				express_status = 2;
				mListItems.removeAll(mListItems);
				synchronized (mListItems) { load_count++; }
				page_index = 1;
				showProgress("努力加载中...");
				new GetDataTask().execute();
			}
		});
		// Fifth tab: status 3, the other two filters -1.
		rdo_myorder_menu5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				status = 3;
				payment_status = -1;
				express_status = -1;
				mListItems.removeAll(mListItems);
				synchronized (mListItems) { load_count++; }
				page_index = 1;
				showProgress("努力加载中...");
				new GetDataTask().execute();
			}
		});
	}

	// endregion 1.UI控件初始化并事件监听

	// region 2.listview 初始化并加载数据
	protected void initRefreshListView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_myorder);
		initIndicator();// 给刷新设置上提示和指示符号
		// 设置下拉事件
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the current date and time, abbreviated, as the pull-down layout's
				// last-updated label.
				String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				mListItems.removeAll(mListItems);
				synchronized (mListItems) { load_count++; }
				page_index = 1;
				new GetDataTask().execute(); // 当下拉刷新的时候
			}
		});
		// 设置滑动到最后一个时触发事件
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (is_last_data) {
					UIHelper.ToastMessage(context, "已经到最后一条记录了");
				} else {
					// Does not clear the list or reset page_index, so the fetched page is appended
					// after the rows already shown.
					new GetDataTask().execute(); // 当滑动到最后一个的时候
				}
			}
		});

		// 长按事件监听
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		// 设置更新时显示的内容
		mListItems = new ArrayList<OrderBean>();
		// Passing this as the ListItemClickInterface routes row button taps to onClick(v, widget,
		// position, which).
		mAdapter = new MyOrderListAdapter(context, mListItems, this);
		actualListView.setAdapter(mAdapter);
		showProgress("努力加载中...");
		// First load with the default filters of -1 set in onCreate.
		new GetDataTask().execute();
	}

	// 给刷新设置上提示和指示符号
	private void initIndicator() {
		// (true, false) selects the pull-down header layout; the second proxy below, (false,
		// true), selects the pull-up footer.
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("你可劲拉，拉...");
		startLabels.setRefreshingLabel("好嘞，正在刷新...");
		startLabels.setReleaseLabel("你敢放，我就敢刷新...");
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("你可劲拉，拉2...");
		endLabels.setRefreshingLabel("好嘞，正在刷新2...");
		endLabels.setReleaseLabel("你敢放，我就敢刷新2...");
	}

	// endregion 2.listview 初始化并加载数据

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v, View widget, int position, int which) {
		// Both the which code and the button's label must match before anything happens, so a
		// button with any other label is ignored.
		String btnText = ((Button) v).getText().toString();
		switch (which) {
		case 1:// 支付
			if (btnText.equals("支付")) {
				int payment_id = mListItems.get(position).getPayment_id();
				String payment_channel = DataContracts.GetPayChannel(payment_id);
				// Converts yuan to cents with rounding because the double product can fall just
				// short, e.g. 19.99 * 100 gives 1998.9999999999998, which rounds to 1999.
				int amount = (int) Math.round(mListItems.get(position).getReal_amount() * 100);// 以分为单位
				String order_no = mListItems.get(position).getOrder_no();

				// The channel comes from the order's payment_id via DataContracts, and the request
				// is sent from a background task.
				new PaymentTask().execute(new PaymentRequest(payment_channel, amount, order_no));// 执行Charge请求
			}
			break;
		case 10:// 取消订单
			if (btnText.equals("取消订单")) {
				// Final so the dialog's positive-button listener can capture it.
				final String order_no = mListItems.get(position).getOrder_no(); // 订单号
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setMessage("您确定要取消此订单吗？");
				builder.setTitle("取消订单提醒");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						order_cancel(order_no);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			break;
		}
	}

	/**
	 * 取消订单
	 */
	private void order_cancel(final String order_no) {
		showProgress("正在取消订单...");
		// 读取接口数据
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					mListItems.removeAll(mListItems);
					synchronized (mListItems) { load_count++; }
					page_index = 1;
					new GetDataTask().execute();
					UIHelper.ToastMessage(getApplication(), "订单取消成功");
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(MyOrderActivity.this, "订单取消失败，" + msg.obj);
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(MyOrderActivity.this);
				}
			}
		};

		// 启动线程获取接口信息
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					// Result codes are set from isSuccess; an AppException from the call becomes
					// code -1 instead of escaping the thread.
					ResultBean resultBean = ac.edit_order_status(ac, order_no, "order_cancel", 0);
					if (resultBean.isSuccess()) {
						msg.what = 1;
						msg.obj = resultBean;
					} else {
						msg.what = 0;
						msg.obj = resultBean.getMsg();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Sent on every path, so the progress dialog is always dismissed.
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 支付页面返回处理
		if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
			// Only RESULT_OK is examined; a "cancel" result or any other code shows nothing.
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				/* 处理返回值
				 * "success" - payment succeed
				 * "fail"    - payment failed
				 * "cancel"  - user canceld
				 * "invalid" - payment plugin not installed
				 */
				if (result.equals("success")) {
					// A successful payment reloads the list from page 1 under the current filters.
					showMsg("", "恭喜您！已支付成功！", "");
					mListItems.removeAll(mListItems);
					synchronized (mListItems) { load_count++; }
					page_index = 1;
					showProgress("努力加载中...");
					new GetDataTask().execute();
				} else if (result.equals("fail")) {
					String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
					String extraMsg = data.getExtras().getString("extra_msg"); // 错误信息
					showMsg(result, errorMsg, extraMsg);
				} else if (result.equals("invalid")) {
					String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
					String extraMsg = data.getExtras().getString("extra_msg"); // 错误信息
					showMsg(result, errorMsg, extraMsg);
				}
			}
		}
	}

	/**
	 * Joins the title with each non-empty message on its own line; showMsg("", "A", null) yields
	 * "\nA".
	 */
	public void showMsg(String title, String msg1, String msg2) {
		String str = title;
		if (null != msg1 && msg1.length() != 0) {
			str += "\n" + msg1;
		}
		if (null != msg2 && msg2.length() != 0) {
			str += "\n" + msg2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(str);
		builder.setTitle("提示");
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	/**
	 * Blocks until the whole response body is read, so it is called only from PaymentTask's
	 * background thread; a new client is built for each call.
	 */
	private static String postJson(String url, String json) throws IOException {
		MediaType type = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(type, json);
		Request request = new Request.Builder().url(url).post(body).build();
		OkHttpClient client = new OkHttpClient();
		Response response = client.newCall(request).execute();
		return response.body().string();
	}

	/**
	 * listview加载数据事件
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<OrderBean>> {
		/**
		 * Captured when the task is constructed on the UI thread; comparing it with load_count
		 * later tells whether a reload has started since.
		 */
		private final int load = load_count;

		// 后台处理部分
		@Override
		protected List<OrderBean> doInBackground(Void... params) {
			List<OrderBean> list = new ArrayList<OrderBean>();
			try {
				AppContext ac = (AppContext) context.getApplicationContext();
				// page_index and the filters are read when the background work starts, not when
				// the task was created.
				OrderListBean orderListBean = ac.get_order_list(ac.getloginUserId(), page_index, 0, status, payment_status, express_status);
				synchronized (mListItems) {
					if (load != load_count) {
						return list;
					}
					// page_index advances only on a non-empty page. Example: page size 10 and 25
					// records; after page 2, page_index is 3 and 20 < 25 keeps loading; after page
					// 3 it is 4 and 30 >= 25 sets is_last_data.
					if (orderListBean.getOrderList().size() > 0) {
						list.addAll(orderListBean.getOrderList());
						page_index++;
					}
					// Runs after page_index has been advanced: the pages before it hold getPageSize
					// rows each. Once they cover getRecordCount the last page is in, and later
					// scrolls only show a toast.
					is_last_data = (page_index - 1) * orderListBean.getPageSize() >= orderListBean.getRecordCount();
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			// An AppException leaves the list empty, so nothing is appended and the empty view
			// appears if no rows were already loaded.
			return list;
		}

		// 根据AsyncTask的原理，onPostExecute里的result的值就是doInBackground()的返回值
		@Override
		protected void onPostExecute(List<OrderBean> result) {
			dismissProgress();
			// Appends rather than replaces. Every reload path empties mListItems and resets
			// page_index to 1 before starting the task. The empty-view check below counts the
			// whole list, not just this page. A page of an earlier load is dropped.
			if (load == load_count) mListItems.addAll(result);
			// 如果mListItems没内容，显示“暂无数据”
			if (mListItems.size() == 0) {
				rll_myorder_null.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			} else {
				rll_myorder_null.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
			}

			// The adapter holds mListItems itself, so it only needs notifying after the append.
			mAdapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Gson turns these field names into the JSON keys of the charge request.
	 */
	class PaymentRequest {
		String channel;
		int amount;
		String order_no;

		public PaymentRequest(String channel, int amount, String order_no) {
			this.channel = channel;
			this.amount = amount;
			this.order_no = order_no;
		}
	}

	class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(PaymentRequest... pr) {

			PaymentRequest paymentRequest = pr[0];
			String data = null;
			Gson gson = new Gson();

			String json = gson.toJson(paymentRequest);

			try {
				// Any exception leaves data null, which onPostExecute reports as an error dialog.
				data = postJson(URLs.Pay_Charge_URL, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String data) {
			if (data == null) {
				showMsg("请求出错", "请检查URL", "URL无法获取charge");
			} else {
				Log.d("charge", data);
				// Pingpp opens the payment screen with the charge; its result returns to
				// onActivityResult under Pingpp.REQUEST_CODE_PAYMENT.
				Pingpp.createPayment(MyOrderActivity.this, data);
			}
		}
	}

}
