/*
 * Full-screen image viewer that reads the image_urls array and a start index from the launching
 * intent. Its ViewPager adapter creates one ImageView per page and lets ImageLoader fill it,
 * showing the loadtip drawable until each image arrives. The pager asks for pages and removes them
 * itself.
 */
package com.elmelor.app.imagepager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.elmelor.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 商品图片浏览，每页一张，从 image_index 开始
 */
public class ImagePagerActivity extends Activity {

	private String[] urls;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imagepager_activity);

		urls = getIntent().getStringArrayExtra("image_urls");
		// A missing extra becomes an empty array, so getCount returns 0 instead of failing on
		// null.
		if (urls == null) {
			urls = new String[0];
		}
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loadtip).build();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// ViewPager clamps the index into range, so an index past the end shows the last page. A
		// missing extra gives 0, the first page.
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(urls[position], imageView, options);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the ImageView itself, so an identity
			// comparison is enough.
			return view == object;
		}
	}
}
