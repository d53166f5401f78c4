/*
 * Binds a list of orders to the rows of an order list. Each row shows the order number, a status
 * text from DataContracts.GetOrderStateText and the order total. It then shows either several
 * product thumbnails or one product's image, title, price and quantity. Rows are recycled through
 * a ListItemView holder kept in the row's tag, so getView first hides every optional view and then
 * shows again only what the current order needs. Action buttons appear by order and payment status
 * and report clicks to the ListItemClickInterface with the row position and a type code. Tapping
 * the row itself opens the order's details through UIHelper.showOrderInfo.
 */
package com.elmelor.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.api.ListItemClickInterface;
import com.elmelor.app.api.URLs;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.model.OrderBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class MyOrderListAdapter extends BaseAdapter {
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 视图容器
	 */
	private LayoutInflater listContainer;
	/**
	 * 数据集合
	 */
	private List<OrderBean> listItems;

	/**
	 * 事件回调
	 */
	private ListItemClickInterface callback;

	/**
	 * Process-wide singleton loader; it has to be initialised with a configuration before
	 * displayImage runs, and it fetches images in the background before setting them into the
	 * given ImageView.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	/**
	 * 实例化Adapter
	 */
	public MyOrderListAdapter(Context context, List<OrderBean> data,
			ListItemClickInterface callback) {
		super();
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		// The caller's list is kept by reference, so getCount and getView read its current
		// contents rather than a snapshot.
		this.listItems = data;
		this.callback = callback;
		
		// Built once and shared by every displayImage call: a row shows the loadtip drawable while
		// an image downloads, then fades the bitmap in over 100 ms.
		this.options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loadtip).displayer(new FadeInBitmapDisplayer(100)).build();
	}

	/**
	 * View holder: getView fills it once per inflated row and stores it as the row's tag, so
	 * recycled rows skip the findViewById lookups.
	 */
	public final class ListItemView { // 自定义控件集合
		public ImageView img_myorder_list_product; // 产品图片

		public TextView txt_myorder_list_orderno; // 订单号
		
		public TextView txt_myorder_list_state; // 状态
		
		public LinearLayout lly_myorder_list_productinfo; // 产品信息
		
		public LinearLayout lly_myorder_list_productinfocontent; // 产品信息容器
		
		public TextView txt_myorder_list_productname; // 产品名称
		
		public TextView txt_myorder_list_price; // 单价
		
		public TextView txt_myorder_list_num; // 数量
		
		public TextView txt_myorder_list_totalamount; // 订单总金额
		
		/**
		 * Primary action button (pay or confirm receipt), whose clicks report type 1; the second
		 * button below offers order cancellation and reports type 10.
		 */
		public Button btn_myorder_list_action;

		public Button btn_myorder_list_action2;
		
		public ImageView img_myorder_list_product2; // 产品图片2
		
		public ImageView img_myorder_list_product3; // 产品图片3
		
		public ImageView img_myorder_list_product4; // 产品图片4

		public ImageView img_myorder_list_product5; // 产品图片5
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
	  public int getCount() {
	      return listItems.size();
	  }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		Log.e("method", "getView");
		if (convertView == null) {
			listItemView = new ListItemView();
			// Only reached for a fresh row; once a row view exists, the list hands it back as
			// convertView for other positions.
			convertView = listContainer.inflate(R.layout.myorder_list_item,
					null);

			listItemView.img_myorder_list_product = (ImageView) convertView
					.findViewById(R.id.img_myorder_list_product);
			listItemView.txt_myorder_list_orderno = (TextView) convertView
					.findViewById(R.id.txt_myorder_list_orderno);
			listItemView.txt_myorder_list_state = (TextView) convertView
					.findViewById(R.id.txt_myorder_list_state);
			listItemView.lly_myorder_list_productinfo = (LinearLayout) convertView
					.findViewById(R.id.lly_myorder_list_productinfo);
			listItemView.lly_myorder_list_productinfocontent = (LinearLayout)convertView
					.findViewById(R.id.lly_myorder_list_productinfocontent);
			listItemView.txt_myorder_list_productname = (TextView) convertView
					.findViewById(R.id.txt_myorder_list_productname);
			listItemView.txt_myorder_list_price = (TextView) convertView
					.findViewById(R.id.txt_myorder_list_price);
			listItemView.txt_myorder_list_num = (TextView) convertView
					.findViewById(R.id.txt_myorder_list_num);
			listItemView.txt_myorder_list_totalamount = (TextView) convertView
					.findViewById(R.id.txt_myorder_list_totalamount);
			listItemView.btn_myorder_list_action = (Button) convertView
					.findViewById(R.id.btn_myorder_list_action);
			listItemView.btn_myorder_list_action2 = (Button) convertView
					.findViewById(R.id.btn_myorder_list_action2);
			listItemView.img_myorder_list_product2 = (ImageView) convertView
					.findViewById(R.id.img_myorder_list_product2);
			listItemView.img_myorder_list_product3 = (ImageView) convertView
					.findViewById(R.id.img_myorder_list_product3);
			listItemView.img_myorder_list_product4 = (ImageView) convertView
					.findViewById(R.id.img_myorder_list_product4);
			listItemView.img_myorder_list_product5 = (ImageView) convertView
					.findViewById(R.id.img_myorder_list_product5);
			// Storing the holder here is what lets the else branch recover it from a recycled
			// view.
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 暂时隐藏小图片
		listItemView.img_myorder_list_product2.setVisibility(View.GONE);
		// A recycled row may still show the extra images and single-product block of an earlier
		// order, so these, together with the second image hidden just above, are cleared before
		// the branches below show what this order needs.
		listItemView.img_myorder_list_product3.setVisibility(View.GONE);
		listItemView.img_myorder_list_product4.setVisibility(View.GONE);
		listItemView.img_myorder_list_product5.setVisibility(View.GONE);
		listItemView.lly_myorder_list_productinfocontent.setVisibility(View.GONE);
		
		listItemView.txt_myorder_list_orderno.setText("订单号："
				+ listItems.get(position).getOrder_no());
		// The status text depends on all three status fields; for example order status 2, payment
		// 2 and delivery 2 gives the shipped, awaiting-receipt text.
		listItemView.txt_myorder_list_state.setText(DataContracts.GetOrderStateText(listItems.get(position).getStatus(), listItems.get(position).getPayment_status(), listItems.get(position).getExpress_status()));
		listItemView.txt_myorder_list_totalamount.setText(
				String.valueOf(listItems.get(position).getOrder_amount()));
		// 多件商品：最多显示五张产品图片
		if(listItems.get(position).getProductList().size()>1){
		    // Several products: the first image goes in the main view and each further one, up to
		    // the fifth, in its own small view. With three products, views 1 to 3 show and 4 and 5
		    // stay hidden; products past the fifth are not shown, and the title, price and
		    // quantity block stays hidden.
		    imageLoader.displayImage(URLs.HTTP + URLs.HOST + listItems.get(position).getProductList().get(0).getImg_url(), listItemView.img_myorder_list_product, options);			
		    imageLoader.displayImage(URLs.HTTP + URLs.HOST + listItems.get(position).getProductList().get(1).getImg_url(), listItemView.img_myorder_list_product2, options);
		    listItemView.img_myorder_list_product2.setVisibility(View.VISIBLE);
		   if(listItems.get(position).getProductList().size()>2){
				imageLoader.displayImage(URLs.HTTP + URLs.HOST + listItems.get(position).getProductList().get(2).getImg_url(), listItemView.img_myorder_list_product3, options);
	       	listItemView.img_myorder_list_product3.setVisibility(View.VISIBLE);
		   }
		   if(listItems.get(position).getProductList().size()>3){
				imageLoader.displayImage(URLs.HTTP + URLs.HOST + listItems.get(position).getProductList().get(3).getImg_url(), listItemView.img_myorder_list_product4, options);
		    	listItemView.img_myorder_list_product4.setVisibility(View.VISIBLE);
		   }
		   if(listItems.get(position).getProductList().size()>4){
				imageLoader.displayImage(URLs.HTTP + URLs.HOST + listItems.get(position).getProductList().get(4).getImg_url(), listItemView.img_myorder_list_product5, options);
	    		listItemView.img_myorder_list_product5.setVisibility(View.VISIBLE);
		   }
		}
		else{ // 一件商品
			// 显示一个产品及其信息
			imageLoader.displayImage(URLs.HTTP + URLs.HOST 
								+ listItems.get(position).getProductList().get(0).getImg_url(),
								listItemView.img_myorder_list_product, options);
			// Single-product branch: the title, the unit price prefixed with ￥ and the quantity
			// prefixed with × are written, and only here is the info container made visible.
			listItemView.txt_myorder_list_productname.setText(
					listItems.get(position).getProductList().get(0).getTitle());
			
			listItemView.txt_myorder_list_price.setText("￥"+ listItems.get(position).getProductList().get(0).getSell_price());
			
			listItemView.txt_myorder_list_num.setText("×"+ listItems.get(position).getProductList().get(0).getQuantity());
		    listItemView.lly_myorder_list_productinfocontent.setVisibility(View.VISIBLE);
		}
		// Records which position this row now shows; the row click listener reads it back because
		// the same view is rebound to other positions as the list scrolls.
		listItemView.img_myorder_list_product.setTag(String.valueOf(position));
	   
		//显示按钮
		int orderStatus = listItems.get(position).getStatus();
		int payStatus = listItems.get(position).getPayment_status();
		int deliverystatus = listItems.get(position).getExpress_status(); 

		// 根据状态设置显示
		listItemView.btn_myorder_list_action.setVisibility(View.GONE);
		// Both buttons start hidden, so a recycled row does not keep buttons from a previous
		// order; a status pair not matched below shows no buttons.
		listItemView.btn_myorder_list_action2.setVisibility(View.GONE);

		// 按钮1
		if(orderStatus==1 && payStatus==1) // 新建+支付
		{
			// Order status 1 with payment status 1: the second button cancels the order and the
			// first one pays.
			listItemView.btn_myorder_list_action2.setVisibility(View.VISIBLE);
			listItemView.btn_myorder_list_action2.setText("取消订单");
			listItemView.btn_myorder_list_action.setVisibility(View.VISIBLE);
			listItemView.btn_myorder_list_action.setText("支付");
		}

		
		// Order status 2 with payment status 2: only the first button shows, to confirm receipt.
		if(orderStatus==2 && payStatus==2)
		{
			listItemView.btn_myorder_list_action.setVisibility(View.VISIBLE);
			listItemView.btn_myorder_list_action.setText("确认收货");
		}
		
		// Listeners are replaced on every bind so the captured position and parent match the order
		// now in this row; this button reports type 1.
		listItemView.btn_myorder_list_action
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onClick(v, parent, position, 1);
					}
				});

		// Same pattern for the second button, reported as type 10.
		listItemView.btn_myorder_list_action2
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onClick(v, parent, position, 10);
					}
				});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListItemView holder = (ListItemView) v.getTag();
				// The position is parsed back from the tag set above; for example a tag of "7"
				// opens the order held at listItems.get(7).
				int position = Integer.parseInt(holder.img_myorder_list_product.getTag().toString());

				// The detail screen is opened by the order's id, not by its position.
				UIHelper.showOrderInfo(context, listItems.get(position).getId());	
			}
		});

		return convertView;
	}

	
}
