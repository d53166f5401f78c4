/*
 * The grid version of RefreshListView. After the base class's refreshing step, it passes itself to
 * RefreshListView.callRefreshListener, which runs the refresh listener only for a refresh started
 * from code.
 */
package com.elmelor.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/**
 * 下拉刷新网格：setRefreshing() 也执行 OnRefreshListener，见 RefreshListView
 */
public class RefreshGridView extends PullToRefreshGridView {

	public RefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshing(boolean doScroll) {
		super.onRefreshing(doScroll);
		RefreshListView.callRefreshListener(this);
	}
}
