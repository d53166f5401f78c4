/*
 * Shows a paged, pull-to-refresh list of products for one of three channels picked by radio
 * buttons, and lets a logged-in user favorite or unfavorite a row. Each load runs a GetDataTask
 * that fetches the page at page_index for curr_channel_id in the background and appends its rows
 * to mListItems, the list the adapter displays. A pull refresh clears the list, resets paging and
 * bumps load_count, so any older task drops its page. Favorite toggles go to the server on a plain
 * thread, report back through a Handler, and are announced by a broadcast that this fragment's own
 * receiver also applies to its rows.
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
import com.elmelor.app.adapter.MainPushListAdapter;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed to MainPushListAdapter as its row click callback; onClick acts only on the favorite
 * checkbox id.
 */
public class MainPushFragment extends Fragment implements ListItemClickInterface{
	
	private RadioButton rdo_mainpush_menu_muji;
	private RadioButton rdo_mainpush_menu_yj;
	private RadioButton rdo_mainpush_menu_dzh;
	private RadioGroup radiogroup_home_second_channel;
	
	private LoadingDialog progressDialog;
	
	private Button titlebar_left_button;
	
	private PullToRefreshListView mPullRefreshListView;
	private MainPushListAdapter mAdapter;
	private List<ProductBean> mListItems;
	private View mView;
	private Context context;
	
	/**
	 * Only assigned here, so every product request sends 0.
	 */
	private int vote_id=0;// 从后台获取到的某个投票id
	/**
	 * Advanced only inside GetDataTask when a page returns rows, and reset to 1 by a pull refresh.
	 */
	private int page_index=1;// 当前获取的是第几页数据
	/**
	 * While true, reaching the bottom of the list shows a toast instead of starting another task.
	 */
	private boolean is_last_data=false;// 是否是最后一页
	// Bumped under the mListItems lock by every reload; a page task started before it drops its page.
	private int load_count=0;
	
