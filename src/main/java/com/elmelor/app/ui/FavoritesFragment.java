/*
 * Shows the user's favorite products in a pull-to-refresh grid, loaded page by page from
 * get_love_list. Every full reload, whether from onResume, a login broadcast or a favorites
 * broadcast sent by another screen, goes through the grid's setRefreshing and onRefresh, which
 * clear mListItems, bump load_count and start GetDataTask at page 1. Scrolling to the end loads
 * the next page until is_last_data is set. A load or page task remembers the load_count it started
 * under and drops its page if a reload happened since. Unticking a heart removes the favorite on a
 * worker thread, drops the row on success and broadcasts the change to other screens.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.elmelor.app.R;
import com.elmelor.app.adapter.AllProductListAdapter;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.ProductBean;
import com.elmelor.app.model.ProductListBean;
import com.elmelor.app.model.ResultBean;
import com.elmelor.app.widget.LoadingDialog;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements ListItemClickInterface {
	
	private PullToRefreshGridView mPullRefreshGridView;
	private AllProductListAdapter mAdapter;
	private List<ProductBean> mListItems;
	private GridView mGridView;
	private Context context;
	private AppContext appContext;
	/**
	 * Set when a heart is tapped and read by the reply handler to know which row to remove.
	 */
	private int delete_position=-1;
	/**
	 * The next page to request; advanced only when a page brings items, and reset to 1 by each
	 * reload.
	 */
	private int page_index=1;
	private boolean is_last_data=false;
	// Bumped under the mListItems lock by every reload; a page task started before it drops its page.
	private int load_count=0;
	/**
	 * Root of the inflated layout; every view lookup of this fragment goes through it.
	 */
	private View mView;
	private LoadingDialog progressDialog;
	
	LoginSuccessBroadCast loginSuccessBroadCast;
	FavoritesSuccessBroadCast favoritesSuccessBroadCast;
	
	RelativeLayout rll_favorites_null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.favorites_activity, container,
				false);
		context=getActivity();
		appContext=(AppContext)getActivity().getApplicationContext();
		rll_favorites_null = (RelativeLayout)mView.findViewById(R.id.rll_favorites_null);
		initRefreshListView();
		
		loginSuccessBroadCast = new LoginSuccessBroadCast();
		IntentFilter filterLoginSuccess = new IntentFilter();
		filterLoginSuccess.addAction(DataContracts.LoginSuccessAction);
		// Both receivers are registered on the hosting activity, so onDestroyView must unregister them
		// from that same context.
		context.registerReceiver(loginSuccessBroadCast, filterLoginSuccess);
		
		favoritesSuccessBroadCast = new FavoritesSuccessBroadCast();
		IntentFilter filterFavoritesSuccess = new IntentFilter();
		filterFavoritesSuccess.addAction(DataContracts.FavoritesSuccessAction);
		context.registerReceiver(favoritesSuccessBroadCast, filterFavoritesSuccess);
		
		return mView;
	}

	protected void initRefreshListView() {
		mPullRefreshGridView = (PullToRefreshGridView) mView.findViewById(R.id.favorites_pull_refresh_grid);
		initIndicator();
		mGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onRefresh(PullToRefreshBase<GridView> refreshView) {
						String label = DateUtils.formatDateTime(
								context, System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// The list is emptied and load_count bumped before page_index and
						// is_last_data are reset and the task is created, so the new task captures
						// the new count and asks for page 1.
						mListItems.removeAll(mListItems);
						synchronized (mListItems) { load_count++; }
						page_index=1;
						is_last_data=false;
						new GetDataTask().execute();
					}
				});
		mPullRefreshGridView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Scrolling to the end either shows a toast or requests page_index; it
						// does not clear the list.
						if(is_last_data)
						{
							UIHelper.ToastMessage(context, "已经到最后一条记录了");
						}else{
							new GetDataTask().execute();	
						}
					}
				});
		// The adapter keeps this same list, so clearing, adding and removing here show up after
		// notifyDataSetChanged.
		mListItems = new ArrayList<ProductBean>();
		mAdapter = new AllProductListAdapter(context, mListItems,this);
		mGridView.setAdapter(mAdapter);
		// The first load is onResume's refresh; loading here too would add page 1 twice.
	}

	private void initIndicator() {
		ILoadingLayout startLabels = mPullRefreshGridView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("你可劲拉，拉...");// 下拉刷新
		startLabels.setRefreshingLabel("好嘞，正在刷新...");// 刷新时
		startLabels.setReleaseLabel("你敢放，我就敢刷新...");// 下拉数值过大，释放刷新

		ILoadingLayout endLabels = mPullRefreshGridView.getLoadingLayoutProxy(
				false, true);
		endLabels.setPullLabel("你可劲拉，拉...");// 刚下拉时
		endLabels.setRefreshingLabel("好嘞，正在加载...");// 刷新时、
		endLabels.setReleaseLabel("你敢放，我就敢加载...");// 下拉数值过大，释放刷新
	}

	private List<ProductBean> getListItems() {
		List<ProductBean> listItems = new ArrayList<ProductBean>();
		for(int i=0;i<10;i++)
		{
			ProductBean bean = new ProductBean();
			listItems.add(bean);
		}
		return listItems;
	}
	
	private class GetDataTask extends
			AsyncTask<Void, Void, List<ProductBean>> {
		/**
		 * Captured when the task is created on the UI thread, which in onRefresh is after
		 * load_count was bumped.
		 */
		private final int load=load_count;
		private AppException error;

		@Override
		protected List<ProductBean> doInBackground(Void... params) {
			List<ProductBean> list = new ArrayList<ProductBean>();
			try {
				AppContext ac = (AppContext) context.getApplicationContext();
				// The request runs outside the lock; the lock covers only the staleness check and
				// the counter updates.
				ProductListBean productListBean = ac.get_love_list(ac.getloginUserId(),page_index);
				synchronized (mListItems) {
					// A page from before a reload returns empty before touching page_index or
					// is_last_data, so it can't move on the counters of the new load.
					if (load != load_count) {
						return list;
					}
					if (productListBean.getProductList().size() > 0) {
						list.addAll(productListBean.getProductList());
						page_index++;
					}
					Log.i("context", "list.size():"+list.size()+",productListBean.getPageSize():"+productListBean.getPageSize());
					// The pages before page_index hold getPageSize() items each. Once they cover
					// getRecordCount(), the flag is set and scrolling to the end stops loading.
					if((page_index-1)*productListBean.getPageSize()>=productListBean.getRecordCount())
					{
						is_last_data=true;	
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
				error=e;
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ProductBean> result) {
			// Checked again on the UI thread because a reload can start between doInBackground and
			// this call; a stale result is then not added.
			if (load == load_count) mListItems.addAll(result);
			if (error != null) error.makeToast(context);
			mAdapter.notifyDataSetChanged();
			// With nothing to show, the grid is hidden and the empty-state layout is shown
			// instead, until a load brings items again.
			if(mListItems.size()==0)
			{
				rll_favorites_null.setVisibility(View.VISIBLE);
				mPullRefreshGridView.setVisibility(View.GONE);
			} else {
				rll_favorites_null.setVisibility(View.GONE);
				mPullRefreshGridView.setVisibility(View.VISIBLE);
			}
			// Ends the header or footer loading animation whether or not the page was used.
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts a full reload each time the fragment resumes.
		mPullRefreshGridView.setRefreshing();
	}
	
	@Override
	public void onDestroyView() {
		context.unregisterReceiver(loginSuccessBroadCast);
		context.unregisterReceiver(favoritesSuccessBroadCast);
		super.onDestroyView();
	}

	public class LoginSuccessBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new login means other favorites, so the whole grid reloads.
			mPullRefreshGridView.setRefreshing();
		}
	}
	
	public class FavoritesSuccessBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int product_id=intent.getExtras().getInt("product_id", 0);
			int is_favorites=intent.getExtras().getInt("is_favorites", -1);
			int fragment_index=intent.getExtras().getInt("fragment_index", -1);
			// This fragment marks its own broadcasts with 4 and has already removed the row
			// itself, so only changes from other screens trigger a reload here.
			if(fragment_index!=4)
			{
				mPullRefreshGridView.setRefreshing();		
			}
		}
	}
	
	/**
	 * Each call closes the dialog still open before it shows a new one in progressDialog.
	 */
	protected void showProgress() {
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

	/**
	 * Errors from dismiss are swallowed, and progressDialog keeps its reference, so a later call
	 * may dismiss the same dialog again.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onClick(View v, View widget, int position, int which) {
		switch (which) {
		case R.id.chk_product_list_love:// 收藏
			AppContext ac=(AppContext)context.getApplicationContext();
			// A logged-out user is sent to login, the box goes back, and no request is made.
			if(!ac.isLogin())
			{
				((CheckBox)v).setChecked(!((CheckBox)v).isChecked());
				UIHelper.showLogin(context);
			}else{
				// Kept in a field for the reply handler, which runs after this method has
				// returned.
				delete_position=position;
				CheckBox chkLovebtn=(CheckBox)v;
				int product_id=mListItems.get(position).getId();
				loveBtnClick(product_id, chkLovebtn);		
			}
			break;
		}
	}
	
	/**
	 * The box has already toggled when this runs, so its checked state is the wanted one: checked
	 * adds the favorite, unchecked removes it.
	 */
	private void loveBtnClick(final int product_id, final CheckBox chkLove){
			if(chkLove.isChecked())
			{
				showProgress("正在收藏...");
			}else{
				showProgress("正在取消收藏...");
			}

			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					dismissProgress();
					if (msg.what == 1) {
						int is_favorites=-1;
						// The box state is read again when the reply arrives to choose between the
						// add and remove outcome.
						if(chkLove.isChecked())
						{
							UIHelper.ToastMessage(context, "收藏成功");
							is_favorites=1;
						}else{
							// Removes the row at the position stored when the heart was tapped.
							mListItems.remove(delete_position);
							mAdapter.notifyDataSetChanged();
							UIHelper.ToastMessage(context, "取消收藏成功");
							is_favorites=0;
						}
						
						//发送广播通知所有页面收藏状态已改变
						Intent intentFavoritesSuccess = new Intent();  
			            intentFavoritesSuccess.setAction(DataContracts.FavoritesSuccessAction); 
			            intentFavoritesSuccess.putExtra("product_id", product_id);
			            intentFavoritesSuccess.putExtra("is_favorites", is_favorites);
			            // Marks the sender so this fragment's own receiver does not reload.
			            intentFavoritesSuccess.putExtra("fragment_index", 4);
			            context.sendBroadcast(intentFavoritesSuccess);
					} else if (msg.what == 0) {
						UIHelper.ToastMessage(context, "收藏出错");
						// On a rejected or failed request the box is flipped back to match the
						// server.
						chkLove.setChecked(!chkLove.isChecked());
					} else if (msg.what == -1) {
						UIHelper.ToastMessage(context, "收藏出错");
						chkLove.setChecked(!chkLove.isChecked());
					}
				}
			};

			// Each tap runs on its own new thread; replies come back through the handler created
			// on the UI thread.
			new Thread() {
				public void run() {
					Message msg = new Message();
					try {
						AppContext ac = (AppContext) context
								.getApplicationContext();
						// The box's checked state is sent as the add or remove flag.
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
}
