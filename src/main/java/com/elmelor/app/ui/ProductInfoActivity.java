/*
 * Shows one product, whose id comes from the launching intent. A background thread fetches it and
 * sends the result to a main-thread Handler as a Message: what 1 carries the product, 0 means none
 * was found and -1 carries an AppException. On what 1, the handler fills the labels, the HTML
 * description, the favorites box and the image gallery. It also stores the product and album URLs
 * in fields that the gallery adapter and the pay button read later. Toggling the favorites box
 * when logged in calls loveBtnClick. That method sends the new state to the server on another
 * thread and broadcasts FavoritesSuccessAction when the call succeeds.
 */
package com.elmelor.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.common.HtmlImageGetter;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.imagepager.ImagePagerActivity;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.ADBean;
import com.elmelor.app.model.ProductBean;
import com.elmelor.app.model.ResultBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品详情
 */
public class ProductInfoActivity extends BaseActivity {

	TextView txt_product_info_name,txt_product_info_price, 
	txt_product_info_salenum,txt_product_info_comment,txt_product_info_favorites_num,
	txt_product_info_pay ,txt_product_content;
	CheckBox chk_product_info_favorites; 
	private Gallery gallery;
	private Context context;
	private DisplayImageOptions options;
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADBean> infos = new ArrayList<ADBean>();
	/**
	 * Album image URLs, set by the load handler. They stay null when the product has no albums.
	 */
	String[] img_urls;
	private int product_id;
	/**
	 * Stays null until the load handler receives what 1. The pay button reads it to decide whether
	 * to do anything.
	 */
	ProductBean product;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.product_info_activity);
		setTitle("商品详情");
		context = this;
		// getIntExtra returns 0 when the extra is absent.
		product_id=getIntent().getIntExtra("product_id", 0);
		// A placeholder shows while each image loads, and the image then fades in over 100 ms.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loadtip).displayer(new FadeInBitmapDisplayer(100)).build();
		init();

	}

	/**
	 * Runs from the load handler after img_urls is filled, so the adapter sees the final array.
	 * Tapping an item opens the full-screen pager at that index.
	 */
	private void initCycleView() {
		gallery = (Gallery) findViewById(R.id.gallery_productinfo);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(ProductInfoActivity.this, "" + position, Toast.LENGTH_LONG).show();
				imageBrower(position,img_urls);
			}
		});
	}

	private void init() {
		txt_product_info_name = (TextView) findViewById(R.id.txt_product_info_name);
		txt_product_info_price = (TextView) findViewById(R.id.txt_product_info_price);
		txt_product_info_salenum = (TextView) findViewById(R.id.txt_product_info_salenum);
		txt_product_info_comment = (TextView) findViewById(R.id.txt_product_info_comment);
		txt_product_info_favorites_num=(TextView) findViewById(R.id.txt_product_info_favorites_num);
		chk_product_info_favorites=(CheckBox) findViewById(R.id.chk_product_info_favorites);
		txt_product_info_pay =(TextView) findViewById(R.id.txt_product_info_pay);
		txt_product_content =(TextView) findViewById(R.id.txt_product_content);
		
		// Every branch of the handler below first dismisses this progress dialog.
		showProgress("努力加载中...");
		// The Handler is created on the main thread, so handleMessage can touch views even though
		// the message comes from the worker thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					product = (ProductBean) msg.obj;
					if (product != null) {
						 txt_product_info_name.setText(product.getTitle());
						 txt_product_info_price.setText("￥ "+product.getSell_price());
						 // Sales count and rating are fixed literals here, not taken from the
						 // product.
						 txt_product_info_salenum.setText("销量 "+0);
						 txt_product_info_comment.setText("好评度 "+100+"%");
						 txt_product_info_favorites_num.setText("收藏"+product.getLove_count()+"人");
						 // The initial state is set before the listener is attached, so this call
						 // sends no favorites request. An is_favorites value of 1 means checked,
						 // and any other value means unchecked.
						 chk_product_info_favorites.setChecked(product.getIs_favorites()==1);
						 
						 chk_product_info_favorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								AppContext ac = (AppContext) context.getApplicationContext();
								if (!ac.isLogin()) {
									// The box goes back without a request; the listener is off meanwhile.
									buttonView.setOnCheckedChangeListener(null);
									buttonView.setChecked(!isChecked);
									buttonView.setOnCheckedChangeListener(this);
									UIHelper.showLogin(context);
								} else {
									// By now the box already holds the new state, and loveBtnClick
									// reads that state as "add" or "remove".
									loveBtnClick(product_id);
								}
							}
						 });
						 // The content is URL-decoded and then rendered as HTML. HtmlImageGetter
						 // supplies inline images into txt_product_content and uses loadtip as the
						 // default drawable.
						 String zp_content=URLDecoder.decode(product.getContent());
						 Drawable defaultDrawable = getResources().getDrawable(R.drawable.loadtip);
						 Spanned sp = Html.fromHtml(zp_content, new HtmlImageGetter(txt_product_content, "/esun_msg",defaultDrawable,ProductInfoActivity.this), null);
						 txt_product_content.setText(sp);
						 
						 // The albums are copied into an array for the adapter and the pager. An
						 // empty album list leaves img_urls null, so the gallery shows nothing.
						 if(product.getAlbums().size()>0)
						 {
							 img_urls=new String[product.getAlbums().size()]; 
							 for(int i=0;i<img_urls.length;i++)
							 {
								 img_urls[i]=product.getAlbums().get(i);
							 }
						 }
						 initCycleView();  
					}
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(ProductInfoActivity.this, "未找到此商品信息");
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ProductInfoActivity.this);
				}
			}
		};
	 
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					// This local shadows the field, which is set only by the handler on the main
					// thread.
					ProductBean product=ac.get_product_info(ac.getloginUserId(),product_id);
					// An id of 0 or less is treated as not found and becomes what 0 with no
					// object.
					if (product.getId() > 0 ) {
						msg.what = 1;
						msg.obj = product;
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
		
		txt_product_info_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppContext ac = (AppContext) context.getApplicationContext();
				if (!ac.isLogin()) {
					UIHelper.showLogin(context);
				} else {
					// While loading is still running or has failed, product is null and the tap
					// does nothing.
					if (product != null) {
							Intent intent=new Intent(context,AddCartActivity.class);
							intent.putExtra("product_id", product.getId());
							intent.putExtra("title", product.getTitle());
							intent.putExtra("sell_price", product.getSell_price());
							intent.putExtra("img_url", product.getImg_url());
							context.startActivity(intent);
					}
				}
			}
		});
		 
	}
	
	/**
	 * The checkbox's current state is the requested state: checked means add to favorites,
	 * unchecked means remove.
	 */
	private void loveBtnClick(final int product_id) {
		if (chk_product_info_favorites.isChecked()) {
			showProgress("正在收藏...");
		} else {
			showProgress("正在取消收藏...");
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgress();
				if (msg.what == 1) {
					if (chk_product_info_favorites.isChecked()) {
						UIHelper.ToastMessage(context, "收藏成功");
					} else {
						UIHelper.ToastMessage(context, "取消收藏成功");
					}
					// The broadcast carries the product id, 1 or 0 for the new favorites state and
					// fragment_index 0.
					Intent intentFavoritesSuccess = new Intent();
					int is_favorites= chk_product_info_favorites.isChecked()?1:0;
					intentFavoritesSuccess.putExtra("product_id",product_id);
					intentFavoritesSuccess.putExtra("is_favorites",is_favorites);
					intentFavoritesSuccess.putExtra("fragment_index", 0);
					intentFavoritesSuccess.setAction(DataContracts.FavoritesSuccessAction); 
					context.sendBroadcast(intentFavoritesSuccess);
				} else if (msg.what == 0) {
					// For what 0, msg.obj holds the server's message text.
					UIHelper.ToastMessage(context, msg.obj.toString());
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(context, "收藏出错");
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					// The checkbox state is read again here as the add/remove flag for
					// operator_love.
					ResultBean resultBean = ac.operator_love(ac.getloginUserId(), product_id,
							chk_product_info_favorites.isChecked());
					if (resultBean.isSuccess()) {
						msg.what = 1;
					} else {
						msg.what = 0;
						msg.obj = resultBean.getMsg();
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
	 * The whole URL array goes to ImagePagerActivity along with the start index, so the pager can
	 * page through every album image.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
	    intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
	    startActivity(intent);
	}
 

	/**
	 * Gallery adapter backed by the outer img_urls array. getCount returns that array's length, or
	 * 0 while it is null.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		int mGalleryItemBackground;

		public ImageAdapter(Context c) {
			mContext = c;
			// The resource id at index 0 of the HelloGallery styleable is read, with 0 as the
			// default. The TypedArray is then recycled, as the platform requires.
			TypedArray typedArray = obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = typedArray.getResourceId(0, 0);
			typedArray.recycle();
		}

		@Override
		public int getCount() {
			// no album images leaves img_urls unset
			return img_urls == null ? 0 : img_urls.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is not reused. ImageLoader
			// fills the view asynchronously using the shared options.
			ImageView iv = new ImageView(mContext);
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.CENTER);
			ImageLoader.getInstance().displayImage(img_urls[position], iv, options);
			return iv;
		}

	}

	
}
