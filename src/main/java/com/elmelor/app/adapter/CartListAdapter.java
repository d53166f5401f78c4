/*
 * Shows the cart as rows of cart_list_item. Each row has the product image from the image host
 * plus img_url, the title, the price prefixed with ￥, the quantity as the text of the middle
 * button, and a select checkbox. The select checkbox and the add and cut buttons each forward
 * their click to the ListItemClickInterface. The call carries the row view itself, the position
 * and the control's view id. The adapter never changes a bean: a new quantity or selection appears
 * only after the bean changes and the row is bound again.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.model.ProductBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class CartListAdapter extends BaseAdapter {
        private LayoutInflater listContainer; // 视图容器
        private List<ProductBean> listItems; // 产品列表
        private Context context;//上下文Context
        /**
         * Receives every click from the select checkbox and the add and cut buttons; the view id
         * argument tells them apart.
         */
        private ListItemClickInterface callback;
        /**
         * Shared by all rows: loadtip is shown while loading, followed by a 100 ms fade-in.
         */
        private DisplayImageOptions options; //一个显示的选项设置单

        /**
         * Caches the seven child views of a row so that a recycled row does not search for them
         * again.
         */
        public final class ListItemView { // 自定义控件集合
                public ImageView imageView;
                public TextView txtProductName;
                public TextView txtProductPrice;
                public CheckBox chkSelect;
                public Button btnNumShow;
                public Button btnNumAdd;
                public Button btnNumCut;
        }


        /**
         * 实例化Adapter
         * @param context
         * @param listItems
         * @param callback
         */
        public CartListAdapter(Context context, List<ProductBean> listItems, ListItemClickInterface callback) {
                this.context = context;
                listContainer = LayoutInflater.from(context); //创建视图容器并设置上下文 
                this.listItems = listItems;
                this.callback= callback;
                options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadtip)
                .displayer(new FadeInBitmapDisplayer(100))  //设置动画时间 
                .build(); //创建配置过得DisplayImageOption对象
        }
        @Override
        public int getCount() {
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
        	// Logs each bind at error level under the tag "method".
        	Log.e("method", "getView");
            ListItemView listItemView = null;
            // A null convertView means a fresh row is inflated and its holder stored in the tag.
            // Otherwise that stored holder is reused.
            if (convertView == null) {
                listItemView = new ListItemView();
             	//获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.cart_list_item, null);
                //获取控件对象   
                listItemView.imageView = (ImageView) convertView.findViewById(R.id.img_cart_list_product);
                listItemView.txtProductName= (TextView) convertView.findViewById(R.id.txt_cart_list_productname);
                listItemView.txtProductPrice=  (TextView) convertView.findViewById(R.id.txt_cart_list_price);
                listItemView.chkSelect = (CheckBox)convertView.findViewById(R.id.chk_cart_list_select);
                listItemView.btnNumAdd = (Button) convertView.findViewById(R.id.btn_cart_list_add);
                listItemView.btnNumShow = (Button) convertView.findViewById(R.id.btn_cart_list_shownum);
                listItemView.btnNumCut = (Button) convertView.findViewById(R.id.btn_cart_list_cut);
                //设置控件集到convertView
                convertView.setTag(listItemView);
            }else {           	
        		listItemView = (ListItemView)convertView.getTag();
            }
            

            //设置文字和图片
            ImageLoader.getInstance().displayImage("http://img.shop.example"+listItems.get(position).getImg_url(), listItemView.imageView,options);
            //设置产品标题和价格
            listItemView.txtProductName.setText(listItems.get(position).getTitle());            
            // The price is turned into text by string concatenation after the ￥ sign, so it shows
            // exactly as sell_price prints.
            listItemView.txtProductPrice.setText("￥"+listItems.get(position).getSell_price());
            
			listItemView.txtProductName.setText(listItems.get(position).getTitle());
			// String.valueOf turns the quantity into the text of the button between the add and
			// cut buttons; a quantity of 2 shows "2".
			listItemView.btnNumShow.setText(String.valueOf(listItems.get(position).getQuantity()));   
			
            //设置选择
			listItemView.imageView.setTag(position);
			// Checked only when is_select is exactly 1; it is reset on every bind because recycled
			// rows keep their old checked state.
			listItemView.chkSelect.setChecked(listItems.get(position).getIs_select()==1);  //设置是否选中  
			// The checkbox tag carries the product id, so a handler holding the clicked view can
			// read which product it belongs to.
			listItemView.chkSelect.setTag(listItems.get(position).getId());
            // The row is captured so that each callback receives this row view rather than the
            // parent list.
            final View row = convertView;
            final int chkSelectId = listItemView.chkSelect.getId();
            listItemView.chkSelect.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
                    callback.onClick(v,row,position,chkSelectId);
    			}
            });
			
			//设置num按钮
            final int btnNumAddId = listItemView.btnNumAdd.getId();
            // Add only reports the click. This adapter sets no upper or lower limit on the
            // quantity.
            listItemView.btnNumAdd.setOnClickListener(new View.OnClickListener(){
        			@Override
        			public void onClick(View v) {
        				callback.onClick(v,row,position,btnNumAddId);
        			}
			});
            // Cut forwards the click the same way as add; nothing here stops the quantity from
            // going below 1.
            final int btnNumCutId = listItemView.btnNumCut.getId();
            listItemView.btnNumCut.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				callback.onClick(v,row,position,btnNumCutId);
    			}
            });

            // Returns the row with its holder tag intact, so the next recycle can reuse it.
            return convertView;
    }	 
}
