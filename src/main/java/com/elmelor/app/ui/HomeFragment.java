/*
 * Home product list. Three top channel buttons set curr_channel_id, and a RadioGroup of
 * second-level categories, fetched on a background thread, sets category_id. A pull-to-refresh
 * list pages products in through GetDataTask. A refresh empties mListItems, resets paging and
 * bumps load_count so that tasks begun earlier drop their result; reaching the last row fetches
 * the next page until is_last_data is set. Like checkboxes call operator_love off the main thread
 * and broadcast the new state, which FavoritesSuccessBroadCast writes into matching rows, and a
 * login broadcast triggers a full refresh.
 */
package com.elmelor.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elmelor.app.R;
import com.elmelor.app.adapter.HomeListAdapter;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.ChannelListBean;
import com.elmelor.app.model.ProductBean;
import com.elmelor.app.model.ProductListBean;
import com.elmelor.app.model.ResultBean;
import com.elmelor.app.widget.LoadingDialog;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements ListItemClickInterface {

	private View mView;
	/**
	 * Set from getActivity() in onCreateView; every method here that uses it assumes that has run.
	 */
	private Context context;
	private PullToRefreshListView mPullRefreshListView;
	private RadioGroup radiogroup_home_second_channel;
	private RadioButton rdo_home_menu_muji, rdo_home_menu_yj, rdo_home_menu_dzh;
	private Button titlebar_left_button;
	private LoadingDialog progressDialog;
	private HomeListAdapter mAdapter;
	/**
	 * Backing list of HomeListAdapter, changed only on the main thread; background tasks use it
	 * only as a lock.
	 */
	private List<ProductBean> mListItems;
	/**
	 * Passed to get_product_list as is; nothing in this class changes it from 0.
	 */
	private int vote_id = 0;
	/**
	 * Next page to request, starting at 1; GetDataTask advances it only when a page comes back
	 * non-empty.
	 */
	private int page_index = 1;
	/**
	 * Second-level category filter; 0 is what the 全部 button carries and what each top channel
	 * click resets it to.
	 */
	private int category_id;
	/**
	 * Set once the fetched pages cover the record count; checked before a bottom scroll starts
	 * another page.
	 */
	private boolean is_last_data = false;
	// Bumped under the mListItems lock by every reload; a page task started before it drops its page.
	private int load_count = 0;
	
	/**
	 * One of the three DataContracts channel ids set by the top buttons; read by both the category
	 * fetch and the product fetch.
	 */
	private int curr_channel_id = 0;
	
	FavoritesSuccessBroadCast favoritesSuccessBroadCast;
	LoginSuccessBroadCast loginSuccessBroadCast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.home_activity, container, false);
		context = getActivity();
		
		// Must be set before init_second_channel and init, since both start fetches that read
		// curr_channel_id.
		curr_channel_id = DataContracts.muji_ChannelId;
		// Looks up the RadioGroup itself, which init never does.
		init_second_channel();
		init();

		/**
		 * 收藏成功后发送广播，刷新列表
		 */
		favoritesSuccessBroadCast = new FavoritesSuccessBroadCast();
		IntentFilter filterFavoritesSuccess = new IntentFilter();
		filterFavoritesSuccess.addAction(DataContracts.FavoritesSuccessAction);
		// Registered on the activity context here and unregistered in onDestroyView(); keep the two in
		// step.
		context.registerReceiver(favoritesSuccessBroadCast,
				filterFavoritesSuccess);

		/**
		 * 登录成功后发送广播，刷新列表
		 */
		loginSuccessBroadCast = new LoginSuccessBroadCast();
		IntentFilter filterLoginSuccess = new IntentFilter();
		filterLoginSuccess.addAction(DataContracts.LoginSuccessAction);
		context.registerReceiver(loginSuccessBroadCast, filterLoginSuccess);

		return mView;
	}

	/**
	 * 初始化部件
	 */
	protected void init() {

		this.rdo_home_menu_muji = (RadioButton) mView
				.findViewById(R.id.rdo_home_menu_muji);
		this.rdo_home_menu_yj = (RadioButton) mView
				.findViewById(R.id.rdo_home_menu_yj);
		this.rdo_home_menu_dzh = (RadioButton) mView
				.findViewById(R.id.rdo_home_menu_dzh);
		
		this.titlebar_left_button = (Button) mView
				.findViewById(R.id.titlebar_left_button);		
		titlebar_left_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击事件，展开侧边栏
				Intent intent = new Intent();
				// Only broadcasts the action; this fragment holds no reference to the side menu.
				intent.setAction(DataContracts.SlidingMenuAction);
				context.sendBroadcast(intent);
			}

		});

		this.rdo_home_menu_muji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each top channel resets the category to 0, rebuilds the category buttons for the
				// new channel, then sets the list refreshing, which runs the refresh listener to
				// reload from page 1; the other two buttons repeat this with their own ids.
				curr_channel_id = DataContracts.muji_ChannelId;
				radiogroup_home_second_channel.clearCheck();
				category_id = 0;
				init_second_channel();
				mPullRefreshListView.setRefreshing();
			}
		});

		this.rdo_home_menu_yj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curr_channel_id = DataContracts.yijia_ChannelId;
				radiogroup_home_second_channel.clearCheck();
				category_id = 0;
				init_second_channel();
				mPullRefreshListView.setRefreshing();
			}

		});

		this.rdo_home_menu_dzh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				curr_channel_id = DataContracts.daizihang_ChannelId;
				radiogroup_home_second_channel.clearCheck();
				category_id = 0;
				init_second_channel();
				mPullRefreshListView.setRefreshing();
			}
		});
			
		initRefreshListView();

	}
	
	/**
	 * 初始化刷新列表
	 */
	protected void initRefreshListView() {
		
		mPullRefreshListView = (PullToRefreshListView) mView
				.findViewById(R.id.pull_refresh_list);

		initIndicator();

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Stamps the pull header with the current date and time as its
						// last-updated label.
						String label = DateUtils
								.formatDateTime(
										context,
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// removeAll with the list itself as argument empties it.
						mListItems.removeAll(mListItems);
						// Bumped before the new task is built, because GetDataTask captures
						// load_count in its field initializer.
						synchronized (mListItems) { load_count++; }
						page_index = 1; // 刷新时从第一页取数据
						is_last_data = false;

						new GetDataTask().execute();
					}
				});

		// Add an end-of-list listener 列表滚动至最后一条时
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Once the end is reached, further bottom scrolls only toast instead of fetching.
				if (is_last_data) {
					UIHelper.ToastMessage(context, "已经到最后一条记录了");
				} else {
					new GetDataTask().execute();
				}
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		mListItems = new ArrayList<ProductBean>();
		mAdapter = new HomeListAdapter(context, mListItems, this);
		actualListView.setAdapter(mAdapter);
		// The adapter holds this same list, so pages added later show after notifyDataSetChanged;
		// the first page is requested right away.
		new GetDataTask().execute();
				
	}

	/**
	 * Sets the texts for the header shown when pulling from the start (true, false) and the footer
	 * shown when pulling from the end (false, true).
	 */
	private void initIndicator() {

		ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("你可劲拉，拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("好嘞，正在刷新...");// 刷新时
		startLabels.setReleaseLabel("你敢放，我就敢刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("你可劲拉，拉2...");// 刚下拉时，显示的提示
		endLabels.setRefreshingLabel("好嘞，正在刷新2...");// 刷新时
		endLabels.setReleaseLabel("你敢放，我就敢刷新2...");// 下来达到一定距离时，显示的提示
	}

	/**
	 * 异步刷新数据
	 * 
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, List<ProductBean>> {
		/**
		 * Captured when the task object is created on the main thread, not when it runs.
		 */
		private final int load = load_count;
		/**
		 * Holds the fetch error so that the toast is shown from onPostExecute on the main thread
		 * rather than from the worker.
		 */
		private AppException error;

		@Override
		protected List<ProductBean> doInBackground(Void... params) {
			List<ProductBean> list = new ArrayList<ProductBean>();
			ProductListBean productListBean = null;

			try {
				AppContext ac = (AppContext) context.getApplicationContext();
				// Fetches the page at page_index for the current channel and category; the
				// remaining arguments are fixed in this call.
				productListBean = ac.get_product_list(ac.getloginUserId(), curr_channel_id, category_id, vote_id, page_index, 0, 1, 0, 0, 0, "", "");
				// Locking on mListItems orders this check and the paging updates against the
				// counter bump in onRefresh.
				synchronized (mListItems) {
					if (load != load_count) {
						return list;
					}
					// An empty page leaves page_index unchanged; with no records at all, (1 - 1) *
					// size = 0 >= 0 marks the end after the first fetch.
					if (productListBean.getProductList().size() > 0) {
						list.addAll(productListBean.getProductList());
						page_index++;
					}
					// The pages before page_index hold getPageSize() rows each. Once they cover
					// getRecordCount(), the last page is in and the next bottom scroll stops fetching.
					if((page_index - 1) * productListBean.getPageSize() >= productListBean.getRecordCount()){
						// Example: with page size 10 and 25 records, after page 2 page_index is 3
						// and 20 < 25; after page 3 it is 4 and 30 >= 25.
						is_last_data = true;
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
				error = e;
			}

			return list;
		}

		@Override
		protected void onPostExecute(List<ProductBean> result) {
			// Checked again because a refresh can happen after doInBackground finished; a stale
			// page is then dropped, but the adapter is still notified and the spinner stopped.
			if (load == load_count) mListItems.addAll(result);
			if (error != null) error.makeToast(context);
			// Call onRefreshComplete when the list has been refreshed.
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 初始化二级分类
	 */
	private void init_second_channel() {
		// Looked up once and reused; later calls only clear and refill it.
		if (this.radiogroup_home_second_channel == null) {
			this.radiogroup_home_second_channel = (RadioGroup) mView
					.findViewById(R.id.radiogroup_home_second_channel);
		}
		// Old buttons go at once, before the new list arrives, so the group stays empty while
		// loading or after an error.
		this.radiogroup_home_second_channel.removeAllViews();
		// 加载分类时显示进度框
		this.showProgress("正在加载...");
		// Created on the main thread, so handleMessage builds the buttons there; code 1 carries
		// the ChannelListBean, 0 means no records and -1 an AppException.
		final Handler handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				dismissProgress();
				if(msg.what == 1)
				{	
					ChannelListBean channelListBean = (ChannelListBean)msg.obj;
					RadioButton rdbtnall =  (RadioButton)LayoutInflater.from(context).inflate(R.layout.tabmenu_radiobutton, null);
					// Id 10000 keeps this button apart from the per-entry ids 0 to n-1 while the
					// list has fewer than 10000 entries; its tag 0 puts category_id back to 0.
					rdbtnall.setId(10000);
					rdbtnall.setText("全部");
					rdbtnall.setTag(0);
					rdbtnall.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v){
							// The tag is read back via toString and parseInt, so each tag must
							// print as a plain integer; setRefreshing then reloads from page 1.
							category_id = Integer.parseInt(v.getTag().toString());
							mPullRefreshListView.setRefreshing();
						}
					});
					radiogroup_home_second_channel.addView(rdbtnall);
					
					for(int i=0; i<channelListBean.getList().size(); i++){
						RadioButton rdbtn =  (RadioButton)LayoutInflater.from(context).inflate(R.layout.tabmenu_radiobutton, null);
						rdbtn.setId(i);
						rdbtn.setText(channelListBean.getList().get(i).getTitle());
						rdbtn.setTag(channelListBean.getList().get(i).getId());
						rdbtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v){
								category_id = Integer.parseInt(v.getTag().toString());
								mPullRefreshListView.setRefreshing();
							}
						});
						radiogroup_home_second_channel.addView(rdbtn);
					}
				}
				else if(msg.what == 0)
				{
					UIHelper.ToastMessage(context, "暂无商品分类");
				}
				else if(msg.what == -1)
				{
					UIHelper.ToastMessage(context, "获取商品分类出错");
				}
			}
	    };
	    new Thread()
	    {
	    	@Override
			public void run() 
			{
				Message msg = new Message();
				try 
				{					
					AppContext ac = (AppContext)context.getApplicationContext();
					ChannelListBean channelListBean = ac.get_first_channel(curr_channel_id);
					// A zero record count is reported as code 0, so no buttons are built, not even
					// 全部.
					if(channelListBean.getRecordCount() > 0)
					{
						msg.what = 1;
						msg.obj = channelListBean;
					}
					else
					{
						msg.what = 0;
					}
				} 
				catch (AppException e) 
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
	    }.start();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroyView() {
		// Paired with the registrations in onCreateView, which runs again whenever the view is
		// rebuilt.
		context.unregisterReceiver(favoritesSuccessBroadCast);
		context.unregisterReceiver(loginSuccessBroadCast);
		super.onDestroyView();
	}

	protected void showProgress() {
		// Each call closes the dialog still open before it shows a new one in the field.
		dismissProgress();
		this.progressDialog = new LoadingDialog(context);
		this.progressDialog.show();
	}

	public void showProgress(String message) {
		dismissProgress();
		this.progressDialog = new LoadingDialog(context);
		this.progressDialog.setLoadText(message);
		this.progressDialog.show();
	}

	/**
	 * Any exception thrown by dismiss is swallowed, so callers such as the Handlers never see it.
	 */
	public void dismissProgress() {
		if (this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v, View widget, int position, int which) {
		// which is the id of the tapped widget in the row; only the like checkbox is handled, and
		// any other id is ignored.
		switch (which) {
		case R.id.chk_home_list_like:
			AppContext ac = (AppContext) context.getApplicationContext();
			if (ac.isLogin()) { 
				CheckBox chkLovebtn = (CheckBox) v;
				// position indexes mListItems, the adapter's own list, to find the product id.
				int product_id = mListItems.get(position).getId();
				loveBtnClick(product_id, chkLovebtn);
			} 
			else 
			{
				// After login, LoginSuccessBroadCast refreshes the list so like states match the
				// user. Until then the box goes back to the state it had.
				((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
				UIHelper.showLogin(context); // 没有登录，用户去登录界面登录。
			}
			break;
		}
	}
	
	/**
	 * 收藏、取消收藏触发的事件
	 * 
	 * @param product_id
	 * @param chkLove
	 */
	private void loveBtnClick(final int product_id, final CheckBox chkLove) {

		// The box's current checked state is the requested one: checked asks to favorite,
		// unchecked to unfavorite; the worker and the Handler read the same state again.
		if (chkLove.isChecked()) {
			showProgress("正在收藏...");
		} else {
			showProgress("正在取消收藏...");
		}
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				dismissProgress();

				if (msg.what == 1) {
					
					int is_favorites = 0;
					if (chkLove.isChecked()) {
						UIHelper.ToastMessage(context, "收藏成功");
						is_favorites = 1;
					} else {
						UIHelper.ToastMessage(context, "取消收藏成功");
						is_favorites = 0;
					}
					
					Intent intentFavoritesSuccess = new Intent();
					intentFavoritesSuccess.setAction(DataContracts.FavoritesSuccessAction);
					intentFavoritesSuccess.putExtra("product_id", product_id);
					intentFavoritesSuccess.putExtra("is_favorites", is_favorites);
					// Marks the broadcast as sent by this fragment; FavoritesSuccessBroadCast
					// writes the new state into this list's rows too.
					intentFavoritesSuccess.putExtra("fragment_index", 1); //收藏成功的栏目序号
					context.sendBroadcast(intentFavoritesSuccess);
					
				} else if (msg.what == 0) {

					UIHelper.ToastMessage(context, "收藏出错");
					// On a failed result or an error the box is flipped back to the state it had
					// before the tap.
					chkLove.setChecked(!chkLove.isChecked());

				} else if (msg.what == -1) {
					
					UIHelper.ToastMessage(context, "收藏出错");
					chkLove.setChecked(!chkLove.isChecked());
					
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {

					AppContext ac = (AppContext) context.getApplicationContext();
					ResultBean resultBean = ac.operator_love(ac.getloginUserId(), product_id, chkLove.isChecked());
					if (resultBean.isSuccess()) {
						msg.what = 1;
					} else {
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
	
	/**
	 * 收藏商品成功后 接收广播刷新列表
	 * 
	 */
	public class FavoritesSuccessBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Defaults 0 and -1 mark missing extras, and both must be present before any row
				// is touched; if the intent has no extras, getExtras() returns null and the
				// exception is caught below.
				int product_id = intent.getExtras().getInt("product_id", 0);
				int is_favorites = intent.getExtras().getInt("is_favorites", -1);
				if (product_id>0 && is_favorites>-1) {
					// Every row with that product id is updated, so duplicate rows stay in step
					// before the adapter redraws.
					for (int i = 0; i < mListItems.size(); i++) {
						if (product_id == mListItems.get(i).getId()) {
							mListItems.get(i).setIs_favorites(is_favorites);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 登录成功后接收广播，刷新列表
	 * 
	 */
	public class LoginSuccessBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// setRefreshing runs onRefresh, which clears the list and reloads page 1 with the
			// newly logged-in user id.
			mPullRefreshListView.setRefreshing();

		}

	}

}
