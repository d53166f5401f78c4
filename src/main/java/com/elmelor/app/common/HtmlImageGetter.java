/*
 * Supplies drawables for images in HTML shown in a TextView. Each getDrawable call returns at once
 * a LevelListDrawable that shows the default image at level 0 with the default image's size, and
 * starts an asynchronous ImageLoader load. When the bitmap arrives, the listener adds it as level
 * 1, resizes the bounds to the bitmap and switches to that level.
 */
package com.elmelor.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * HTML 里的图片：先显示默认图，图片加载完成后换成图片并刷新 TextView
 */
public class HtmlImageGetter implements Html.ImageGetter {

	private TextView textView;
	private Drawable defaultDrawable;
	private Context context;

	/**
	 * imgDir 是图片缓存的目录，缓存由 ImageLoader 负责
	 */
	public HtmlImageGetter(TextView textView, String imgDir, Drawable defaultDrawable, Context context) {
		this.textView = textView;
		this.defaultDrawable = defaultDrawable;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		final LevelListDrawable drawable = new LevelListDrawable();
		drawable.addLevel(0, 0, defaultDrawable);
		drawable.setBounds(0, 0, defaultDrawable.getIntrinsicWidth(), defaultDrawable.getIntrinsicHeight());
		ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				drawable.addLevel(1, 1, new BitmapDrawable(context.getResources(), loadedImage));
				drawable.setBounds(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
				drawable.setLevel(1);
				// Setting the same text again makes the TextView lay out again with the drawable's
				// new bounds.
				textView.setText(textView.getText());
			}
		});
		return drawable;
	}
}
