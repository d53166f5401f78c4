/*
 * Fills a list with product rows from product_list_item. Each row shows an image that ImageLoader
 * fetches from the image host with the bean's img_url appended directly, the title, and a love
 * checkbox. Child views are looked up once and kept in a holder stored in the row's tag, so
 * recycled rows skip the lookups. A click on the love checkbox goes to the caller's
 * ListItemClickInterface. A click anywhere else on the row opens the product through
 * UIHelper.showProductInfo.
 */
package com.elmelor.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.model.ProductBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class AllProductListAdapter extends BaseAdapter {
        private LayoutInflater listContainer;// 视图容器
        /**
         * Kept as the same list the caller passed in. getView indexes into it by position, so it
         * must hold at least getCount entries whenever the list asks for a row.
         */
        private List<ProductBean> listItems;// 产品列表
        private Context context;//上下文Context

        private ListItemClickInterface callback;
       
        /**
         * Built once in the constructor and shared by every row: it shows loadtip while an image
         * loads, then fades the image in over 100 ms.
         */
        private DisplayImageOptions options; //一个显示的选项设置单

        public final class ListItemView { // 自定义控件集合
                public ImageView imageView;
                public TextView txtProductName;
                public CheckBox chkLove;
        }


        /**
         * 实例化Adapter
         * @param context
         * @param listItems
         * @param callback
         */
        public AllProductListAdapter(Context context, List<ProductBean> listItems, ListItemClickInterface callback) {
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
                // The count is read from the list on each call, so a null list throws here.
                return listItems.size();
        }
        @Override
        public Object getItem(int position) {
                // Returns null for every position, and getItemId returns 0. Rows read their data
                // straight from listItems instead.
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
            // A null convertView means there is no row to recycle, so a new one is inflated and
            // its holder filled. Otherwise the holder saved in the tag is reused.
            if (convertView == null) {
                listItemView = new ListItemView();
             	//获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.product_list_item, null);
                //获取控件对象   
                listItemView.imageView = (ImageView) convertView.findViewById(R.id.img_product_list);
                listItemView.txtProductName =  (TextView) convertView.findViewById(R.id.txt_product_list_name);
                listItemView.chkLove = (CheckBox) convertView.findViewById(R.id.chk_product_list_love);
                //设置控件集到convertView
                convertView.setTag(listItemView);
            }else {           	
        		listItemView = (ListItemView)convertView.getTag();
            }
            

            //设置文字和图片
            ImageLoader.getInstance().displayImage("http://img.shop.example"+listItems.get(position).getImg_url(), listItemView.imageView,options);
            //设置名称
            listItemView.txtProductName.setText(listItems.get(position).getTitle());
            //设置收藏               
            listItemView.imageView.setTag(position);
            // Every value is set again on each call because a recycled row still shows the data of
            // its previous position. The checkbox tag carries the product id, and the box is
            // checked only when is_favorites is exactly 1.
            listItemView.chkLove.setTag(listItems.get(position).getId());
            listItemView.chkLove.setChecked(listItems.get(position).getIs_favorites()==1);  //设置是否收藏           
            // The checkbox's own view id is passed to the callback so that one handler can tell
            // which control fired.
            final int rdoLoveId = listItemView.chkLove.getId();
            // A new listener replaces the one set for the row's previous position, so the captured
            // position is always the current one.
            listItemView.chkLove.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
                    callback.onClick(v,parent,position,rdoLoveId);
    			}
            });
            // Reads the position back from the image view's tag, not from the captured variable.
            // For a row last bound at position 3, the tag is 3, parseInt gives 3, and the id of
            // listItems.get(3) is opened.
            convertView.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				ListItemView holder = (ListItemView)v.getTag(); 
    		        int iTag = Integer.parseInt(holder.imageView.getTag().toString());
    		        UIHelper.showProductInfo(context,listItems.get(iTag).getId());  
    			}
            });   
            
            return convertView;
    }	 
}
