/*
 * Shows delivery addresses as myaddress_list_item rows with the recipient name, the phone, and the
 * province and address joined with no separator. Each row has a default checkbox, a delete button
 * and an edit button. All three forward the click to the ListItemClickInterface with the parent
 * list, the position and their own view id. Nothing in the row handles a click by itself. Child
 * views are cached once per inflated row in a holder kept in the row's tag.
 */
package com.elmelor.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.model.AddressBean;

import java.util.List;

public class MyAddressListAdapter extends BaseAdapter {
        private LayoutInflater listContainer;// 视图容器
        /**
         * Kept as the same list the caller passed; getView reads the entry at each position
         * directly.
         */
        private List<AddressBean> listItems;// 地址列表
        private Context context;//上下文Context

        /**
         * Receives every click from the default, delete and edit controls. This is the only way
         * row actions leave the adapter.
         */
        private ListItemClickInterface callback;

        /**
         * Holds the six child views of a row so recycling avoids repeated findViewById calls.
         */
        public final class ListItemView { // 自定义控件集合
                public TextView truename;
                public TextView mobile;
                public TextView addressinfo;
                public CheckBox chkIsDefault;
                public Button btnDelete;
                public Button btnEdit;
                
        }


        /**
         * 实例化Adapter
         * @param context
         * @param listItems
         * @param callback
         */
        public MyAddressListAdapter(Context context, List<AddressBean> listItems, ListItemClickInterface callback) {
                this.context = context;
                listContainer = LayoutInflater.from(context); //创建视图容器并设置上下文 
                this.listItems = listItems;
                this.callback= callback;
        }
        @Override
        public int getCount() {
                // Reads the list size on each call; a null list throws here.
                return listItems.size();
        }
        @Override
        public Object getItem(int position) {
                return null;
        }
        @Override
        public long getItemId(int position) {
                return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	Log.e("method", "getView");
            ListItemView listItemView = null;
            // A null convertView means a new row is inflated and its holder saved in the tag. A
            // recycled row brings its holder back.
            if (convertView == null) {
                listItemView = new ListItemView();
             	//获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.myaddress_list_item, null);
                //获取控件对象   
                listItemView.truename = (TextView) convertView.findViewById(R.id.txt_address_list_truename);
                listItemView.mobile =  (TextView) convertView.findViewById(R.id.txt_address_list_mobile);
                listItemView.addressinfo = (TextView) convertView.findViewById(R.id.txt_address_list_addressinfo);
                listItemView.chkIsDefault = (CheckBox)convertView.findViewById(R.id.chk_address_list_default);
                listItemView.btnDelete = (Button) convertView.findViewById(R.id.btn_address_list_delete);
                listItemView.btnEdit = (Button) convertView.findViewById(R.id.btn_address_list_edit);
                //设置控件集到convertView
                convertView.setTag(listItemView);
            }else {           	
        		listItemView = (ListItemView)convertView.getTag();
            }
            

            //设置收货人
            listItemView.truename.setText(listItems.get(position).getTrue_name());    
            // The name view's tag carries the address id, the only place the row keeps it.
            listItemView.truename.setTag(listItems.get(position).getId());  
           
            //设置电话
            listItemView.mobile.setText(listItems.get(position).getMobile());
            
            //设置街道地址
            listItemView.addressinfo.setText(String.valueOf(listItems.get(position).getProvince())+listItems.get(position).getAddress());

            //设置默认地址
            listItemView.chkIsDefault.setChecked(listItems.get(position).getIs_default()==1);
            // The checkbox state above comes from is_default being exactly 1. Its view id is
            // passed on so that the handler can recognise a default toggle.
            final int chkisDefaultId = listItemView.chkIsDefault.getId();
            // The new listener replaces the one from the row's previous use, so it reports this
            // row's position.
            listItemView.chkIsDefault.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
                    callback.onClick(v,parent,position,chkisDefaultId);
    			}
            });

            // 设置删除按钮
            final int btnDeleteID = listItemView.btnDelete.getId();
            // Delete only forwards the click with its own id; the adapter removes nothing from
            // listItems itself.
            listItemView.btnDelete.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				callback.onClick(v,parent,position,btnDeleteID);
    			}
            });
            
            //设置编辑按钮    
            final int btnEditID = listItemView.btnEdit.getId();
            // Edit is forwarded the same way, so the handler must look up the address by position.
            listItemView.btnEdit.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				callback.onClick(v,parent,position,btnEditID);
    			}
            });
                        
            // Returns the filled row; its tag still holds the holder needed for the next recycle.
            return convertView;
    }	 
}
