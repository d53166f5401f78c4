/*
 * Lets the user choose how many units of one product to add to the cart; the product's id, price,
 * title and image path come from intent extras. Plus and minus buttons keep the quantity between 1
 * and 100 and refresh the shown total. Submitting calls AppContext.add_cart on a background
 * thread, and the outcome comes back to a Handler on the UI thread.
 */
package com.elmelor.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.BaseActivity;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.ResultBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class AddCartActivity extends BaseActivity {

	ImageView img_addcart_product;
	TextView txt_addcart_productname;
	TextView txt_addcart_price;
	TextView txt_addcart_totalamount;
	Button btn_addcart_add;
	Button btn_addcart_shownum;
	Button btn_addcart_cut;
	Button btn_addcart_submit;

	// 商品ID
	private int product_id;
	// 价格
	private double sell_price;
	// 购买数量
	private int buy_num = 1;
	// 图片显示选项
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.add_cart_activity);
		this.setTitle("加入购物车");

		img_addcart_product = (ImageView) findViewById(R.id.img_addcart_product);
		txt_addcart_productname = (TextView) findViewById(R.id.txt_addcart_productname);
		txt_addcart_price = (TextView) findViewById(R.id.txt_addcart_price);
		txt_addcart_totalamount = (TextView) findViewById(R.id.txt_addcart_totalamount);
		btn_addcart_add = (Button) findViewById(R.id.btn_addcart_add);
		btn_addcart_shownum = (Button) findViewById(R.id.btn_addcart_shownum);
		btn_addcart_cut = (Button) findViewById(R.id.btn_addcart_cut);
		btn_addcart_submit = (Button) findViewById(R.id.btn_addcart_submit);

		// 传值
		product_id = getIntent().getIntExtra("product_id", 0);
		// Missing extras default to 0, which would make the id 0 and every total 0.
		sell_price = getIntent().getDoubleExtra("sell_price", 0);
		txt_addcart_productname.setText(getIntent().getStringExtra("title"));
		txt_addcart_price.setText("￥ " + sell_price);

		// 加载商品图片
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loadtip)
				.displayer(new FadeInBitmapDisplayer(100)).build();
		// img_url is appended to a fixed host prefix, so the extra must be a path that starts
		// after the host.
		ImageLoader.getInstance().displayImage(
				"http://shop.example"
						+ getIntent().getStringExtra("img_url"),
				img_addcart_product, options);

		btn_addcart_shownum.setText(String.valueOf(buy_num));
		// The total is computed in double without rounding; for example, 3 * 12.5 shows "37.5",
		// and some prices can show long binary fractions.
		txt_addcart_totalamount.setText("合计：¥ "
				+ String.valueOf(buy_num * sell_price));

		btn_addcart_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Caps the quantity at 100; a tap at the cap only shows a toast.
				if (buy_num >= 100) {
					UIHelper.ToastMessage(v.getContext(), "您最多可购买一百个");
				} else {
					buy_num = buy_num + 1;
					btn_addcart_shownum.setText(String.valueOf(buy_num));
					txt_addcart_totalamount.setText("合计：¥ "
							+ String.valueOf(buy_num * sell_price));
				}
			}
		});
		btn_addcart_cut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Keeps the quantity at least 1, so the total never reaches 0 while the price is
				// positive.
				if (buy_num <= 1) {
					UIHelper.ToastMessage(v.getContext(), "您至少需要购买一个");
				} else {
					buy_num = buy_num - 1;
					btn_addcart_shownum.setText(String.valueOf(buy_num));
					txt_addcart_totalamount.setText("合计：¥ "
							+ String.valueOf(buy_num * sell_price));
				}
			}
		});
		btn_addcart_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addCart();
			}
		});
	}

	// 加入购物车
	private void addCart() {
		showProgress("加入购物袋...");
		// Built on the UI thread, because addCart runs from a click listener, so handleMessage can
		// safely touch views and dismiss the progress dialog.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				dismissProgress();

				// Codes: 1 means the server accepted the request, 0 means it refused, and -1 means
				// an exception, which is carried in obj.
				if (msg.what == 1) {
					// Uses the application context because the activity finishes right after the
					// toast.
					UIHelper.ToastMessage(getApplication(),
							"加入购物袋成功");
					finish();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(AddCartActivity.this, "加入购物袋失败");
				} else if (msg.what == -1) {
					showbtn_left();
					((AppException) msg.obj).makeToast(AddCartActivity.this);
				}
			}
		};
		new Thread() {
			public void run() {
				// The network call runs off the UI thread; the result only reaches the screen
				// through the handler message.
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					ResultBean result = ac.add_cart(ac.getloginUserId(),
							product_id, buy_num);
					if (result.isSuccess()) {
						msg.what = 1;
						msg.obj = result;
					} else {
						msg.what = 0;
						// The server message is attached, but the handler's failure branch shows
						// fixed text instead.
						msg.obj = result.getMsg();
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
