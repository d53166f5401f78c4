/*
 * Shows a paged product grid for one of three top-level channels, filtered by a row of category
 * buttons built at runtime, and lets a logged-in user favorite products. Channel and category
 * buttons set curr_channel_id and category_id, then call setRefreshing, whose refresh listener
 * empties mListItems, resets page_index and is_last_data, bumps load_count and starts a
 * GetDataTask. Scrolling to the last item starts another task for the next page. Favorite toggles
 * run on a worker thread, report back through a Handler and broadcast the change, which this
 * fragment's own receiver applies to matching rows. A login broadcast forces a refresh; both
 * receivers are registered in onCreateView and unregistered in onDestroyView.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elmelor.app.R;
import com.elmelor.app.adapter.AllProductListAdapter;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public class AllProductFragment extends Fragment implements ListItemClickInterface{
	private View mView;
	private Context context;
	private Button titlebar_left_button;
	private RadioButton rdo_home_menu_muji,rdo_home_menu_yj,rdo_home_menu_dzh;
	private RadioGroup radiogroup_home_second_channel;
	private AppContext appContext;
	/**
	 * Never reassigned here, so every product request sends 0.
	 */
	private int vote_id = 0;
	/**
	 * 0 is what the all-categories button and every channel switch set; a category button sets the
	 * id stored in its tag.
	 */
	private int category_id;
	/**
	 * Next page to request: starts at 1, is advanced by GetDataTask after each non-empty page and
	 * is reset to 1 by a refresh.
	 */
	private int page_index = 1;
	/**
	 * Once true, reaching the last item shows a toast instead of starting another page load; only
	 * a refresh clears it.
	 */
	private boolean is_last_data = false;
	// Bumped under the mListItems lock by every reload; a page task started before it drops its page.
	private int load_count = 0;
	private PullToRefreshGridView mPullRefreshGridView;
	private AllProductListAdapter mAdapter;
	private GridView mGridView;
	private List<ProductBean> mListItems;
	private LoadingDialog progressDialog;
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
		mView= inflater.inflate(R.layout.allproduct_activity, container,false);
		context = getActivity();
		// Must be set before init_second_channel, whose worker thread reads curr_channel_id to
		// fetch the categories.
		curr_channel_id = DataContracts.muji_ChannelId;
		appContext = (AppContext) getActivity().getApplicationContext();
		// Runs before init so radiogroup_home_second_channel is already found when the channel
		// buttons' listeners call clearCheck on it.
		init_second_channel();
		init();
		favoritesSuccessBroadCast = new FavoritesSuccessBroadCast();
		IntentFilter filterFavoritesSuccess = new IntentFilter();
		filterFavoritesSuccess.addAction(DataContracts.FavoritesSuccessAction);
		// Registered on the activity context, so onDestroyView unregisters both receivers on that
		// same context.
		context.registerReceiver(favoritesSuccessBroadCast, filterFavoritesSuccess);
		loginSuccessBroadCast = new LoginSuccessBroadCast();
		IntentFilter filterLoginSuccess = new IntentFilter();
		filterLoginSuccess.addAction(DataContracts.LoginSuccessAction);
		context.registerReceiver(loginSuccessBroadCast, filterLoginSuccess);
		return mView;
	}

	protected void init(){
		rdo_home_menu_muji = (RadioButton)mView.findViewById(R.id.rdo_home_menu_muji);
		rdo_home_menu_yj = (RadioButton)mView.findViewById(R.id.rdo_home_menu_yj);
		rdo_home_menu_dzh = (RadioButton)mView.findViewById(R.id.rdo_home_menu_dzh);
		titlebar_left_button = (Button)mView.findViewById(R.id.titlebar_left_button);
		titlebar_left_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(); 
				intent.setAction(DataContracts.SlidingMenuAction); 
				context.sendBroadcast(intent);
			}
		});
		rdo_home_menu_muji.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each channel button follows the same order: switch channel, clear the category
				// selection, fall back to category 0, rebuild the category row, then trigger the
				// refresh listener to reload page 1.
				curr_channel_id = DataContracts.muji_ChannelId;
				radiogroup_home_second_channel.clearCheck();
				category_id = 0;
				init_second_channel();
				mPullRefreshGridView.setRefreshing();
			}
		});
		rdo_home_menu_yj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				curr_channel_id = DataContracts.yijia_ChannelId;
				radiogroup_home_second_channel.clearCheck();
				category_id = 0;
				init_second_channel();
				mPullRefreshGridView.setRefreshing();
			}
		});
		rdo_home_menu_dzh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				curr_channel_id = DataContracts.daizihang_ChannelId;
				radiogroup_home_second_channel.clearCheck();
				category_id = 0;
				init_second_channel();
				mPullRefreshGridView.setRefreshing();
			}
		});
		initRefreshListView();
	}

	/**
	 * 初始化刷新ListView
	 */
	protected void initRefreshListView() {
		mPullRefreshGridView = (PullToRefreshGridView)mView.findViewById(R.id.pull_refresh_grid);
		// Needs mPullRefreshGridView, so it runs only after the lookup above.
		initIndicator();
		
		mGridView = mPullRefreshGridView.getRefreshableView();

		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// The last-updated label shows the current date and time in abbreviated form.
				String label = DateUtils.formatDateTime(context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                //清空以前的数据
                mListItems.removeAll(mListItems);
                synchronized (mListItems) { load_count++; }
                // The reset has to happen before the task is created, since the task reads
                // page_index and captures load_count when it is constructed.
                page_index = 1;// Reset page_index to 1
                is_last_data = false;
                
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

		// Add an end-of-list listener
		mPullRefreshGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// A page load runs on every last-item event while more data exists.
				if(is_last_data){
					UIHelper.ToastMessage(context, "已经到最后一条记录了");
				}else{
					new GetDataTask().execute();
				}
			}
		});
		
		// The listeners above only run later, so the list exists before any of them touches it;
		// every change to it is followed by notifyDataSetChanged.
		mListItems = new ArrayList<ProductBean>();
		mAdapter = new AllProductListAdapter(context, mListItems,this);
		
		mGridView.setAdapter(mAdapter);
		//首次加载
		new GetDataTask().execute();
	}
	
	private void initIndicator() {
		// (true, false) selects the pull-down labels and (false, true) the pull-up labels.
		ILoadingLayout startLabels = mPullRefreshGridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("你可劲拉，拉...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("好嘞，正在刷新...");// 刷新时
		startLabels.setReleaseLabel("你敢放，我就敢刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshGridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("你可劲拉，拉...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("好嘞，正在加载...");// 加载时
		endLabels.setReleaseLabel("你敢放，我就敢加载...");// 上拉达到一定距离时，显示的提示
	}
	
	private void init_second_channel(){
		// Looked up once; each later call just clears the existing buttons and fetches the
		// categories again.
		if(radiogroup_home_second_channel == null){
			radiogroup_home_second_channel = (RadioGroup)mView.findViewById(R.id.radiogroup_home_second_channel);
		}
		radiogroup_home_second_channel.removeAllViews();
		showProgress("正在加载...");
		// Built on the UI thread so handleMessage can touch views: what 1 carries the
		// ChannelListBean, 0 means no categories, -1 carries the AppException.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				// Every reply closes the dialog opened above, whatever the outcome.
				dismissProgress();
				if(msg.what==1){
					ChannelListBean channelListBean = (ChannelListBean)msg.obj;
					
					RadioButton rdbtnall = (RadioButton) LayoutInflater.from(context).inflate(R.layout.tabmenu_radiobutton, null);
					// Category buttons get ids 0 to size-1, so 10000 keeps the all button apart
					// from them; with three categories the ids are 10000, 0, 1 and 2.
					rdbtnall.setId(10000);
					rdbtnall.setText("全部");
					rdbtnall.setTag(0);
					rdbtnall.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag is always an int, either 0 here or a category id set in the
							// loop below.
							category_id = Integer.parseInt(v.getTag().toString());
							mPullRefreshGridView.setRefreshing();
						}
					});
					radiogroup_home_second_channel.addView(rdbtnall);
					
					for (int i = 0; i < channelListBean.getList().size(); i++) {
						RadioButton rdbtn = (RadioButton) LayoutInflater.from(context).inflate(R.layout.tabmenu_radiobutton, null);
						rdbtn.setId(i);
						rdbtn.setText(channelListBean.getList().get(i).getTitle());
						// The category id goes into the tag and is parsed back to an int when the
						// button is clicked.
						rdbtn.setTag(channelListBean.getList().get(i).getId());
						rdbtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								category_id = Integer.parseInt(v.getTag().toString());
								mPullRefreshGridView.setRefreshing();
							}
						});
						radiogroup_home_second_channel.addView(rdbtn);
					}
				}else if(msg.what==0){
					UIHelper.ToastMessage(context, "暂无商品分类");
				}else if(msg.what==-1){
					UIHelper.ToastMessage(context, "获取商品分类出错");
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					ChannelListBean channelListBean = ac.get_first_channel(curr_channel_id);
					// A zero record count is reported as what 0 rather than as an empty button
					// row.
					if(channelListBean.getRecordCount()>0){
						msg.what = 1;
						msg.obj = channelListBean;
					}else{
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
	 * Returns ten ProductBean objects built with the default constructor.
	 */
	private List<ProductBean> getListItems() {
		List<ProductBean> listItems = new ArrayList<ProductBean>();
		for (int i = 0; i < 10; i++) {
			ProductBean bean = new ProductBean();
			listItems.add(bean);
		}
		return listItems;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		context.unregisterReceiver(favoritesSuccessBroadCast);
		context.unregisterReceiver(loginSuccessBroadCast);
		super.onDestroyView();
	}
	
	protected void showProgress() {
		// Each call closes the dialog still open before it shows a new one in progressDialog.
		dismissProgress();
		progressDialog = new LoadingDialog(context);
		progressDialog.show();
	}
	
	public void showProgress(String message) {
		dismissProgress();
		progressDialog = new LoadingDialog(context);
		progressDialog.setLoadText(message);
		progressDialog.show();
	}
	
	public void dismissProgress() {
		// progressDialog is null until the first show; any exception from dismiss is swallowed.
		if(progressDialog!=null){
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * 该接口使用方法:
	 * 		:position 用于哪个列表项被点中
	 * 		:which 该列表项中，被点击的控件的id值
	 */
	@Override
	public void onClick(View v,View widget, int position, int which) {
		// which is the id of the widget tapped inside the row; only the favorite checkbox is
		// handled.
		switch(which){
		case R.id.chk_product_list_love:
			AppContext ac = (AppContext)context.getApplicationContext();
			// A user who is not logged in is sent to login, the box goes back, and no request is made.
			if(!ac.isLogin()){
				((CheckBox)v).setChecked(!((CheckBox)v).isChecked());
				UIHelper.showLogin(context);
				return;
			}
			CheckBox chkLove = (CheckBox)v;
			// position indexes mListItems, the same list handed to the adapter.
			int product_id  = mListItems.get(position).getId();//商品ID
			loveBtnClick(product_id,chkLove);
			break;
		}
	}
	
	private void loveBtnClick(final int product_id ,final CheckBox chkLove) {
		// The click has already toggled the box, so checked means the user is adding a favorite.
		if(chkLove.isChecked()){
			showProgress("正在收藏...");
		}else{
			showProgress("正在取消收藏...");
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					int is_favorites;
					if(chkLove.isChecked()){
						UIHelper.ToastMessage(context, "收藏成功");
						is_favorites = 1;//已经被收藏了
					}else{
						UIHelper.ToastMessage(context, "取消收藏成功");
						is_favorites = 0;//已经取消收藏了
					}
					
					//发出广播，更新各个界面对收藏状态做出相应的处理
					Intent intentFavoritesSuccess =new Intent(); 
					intentFavoritesSuccess.setAction(DataContracts.FavoritesSuccessAction);
					intentFavoritesSuccess.putExtra("product_id", product_id);
					intentFavoritesSuccess.putExtra("is_favorites", is_favorites);
					// Tags the sender as 3; this fragment's own receiver updates its rows too.
					intentFavoritesSuccess.putExtra("fragment_index", 3);
					context.sendBroadcast(intentFavoritesSuccess);
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(context, "收藏出错");
					// Failure puts the checkbox back to the state it had before the tap.
					chkLove.setChecked(!chkLove.isChecked());
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(context, "收藏出错");
					chkLove.setChecked(!chkLove.isChecked());
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext)context.getApplicationContext();
					// The checkbox state is read on the worker thread and tells the request
					// whether to add or remove the favorite.
					ResultBean resultBean = ac.operator_love(ac.getloginUserId(), product_id, chkLove.isChecked());
					if(resultBean.isSuccess()){
						msg.what = 1;
					}else{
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
	 * 上拉加载更多, 下拉刷新
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<ProductBean>> {
		/**
		 * Captured when the task is constructed, which happens on the UI thread just before
		 * execute.
		 */
		private final int load = load_count;
		private AppException error;

		@Override
		protected List<ProductBean> doInBackground(Void... params) {
			// On AppException this empty list is still returned, so onPostExecute runs, shows the
			// error and closes the refresh indicator.
			List<ProductBean> list = new ArrayList<ProductBean>();
			try {
				AppContext ac = (AppContext)context.getApplicationContext();
				// Requests page page_index for the current channel, category and vote_id, with the
				// logged-in user's id.
				ProductListBean productListBean = ac.get_product_list(ac.getloginUserId(), curr_channel_id, category_id, vote_id, page_index, 0, 0, 0, 0, 0, "", "");
				synchronized (mListItems) {
					// A reload since construction makes this page stale; returning before
					// page_index changes leaves the new load's counter untouched.
					if(load != load_count){
						return list;
					}
					if(productListBean.getProductList().size()>0){
						list.addAll(productListBean.getProductList());
						page_index++;
					}
					// The pages before page_index hold getPageSize() items each; once they cover
					// getRecordCount(), the last page is in and the flag turns on.
					if((page_index-1)*productListBean.getPageSize()>=productListBean.getRecordCount()){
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
			// This appends to the list. Pull-to-refresh empties it and resets page_index first, so
			// a refresh ends up showing only the first page; a page of an earlier load is dropped.
			if(load == load_count) mListItems.addAll(result);
			// The error toast is shown even though the empty list still goes through the adapter
			// refresh.
			if(error != null) error.makeToast(context);
			mAdapter.notifyDataSetChanged();
			// Closes the indicator for both pull-to-refresh and last-item loads.
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	public class FavoritesSuccessBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int product_id = intent.getExtras().getInt("product_id",0);
			int is_favorites = intent.getExtras().getInt("is_favorites",-1);
			// A missing product_id reads as 0 and a missing is_favorites as -1, and both are
			// dropped.
			if(product_id<1 || is_favorites<0){
				return;
			}
			// Every row with a matching id is updated, and any number of matches is handled.
			for(int i = 0; i < mListItems.size(); i++){
				if(product_id == mListItems.get(i).getId()){
					mListItems.get(i).setIs_favorites(is_favorites);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public class LoginSuccessBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Goes through the refresh listener, so the list reloads from page 1 with the id of
			// the user who just logged in.
			mPullRefreshGridView.setRefreshing();
		}
	}
	
}
