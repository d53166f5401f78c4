/*
 * Shows the products of one order as myorder_info_list_item rows. Each row has an image from the
 * image host with img_url appended, the title, the price after a ￥ sign and the quantity after a ×
 * sign. Unlike the other adapters it takes no callback and sets no click listeners, so its rows
 * only display data. Child views are looked up once per inflated row and reused through a holder
 * kept in the row's tag.
 */
package com.elmelor.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.model.ProductBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class MyOrderInfoListAdapter extends BaseAdapter {
        private LayoutInflater listContainer; // 视图容器
        private List<ProductBean> listItems; // 产品列表
        private Context context;//上下文Context
        /**
         * Created once in the constructor: loadtip while loading, then a 100 ms fade-in for each
         * image.
         */
        private DisplayImageOptions options; //一个显示的选项设置单

        /**
         * Its fields are named after the view ids they cache; they are filled once when the row is
         * inflated.
         */
        public final class ListItemView { // 自定义控件集合
                public ImageView img_myorderinfo_list_product;
                public TextView txt_myorderinfo_list_productname;
                public TextView txt_myorderinfo_list_price;
                public TextView txt_myorderinfo_list_num;
        }


        /**
         * 实例化Adapter
         * @param context
         * @param listItems
         */
        public MyOrderInfoListAdapter(Context context, List<ProductBean> listItems) {
                this.context = context;
                listContainer = LayoutInflater.from(context); //创建视图容器并设置上下文 
                this.listItems = listItems;
                options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadtip)
                .displayer(new FadeInBitmapDisplayer(100))  //设置动画时间 
                .build(); //创建配置过得DisplayImageOption对象
        }
        @Override
        public int getCount() {
                // Reads the list size at call time, so a null list throws here.
                return listItems.size();
        }
        @Override
        public Object getItem(int position) {
                // Returns null for any position, and getItemId returns 0; the data is read
                // directly from listItems.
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
            // A null convertView means the row is inflated and its holder stored. Otherwise the
            // saved holder is taken back from the tag.
            if (convertView == null) {
                listItemView = new ListItemView();
             	//获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.myorder_info_list_item, null);
                //获取控件对象   
                listItemView.img_myorderinfo_list_product = (ImageView) convertView.findViewById(R.id.img_myorderinfo_list_product);
                listItemView.txt_myorderinfo_list_productname = (TextView) convertView.findViewById(R.id.txt_myorderinfo_list_productname);
                listItemView.txt_myorderinfo_list_price = (TextView) convertView.findViewById(R.id.txt_myorderinfo_list_price);
                listItemView.txt_myorderinfo_list_num = (TextView)convertView.findViewById(R.id.txt_myorderinfo_list_num);
                //设置控件集到convertView
                convertView.setTag(listItemView);
            }else {           	
        		listItemView = (ListItemView)convertView.getTag();
            }
            

            //设置文字和图片
            ImageLoader.getInstance().displayImage("http://img.shop.example"+listItems.get(position).getImg_url(), listItemView.img_myorderinfo_list_product,options);
            
            //设置产品标题和价格
            listItemView.txt_myorderinfo_list_productname.setText(listItems.get(position).getTitle());            
            // Prices are concatenated after ￥ exactly as sell_price prints.
            listItemView.txt_myorderinfo_list_price.setText("￥"+listItems.get(position).getSell_price());
            // The quantity follows a × sign, so a quantity of 2 shows as "×2".
            listItemView.txt_myorderinfo_list_num.setText("×"+listItems.get(position).getQuantity());
            
            // The row is returned with its holder tag kept for later reuse.
            return convertView;
    }	 
}
