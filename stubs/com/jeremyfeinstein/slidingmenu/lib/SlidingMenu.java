/*
 * SlidingMenu: a small stand-in for the SlidingMenu library (no registry serves it), with only what the
 * app's MainActivity calls. The menu layout is inflated into this FrameLayout, which attachToActivity
 * lays over the activity's content on the left; showMenu shows it, showContent hides it again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private int mode = LEFT;
	private int touchModeAbove;
	private int behindOffset = 0;
	private int behindWidth = 0;
	private View menu;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(View.GONE);
		// A tap beside the menu goes back to the content.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getContext().getResources().getDimensionPixelSize(dimenRes);
		layoutMenu();
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		layoutMenu();
	}

	public void setMenu(int layoutRes) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		// The menu keeps its own taps, so they do not close it.
		menu.setClickable(true);
		addView(menu);
		layoutMenu();
	}

	/** Lays this menu over the activity's content view; it stays hidden until showMenu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void showContent() {
		setVisibility(View.GONE);
	}

	/** The menu's width: the behind width if set, else the screen width less the behind offset. */
	private void layoutMenu() {
		if (menu == null) return;
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		if (behindWidth > 0) {
			width = behindWidth;
		} else if (behindOffset > 0) {
			width = Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
		}
		menu.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT | Gravity.TOP));
	}
}
