/*
 * Lists the logged-in user's addresses in a paged pull-to-refresh list and lets the user add,
 * edit, delete or set a default address. GetDataTask fetches the page at page_index, advances it
 * and sets is_last_data under the mListItems lock, then appends rows on the UI thread unless
 * load_count changed. Every onResume triggers a full refresh through setRefreshing, which is also
 * how the first page loads. Setting a default reloads the list, while a delete removes the row
 * locally; an empty list is swapped for a placeholder with its own add button.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elmelor.app.R;
import com.elmelor.app.adapter.MyAddressListAdapter;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.AddressBean;
import com.elmelor.app.model.AddressListBean;
import com.elmelor.app.model.ResultBean;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed to MyAddressListAdapter as its row click callback.
 */
public class MyAddressActivity extends BaseActivity implements ListItemClickInterface{
	private AppContext appContext;
	private Context context;

	private PullToRefreshListView mPullRefreshListView;
	private MyAddressListAdapter mAdapter;
	private List<AddressBean> mListItems;
	
	/**
	 * Shown in place of the list when no address is loaded.
	 */
	RelativeLayout rll_myaddress_null;
	ImageView img_myaddress_null_add;
	
	private int page_index=1;// 当前获取的是第几页数据
	private boolean is_last_data=false;// 是否是最后一页
	// Bumped under the mListItems lock by every reload; a page task started before it drops its page.
	private int load_count=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.myaddress_activity);
		setTitle("\u6211\u7684\u5730\u5740");
		
		rll_myaddress_null=(RelativeLayout) findViewById(R.id.rll_myaddress_null);
		img_myaddress_null_add=(ImageView) findViewById(R.id.img_myaddress_null_add);
		img_myaddress_null_add.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		UIHelper.showMyAddressEdit(v.getContext(),0);
            }
        });
		
		// The title bar's right button from the base class becomes a second way to add an address.
		showbtn_right();
		titlebarRightButton.setText("\u6dfb\u52a0");
		
		titlebarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				UIHelper.showMyAddressEdit(v.getContext(),0);
			}
		});
		
		// Set before initRefreshListView, since the adapter and the listeners use it.
		context=this;
		appContext=(AppContext)getApplicationContext();
		
		initRefreshListView();
	}

	/**
	 * 初始化listview
	 * */
	protected void initRefreshListView() {
        // Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_address);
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
				// The paging reset follows the bump, so the new task captures the new load_count
				// and asks for page 1.
				page_index=1;
				is_last_data=false;
                new GetDataTask().execute();
            }
		});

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

        // Created before any task runs, since GetDataTask locks on this list and appends to it.
        mListItems = new ArrayList<AddressBean>();
        
        mAdapter=new MyAddressListAdapter(context, mListItems, this);
        
        actualListView.setAdapter(mAdapter);
        // The first load is onResume's refresh; loading here too would add page 1 twice.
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

	private class GetDataTask extends AsyncTask<Void, Void, List<AddressBean>> {
		/**
		 * Captured when the task is built; a task whose fetch ends after a later refresh returns
		 * an empty list and leaves page_index alone.
		 */
		private final int load=load_count;

        @Override
        protected List<AddressBean> doInBackground(Void... params) {
           
        	List<AddressBean> list=new ArrayList<AddressBean>();
			try {
				AppContext ac = (AppContext)context.getApplicationContext();
				
				// Requests the logged-in user's addresses at page_index.
				AddressListBean addressListBean=ac.get_address_list(ac.getloginUserId(),page_index);
				
				synchronized (mListItems) {
					if(load!=load_count){
						return list;
					}
					if(addressListBean.getList().size()>0){
						list.addAll(addressListBean.getList());
						
						// The page moves on only when rows came back, so an empty page leaves
						// page_index where it was.
						page_index++;
					}
					
					// The pages before page_index hold getPageSize() rows each; once they cover
					// getRecordCount(), the last page is in and is_last_data is set.
					if((page_index-1)*addressListBean.getPageSize()>=addressListBean.getRecordCount()){
						// For example, with getPageSize() 10 and getRecordCount() 12, page 2
						// brings page_index to 3 and 20 >= 12 marks the end.
						is_last_data=true;
					}
				}
			} catch (AppException e) {
				// The list stays empty but onPostExecute still runs, ending the spinner; no error
				// is shown to the user.
				e.printStackTrace();
			}
            return list;
        }

        @Override
        protected void onPostExecute(List<AddressBean> result) {
            // Call onPullRefreshComplete when the list has been refreshed.
			if(load==load_count) mListItems.addAll(result);
            mAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
            
            // Checks the whole list, not this page: an empty later page keeps the list visible,
            // while an empty or failed first page shows the placeholder.
            if(mListItems.size()==0){
            	rll_myaddress_null.setVisibility(View.VISIBLE);
            	mPullRefreshListView.setVisibility(View.GONE);
            }else{
            	rll_myaddress_null.setVisibility(View.GONE);
            	mPullRefreshListView.setVisibility(View.VISIBLE);
            }
            
            super.onPostExecute(result);
        }
	}
	
	@Override
	public void onClick(View v,View widget, int position, int which) {
		// Read before the switch, so every case acts on the row at position.
		int address_id=mListItems.get(position).getId();
		
		switch(which){
			case R.id.chk_address_list_default:
				SetDefaultAddress(address_id);
	    		break;
			case R.id.btn_address_list_delete:
				DeleteAddress(address_id,position);
	    		break;
			case R.id.btn_address_list_edit:
				// The row's fields go to the editor, and request code 1 ties its reply to
				// onActivityResult.
				Intent intent=new Intent(context,MyAddressEditActivity.class);
				intent.putExtra("address_id", address_id);
				intent.putExtra("true_name", mListItems.get(position).getTrue_name());
				intent.putExtra("mobile", mListItems.get(position).getMobile());
				intent.putExtra("province", mListItems.get(position).getProvince());
				intent.putExtra("address", mListItems.get(position).getAddress());
				intent.putExtra("zip_code", mListItems.get(position).getZip_code());
				intent.putExtra("is_default", mListItems.get(position).getIs_default());
				startActivityForResult(intent,1);
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on first start and on every return to this screen, so addresses added elsewhere
		// appear without a manual pull.
		mPullRefreshListView.setRefreshing();
	}
	
	/**
	 * 编辑结果返回
	 * **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// Only a RESULT_OK reply to request 1 reloads here.
					mPullRefreshListView.setRefreshing();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * On success the row is removed by its click-time position without reloading; page_index and
	 * is_last_data keep their values.
	 */
	private void DeleteAddress(final int address_id,final int position) {
		showProgress("\u6b63\u5728\u5220\u9664...");
		// Built on the UI thread, so handleMessage runs there; 1 means deleted, 0 refused by the
		// server, -1 an AppException.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					UIHelper.ToastMessage(context,"\u5220\u9664\u6210\u529f");
					
					mListItems.remove(position);
					mAdapter.notifyDataSetChanged();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(context,"\u5220\u9664\u51fa\u9519");
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(context,"\u5220\u9664\u51fa\u9519");
				}
			}
		};
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext)context.getApplicationContext();
					ResultBean resultBean = ac.delete_address(address_id);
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
	
	/**
	 * On success the whole list reloads through setRefreshing, taking the default state from the
	 * server instead of editing rows locally.
	 */
	private void SetDefaultAddress(final int address_id) {
		showProgress("\u6b63\u5728\u8bbe\u7f6e...");
		// Built on the UI thread; 1 means the default was set, 0 refused by the server, -1 an
		// AppException.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					UIHelper.ToastMessage(context,"\u8bbe\u7f6e\u9ed8\u8ba4\u5730\u5740\u6210\u529f");
					
					mPullRefreshListView.setRefreshing();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(context,"\u8bbe\u7f6e\u51fa\u9519");
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(context,"\u8bbe\u7f6e\u51fa\u9519");
				}
			}
		};
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext)context.getApplicationContext();
					ResultBean resultBean = ac.set_default_address(ac.getloginUserId(),address_id);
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
}
