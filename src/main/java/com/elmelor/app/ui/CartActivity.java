/*
 * Shows the logged-in user's shopping cart in a pull-to-refresh list and lets the user select
 * lines, change quantities and go on to order confirmation. GetDataTask fetches the cart in the
 * background and appends it to mListItems, the same list the CartListAdapter draws, and a pull
 * empties that list and fetches again. Row taps come back through onClick, and each selection or
 * quantity change goes to the server through CartUpdateNum, whose reply updates the totals through
 * SetTextView. The submit button needs at least one selected line and passes the last totals the
 * server sent, not a sum over the list, to ConfirmOrderActivity.
 */
package com.elmelor.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.adapter.CartListAdapter;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.ProductBean;
import com.elmelor.app.model.ProductListBean;
import com.elmelor.app.model.ResultBean;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CartActivity extends BaseActivity implements ListItemClickInterface {
	
	private PullToRefreshListView mPullRefreshListView;
	private CartListAdapter mAdapter;
	private List<ProductBean> mListItems;
	/**
	 * Written by GetDataTask on its worker thread and read in onPostExecute to show the totals of
	 * the loaded cart.
	 */
	ProductListBean productListBean;
	private Context context;
	private AppContext appContext;
	private int page_index=1;
	/**
	 * Set to true by every cart load that does not throw, and never set back to false in this
	 * class, so after one good load, reaching the end of the list only shows a toast.
	 */
	private boolean is_last_data=false;
	/**
	 * Both totals change only in SetTextView, from a server reply, and the submit button forwards
	 * them as they stand.
	 */
	private double totalAmount=0;
	private int totalQuantity=0;
	
	RelativeLayout rll_cart_null;
	LinearLayout ll_cart_content;
	TextView txt_cart_productcount;
	TextView txt_cart_totalAmount;
	Button btn_cart_list_shownum;
	Button btn_cart_submit;
	CheckBox chk_cart_allselect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.cart_activity);
		setTitle("购物袋");
		context=this;
		appContext=(AppContext)getApplicationContext();
		
		rll_cart_null=(RelativeLayout)findViewById(R.id.rll_cart_null);
		ll_cart_content=(LinearLayout)findViewById(R.id.ll_cart_content);
		txt_cart_productcount=(TextView)findViewById(R.id.txt_cart_productcount);
		chk_cart_allselect=(CheckBox)findViewById(R.id.chk_cart_allselect);
		txt_cart_totalAmount=(TextView)findViewById(R.id.txt_cart_totalAmount);
		btn_cart_submit=(Button)findViewById(R.id.btn_cart_submit);
		
		chk_cart_allselect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every line goes through CartUpdateNum with its own quantity, as its own box does.
				int is_select=chk_cart_allselect.isChecked()?1:0;
				for(int i=0;i<mListItems.size();i++)
				{
					CartUpdateNum(mListItems.get(i).getId(), mListItems.get(i).getQuantity(), is_select);
					// The flag is set locally at once, without waiting for the server, so the
					// redraw below shows the new state of every box.
					mListItems.get(i).setIs_select(is_select);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		btn_cart_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isSelectProduct=false;
				// Stops at the first line whose is_select is 1; one selected line is enough to
				// submit.
				for(int i=0;i<mListItems.size();i++)
				{
					if(mListItems.get(i).getIs_select()==1)
					{
						isSelectProduct=true;
						break;
					}
				}
				
				if(!isSelectProduct)
				{
					UIHelper.ToastMessage(CartActivity.this, "请选择需要结算的商品!");
				}else{
					Intent toConfirmOrderActivity = new Intent(
							context,ConfirmOrderActivity.class);
					// These are the totals from the last reply, so they can lag behind changes
					// whose requests are still queued.
					toConfirmOrderActivity.putExtra("total_amount", totalAmount);
					toConfirmOrderActivity.putExtra("total_num", totalQuantity);
					context.startActivity(toConfirmOrderActivity);
				}
			}
		});

		initRefreshListView();
	}
	
	protected void initRefreshListView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_cart);
		initIndicator();
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								context, System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Empties the shared list in place before the reload, so the adapter,
						// which holds this same list, shows only what the new task adds.
						mListItems.removeAll(mListItems);
						page_index=1;
						new GetDataTask().execute();
					}
				});
		mPullRefreshListView
		.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(is_last_data)
				{
					UIHelper.ToastMessage(context, "已经到最后一条记录了");
				}else{
					new GetDataTask().execute();	
				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// The list is created before the first load and handed to the adapter, so every later
		// addAll or setter shows after notifyDataSetChanged.
		mListItems = new ArrayList<ProductBean>();
		mAdapter = new CartListAdapter(context, mListItems,this);
		actualListView.setAdapter(mAdapter);
		new GetDataTask().execute();
	}
	
	/**
	 * Sets the texts of the pull-down header (start) and the pull-up footer (end) loading views
	 * separately.
	 */
	private void initIndicator() {
		ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("你可劲拉，拉...");// 下拉刷新
		startLabels.setRefreshingLabel("好嘞，正在刷新...");// 刷新时
		startLabels.setReleaseLabel("你敢放，我就敢刷新...");// 下拉数值过大，释放刷新

		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(
				false, true);
		endLabels.setPullLabel("你可劲拉，拉...");// 刚下拉时
		endLabels.setRefreshingLabel("好嘞，正在加载...");// 刷新时、
		endLabels.setReleaseLabel("你敢放，我就敢加载...");// 下拉数值过大，释放刷新
	}

	/**
	 * Called by the adapter for a tap inside a row: v is the tapped view, widget the row, position
	 * the index in mListItems, and which the id of the tapped control.
	 */
	@Override
	public void onClick(View v, View widget, int position, int which) {
		
		final int product_id=mListItems.get(position).getId();
		int product_quantity=mListItems.get(position).getQuantity();
		
		// Looked up inside the tapped row so the quantity text can be changed directly, without
		// redrawing the list.
		btn_cart_list_shownum=(Button)widget.findViewById(R.id.btn_cart_list_shownum);
		
		switch (which) {
		case R.id.chk_cart_list_select:
				CheckBox chkSelect=(CheckBox)v;
				int is_select=chkSelect.isChecked()?1:0;
				// Sends the line's current quantity together with the new flag, so only the
				// selection changes.
				CartUpdateNum(product_id, product_quantity, is_select);
				//修改购物车商品是否选中
				mListItems.get(position).setIs_select(is_select);
			break;
		
		case R.id.btn_cart_list_add:
			// Quantity stays within 1 to 100: at 100 a tap only shows a toast; at 99 it becomes
			// 100 and 100 is sent with -1 as is_select.
			if(product_quantity>=100)
			{
				UIHelper.ToastMessage(v.getContext(), "您最多可购买一百个");
			}else{
				product_quantity++;
				CartUpdateNum(product_id, product_quantity, -1);
				btn_cart_list_shownum.setText(String.valueOf(product_quantity));
				// The local quantity changes before the reply arrives, so fast taps build on each
				// other; a rejected change only shows a toast and leaves this value as set.
				mListItems.get(position).setQuantity(product_quantity);
			}
			break;
		
		case R.id.btn_cart_list_cut:
			// At 1 the minus tap only shows a toast, so a line can't go down to zero here.
			if(product_quantity<=1)
			{
				UIHelper.ToastMessage(v.getContext(), "您至少需要购买一个");
			}else{
				product_quantity--;
				CartUpdateNum(product_id, product_quantity, -1);
				btn_cart_list_shownum.setText(String.valueOf(product_quantity));
				mListItems.get(position).setQuantity(product_quantity);
				}
			break;
		}
	}

	
	/**
	 * Runs update_cart_num on AsyncTask's serial worker, one change after another, so the totals
	 * of the last reply are those of the last change. The Handler is created here on the UI
	 * thread, so the reply is handled there. msg.what 1 means success, 0 means the server rejected the
	 * change, and -1 means an AppException.
	 */
	private void CartUpdateNum(final int product_id,final int newNum,final int is_select){
		showProgress("处理中...");
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					ResultBean resultBean=(ResultBean)msg.obj;
					// The reply carries the cart totals after the change, which replace the shown
					// ones.
					SetTextView(resultBean.getTotalQuantity(), resultBean.getTotalAmount());
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(CartActivity.this.context, "操作出错");
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(CartActivity.this.context, "操作出错");
				}
			}
		};

		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context
							.getApplicationContext();
					// Runs on the executor's worker thread, so the network call stays off the UI
					// thread.
					ResultBean resultBean = ac.update_cart_num(ac.getloginUserId(), product_id, newNum, is_select);
					if (resultBean.isSuccess()) {
						msg.what = 1;
						msg.obj=resultBean;
					} else {
						msg.what = 0;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Sent after each of the three outcomes, so handleMessage closes the progress
				// dialog for them.
				handler.sendMessage(msg);
			}

		});
	}
	
	/**
	 * Loads the logged-in user's whole cart. page_index is not sent. On AppException it returns an
	 * empty list, productListBean keeps its previous value and the error is shown instead of the
	 * empty cart.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, List<ProductBean>> {
		private AppException error;

		@Override
		protected List<ProductBean> doInBackground(Void... params) {
			List<ProductBean> list = new ArrayList<ProductBean>();
			try {
				AppContext ac = (AppContext) context
						.getApplicationContext();
				productListBean = ac.get_cart_list(ac
						.getloginUserId());
				// page_index moves on only when the reply has items; an empty cart leaves it at 1.
				if (productListBean.getList().size() > 0) {
					list.addAll(productListBean.getList());
					page_index++;
				}
				is_last_data=true;
			} catch (AppException e) {
				e.printStackTrace();
				error=e;
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ProductBean> result) {
			// Appends to whatever the list holds; a pull emptied it first, but scrolling to the
			// end after a failed load appends to the current lines.
			mListItems.addAll(result);
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			if(error!=null)
			{
				error.makeToast(context);
			}
			else if(mListItems.size()==0)
			{
				rll_cart_null.setVisibility(View.VISIBLE);
				ll_cart_content.setVisibility(View.GONE);
			}
			// 首次加载失败时没有购物车数据
			if(productListBean!=null&&error==null)
			{
				SetTextView(productListBean.getTotalQuantity(),productListBean.getTotalAmount());
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 赋值
	 * @param _totalQuantity
	 * @param _totalAmount
	 */
	private void SetTextView(int _totalQuantity,double _totalAmount)
	{
		// Example: 3 and 59.8 give "合计：¥59.8" with "不含运费" on the next line and "共 3 款商品"; a whole
		// amount such as 60 shows as 60.0, since the double is concatenated as it is.
		totalAmount=_totalAmount;
		totalQuantity=_totalQuantity;
		   txt_cart_totalAmount.setText("合计：¥"+totalAmount+"\n不含运费");
		   txt_cart_productcount.setText("共 "+totalQuantity+" 款商品");
	}
}