	/**
	 * Read by GetDataTask on its background thread; the radio buttons change it before calling
	 * setRefreshing.
	 */
	private int curr_channel_id=0;//当前的频道id

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.mainpush_activity, container, false);//推送
		// The host Activity serves as the context for broadcasts, toasts, dialogs and the task's
		// getApplicationContext call.
		context=getActivity();
		
		// The first load, started at the end of initRefreshListView, uses this channel.
		curr_channel_id=DataContracts.muji_ChannelId;
		
		// init only attaches listeners; they reach mPullRefreshListView at click time, after
		// initRefreshListView has set it.
		init();
		initRefreshListView();
		
		//注册收藏成功广播
		favoritesSuccessBroadCast=new FavoritesSuccessBroadCast();
		IntentFilter filterFavoritesSuccess = new IntentFilter();
		filterFavoritesSuccess.addAction(DataContracts.FavoritesSuccessAction);
		// Registered on the host Activity's context, so onDestroyView must unregister both receivers
		// on that same context.
		context.registerReceiver(favoritesSuccessBroadCast, filterFavoritesSuccess);
		
		//注册登录成功广播
		loginSuccessBroadCast=new LoginSuccessBroadCast();
		IntentFilter filterLoginSuccess = new IntentFilter();
		filterLoginSuccess.addAction(DataContracts.LoginSuccessAction);
		context.registerReceiver(loginSuccessBroadCast, filterLoginSuccess);
		
		return mView;
	}

	protected void init() {
		rdo_mainpush_menu_muji=(RadioButton)mView.findViewById(R.id.rdo_mainpush_menu_muji);
		rdo_mainpush_menu_yj=(RadioButton)mView.findViewById(R.id.rdo_mainpush_menu_yj);
		rdo_mainpush_menu_dzh=(RadioButton)mView.findViewById(R.id.rdo_mainpush_menu_dzh);
		
		//下面是左边的按钮
		titlebar_left_button=(Button)mView.findViewById(R.id.titlebar_left_button);
		titlebar_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// The fragment only broadcasts; opening the menu is up to whatever receiver
				// listens for SlidingMenuAction.
				Intent intent=new Intent();
            	intent.setAction(DataContracts.SlidingMenuAction);
            	context.sendBroadcast(intent);
			}
		});
		
		rdo_mainpush_menu_muji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	curr_channel_id=DataContracts.muji_ChannelId;
            	
            	// setRefreshing shows the header spinner and goes through onRefresh, which clears
            	// the list and loads page 1 of the newly chosen channel.
            	mPullRefreshListView.setRefreshing();
            }
		});
		
		rdo_mainpush_menu_yj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	curr_channel_id=DataContracts.yijia_ChannelId;
            	
            	mPullRefreshListView.setRefreshing();
            }
		});
		
		rdo_mainpush_menu_dzh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	curr_channel_id=DataContracts.daizihang_ChannelId;
            	
            	mPullRefreshListView.setRefreshing();
            }
		});
	}

	protected void initRefreshListView() {
        // Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_refresh_list_mainpush);
		initIndicator();
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context,System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Do work to refresh the list here.
				mListItems.removeAll(mListItems);
				synchronized (mListItems) { load_count++; }
				// The paging reset follows the bump, so the new GetDataTask captures the new
				// load_count and requests page 1 with paging open.
				page_index=1;
				is_last_data=false;
                new GetDataTask().execute();
            }
		});

        // Each arrival at the last row while pages remain starts a task for the current
        // page_index.
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if(is_last_data){
                	UIHelper.ToastMessage(context,"\u5df2\u7ecf\u5230\u6700\u540e\u4e00\u6761\u8bb0\u5f55\u4e86");
                }else{
                	new GetDataTask().execute();
		    	}
            }
        });

		ListView  actualListView = mPullRefreshListView.getRefreshableView();

        // Need to use the Actual ListView when registering for Context Menu
        registerForContextMenu(actualListView);

        // Created before the first execute, since GetDataTask locks on this list and appends to
        // it.
        mListItems = new ArrayList<ProductBean>();
        
        mAdapter=new MainPushListAdapter(context, mListItems, this);
        
        actualListView.setAdapter(mAdapter);
        
        // First load: page 1 of the starting channel, with load_count still 0.
        new GetDataTask().execute();
	}
	
	private void initIndicator() {
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("\u4f60\u53ef\u52b2\u62c9\uff0c\u62c9...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("\u597d\u561e\uff0c\u6b63\u5728\u5237\u65b0...");// 刷新时
		startLabels.setReleaseLabel("\u4f60\u6562\u653e\uff0c\u6211\u5c31\u6562\u5237\u65b0...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("\u4f60\u53ef\u52b2\u62c9\uff0c\u62c9...");// 刚下拉时，显示的提示
		endLabels.setRefreshingLabel("\u597d\u561e\uff0c\u6b63\u5728\u52a0\u8f7d...");// 刷新时
		endLabels.setReleaseLabel("\u4f60\u6562\u653e\uff0c\u6211\u5c31\u6562\u52a0\u8f7d...");// 下来达到一定距离时，显示的提示
	}

	/**
	 * Loads one page: doInBackground fetches and updates paging under the mListItems lock, and
	 * onPostExecute on the UI thread appends the rows only if no reload has happened since the
	 * task was built.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<ProductBean>> {
		/**
		 * Captured when the task is built; a task built at load_count 2 whose fetch ends after a
		 * refresh raised it to 3 returns an empty list and leaves page_index alone.
		 */
		private final int load=load_count;
		/**
		 * Set only when the fetch throws, so onPostExecute can show it.
		 */
		private AppException error;

        @Override
        protected List<ProductBean> doInBackground(Void... params) {
           
        	List<ProductBean> list=new ArrayList<ProductBean>();
			try {
				AppContext ac = (AppContext)context.getApplicationContext();
				
				// Fetches the page at page_index for the current channel and logged-in user; the
				// remaining arguments are fixed values.
				ProductListBean productListBean=ac.get_product_list(ac.getloginUserId(), curr_channel_id, 0, vote_id, page_index, 0, 0,1, 0, 0,"","");
				
				synchronized (mListItems) {
					if(load!=load_count){
						return list;
					}
					if(productListBean.getProductList().size()>0){
						list.addAll(productListBean.getProductList());
						
						// The page moves on only when rows came back, so an empty page leaves
						// page_index on the same page.
						page_index++;
					}
					
					// The pages before page_index hold getPageSize() rows each; once they cover
					// getRecordCount(), the last page is in and is_last_data is set.
					if((page_index-1)*productListBean.getPageSize()>=productListBean.getRecordCount()){
						// For example, with getPageSize() 10 and getRecordCount() 25, page 3
						// brings page_index to 4 and 30 >= 25 marks the end; with no records, 0 >=
						// 0 marks it after the first call.
						is_last_data=true;
					}
				}
			} catch (AppException e) {
				// On AppException an empty list is returned, so onPostExecute still ends the
				// refresh spinner, and shows the error.
				e.printStackTrace();
				error=e;
			}
            return list;
        }

        @Override
        protected void onPostExecute(List<ProductBean> result) {
            // Call onPullRefreshComplete when the list has been refreshed.
			if(load==load_count) mListItems.addAll(result);
			// The error is shown even when the page itself was discarded.
			if(error!=null) error.makeToast(context);
            mAdapter.notifyDataSetChanged();
            // Ends the spinner whether the page was kept, dropped or failed.
            mPullRefreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }
	}

	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
    public void onDestroyView() {
		// Each onCreateView registers new receiver instances, so both must be released here.
		context.unregisterReceiver(favoritesSuccessBroadCast);
		context.unregisterReceiver(loginSuccessBroadCast);
		
		super.onDestroyView();
    }
	
	protected void showProgress() {
        // Dismisses any dialog still showing before replacing it, so only one LoadingDialog is
        // held at a time.
        dismissProgress();
        progressDialog = new LoadingDialog(context);
        progressDialog.show();
    }
	
	public void showProgress(String msg) {
        dismissProgress();
        progressDialog = new LoadingDialog(context);
        progressDialog.setLoadText(msg);
        progressDialog.show();
    }
	
	/**
     * 关闭ProgressDialog
     */
    public void dismissProgress() {
        // Exceptions from dismiss are ignored, and the reference stays until the next show
        // replaces it.
        if (progressDialog != null) {
            try {
            	progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

	@Override
	public void onClick(View v,View widget, int position, int which) {
		// which carries the id of the clicked widget inside the row.
		switch(which){
			case R.id.chk_mainpush_list_love:
		    	AppContext ac = (AppContext)context.getApplicationContext();
		    	// A guest is sent to login, the box goes back, and no request is made.
		    	if(!ac.isLogin()){
		    		((CheckBox)v).setChecked(!((CheckBox)v).isChecked());
		    		UIHelper.showLogin(context);
		    		return;
		    	}
		    	
		    	CheckBox chkLovebtn = (CheckBox)v;
		    	
				// position indexes mListItems, the same list the adapter shows.
				int product_id=mListItems.get(position).getId();
				loveBtnClick(product_id,chkLovebtn);
	    		break;
			default:
				break;
		}
	}
	
	/**
	 * Runs after the checkbox has toggled, so isChecked() is the wanted state. The Handler, built
	 * here on the UI thread, gets 1 on success, 0 when the server refuses, and -1 on AppException;
	 * both failure codes flip the box back.
	 */
	private void loveBtnClick(final int product_id,final CheckBox chkLove) {
		if(chkLove.isChecked()){
			showProgress("\u6b63\u5728\u6536\u85cf...");
		}else{
			showProgress("\u6b63\u5728\u53d6\u6d88\u6536\u85cf...");
		}
		
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					int is_favorites;
					
					// The box's state when the reply arrives decides the value broadcast as
					// is_favorites.
					if(chkLove.isChecked()){
						UIHelper.ToastMessage(context,"\u6536\u85cf\u6210\u529f");
						is_favorites=1;
					}else{
						UIHelper.ToastMessage(context,"\u53d6\u6d88\u6536\u85cf\u6210\u529f");
						is_favorites=0;
					}
					
					Intent intentFavoritesSuccess=new Intent();
					intentFavoritesSuccess.setAction(DataContracts.FavoritesSuccessAction);
					intentFavoritesSuccess.putExtra("product_id",product_id);
					intentFavoritesSuccess.putExtra("is_favorites",is_favorites);
					// Tags the sender as 2; this fragment's own receiver updates its rows too.
					intentFavoritesSuccess.putExtra("fragment_index",2);
					context.sendBroadcast(intentFavoritesSuccess);// 收藏成功//广播
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(context,"\u6536\u85cf\u51fa\u9519");
					chkLove.setChecked(!chkLove.isChecked());
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(context,"\u6536\u85cf\u51fa\u9519");
					chkLove.setChecked(!chkLove.isChecked());
				}
			}
		};
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext)context.getApplicationContext();//获取到这个应用程序
					// The checkbox state, read on this worker thread, picks whether the favorite
					// is added or removed.
					ResultBean resultBean = ac.operator_love(ac.getloginUserId(),product_id, chkLove.isChecked());
					if (resultBean.isSuccess()){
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
	
	//收藏成功//广播
	FavoritesSuccessBroadCast favoritesSuccessBroadCast;
	/**
	 * Applies a favorite change from any sender, this fragment included, to the rows already
	 * loaded; the defaults 0 and -1 make missing extras fail the check below.
	 */
	public class FavoritesSuccessBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int product_id=intent.getExtras().getInt("product_id",0);
        	int is_favorites=intent.getExtras().getInt("is_favorites",-1);
        	
        	if(product_id>0&&is_favorites>-1){
        		// Every row with a matching product id is updated, not just the first.
        		for(int i=0;i<mListItems.size();i++){
            		if(product_id==mListItems.get(i).getId())
            			mListItems.get(i).setIs_favorites(is_favorites);
            	}

                mAdapter.notifyDataSetChanged();
        	}
            
        }
    }
	
	//登录成功//广播
	LoginSuccessBroadCast loginSuccessBroadCast;
	public class LoginSuccessBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A login changes the user id sent with each request, so the whole list reloads.
        	mPullRefreshListView.setRefreshing();
        }
    }
}
