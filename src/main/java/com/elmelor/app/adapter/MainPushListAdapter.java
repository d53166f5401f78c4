/*
 * Fills a list with mainpush_list_item rows. Each row shows an image from the image host plus
 * img_url, the title, a price written as "RMB " plus sell_price plus "元", and a love checkbox.
 * Child views are cached in a holder stored in the row's tag and reused when a row is recycled. A
 * click on the love checkbox is forwarded to the ListItemClickInterface with the parent list, the
 * position and the checkbox's view id. A click on the row opens the product through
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

public class MainPushListAdapter extends BaseAdapter {
        private LayoutInflater listContainer;// 视图容器
        private List<ProductBean> listItems;// 产品列表
        private Context context;//上下文Context
        /**
         * Gets only the love checkbox clicks; row clicks are handled here directly.
         */
        private ListItemClickInterface callback;
        private DisplayImageOptions options; //一个显示的选项设置单

        /**
         * Holds the row's four child views so that they are found only once per inflated row.
         */
        public final class ListItemView { // 自定义控件集合
                public ImageView imageView;
                public TextView txtProductName;
                public TextView txtProductPrice;
                public CheckBox chkLove;
        }


        /**
         * 实例化Adapter
         * @param context
         * @param listItems
         * @param callback
         */
        public MainPushListAdapter(Context context, List<ProductBean> listItems, ListItemClickInterface callback) {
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
        	Log.e("method", "getView");
            ListItemView listItemView = null;
            // A null convertView means the row is inflated and its holder built. Otherwise the
            // holder is read back from the tag.
            if (convertView == null) {
                listItemView = new ListItemView();
             	//获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.mainpush_list_item, null);
                //获取控件对象   
                listItemView.imageView = (ImageView) convertView.findViewById(R.id.img_mainpush_list);
                listItemView.txtProductName = (TextView) convertView.findViewById(R.id.txt_mainpush_list_name);
                listItemView.chkLove = (CheckBox) convertView.findViewById(R.id.chk_mainpush_list_love);
                listItemView.txtProductPrice = (TextView) convertView.findViewById(R.id.txt_mainpush_list_price);
                //设置控件集到convertView
                convertView.setTag(listItemView);
            }else {           	
        		listItemView = (ListItemView)convertView.getTag();
            }
            

            //设置文字和图片
            ImageLoader.getInstance().displayImage("http://img.shop.example"+listItems.get(position).getImg_url(), listItemView.imageView,options);
            //设置产品标题和价格
            listItemView.txtProductName.setText(listItems.get(position).getTitle());            
            // The price is concatenated as it prints; a sell_price that prints as 99 gives "RMB
            // 99元".
            listItemView.txtProductPrice.setText("RMB "+ listItems.get(position).getSell_price()+"元");
            
            //设置收藏             
            listItemView.chkLove.setChecked(listItems.get(position).getIs_favorites()==1);  //设置是否收藏           
            // The checkbox's view id lets one shared handler tell a love click apart from others.
            final int rdoLoveId = listItemView.chkLove.getId();
            // Set again on each bind so a recycled row reports its current position, not an
            // earlier one.
            listItemView.chkLove.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
                    callback.onClick(v,parent,position,rdoLoveId);
    			}
            });
           
            
            // The position tag must be refreshed here because the row click handler reads it
            // instead of a captured variable.
            listItemView.imageView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				ListItemView holder = (ListItemView)v.getTag(); 
    		        // The tag holds a boxed position, which is turned back into an int. A tag of 0
    		        // opens the id of the first product in the list.
    		        int iTag = Integer.parseInt(holder.imageView.getTag().toString());
    		        UIHelper.showProductInfo(context,listItems.get(iTag).getId());
    			}
            });
            
            return convertView;
    }	 
}
