/*
 * A pull-to-refresh list that passes itself to callRefreshListener once the base class enters its
 * refreshing step. That helper, which RefreshGridView also uses, reads the library's listener
 * field by reflection.
 */
package com.elmelor.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;

/**
 * 下拉刷新列表：代码调用 setRefreshing() 时也执行 OnRefreshListener，各界面切换频道、分类和登录后都靠它重新加载。
 * PullToRefresh 2.1.1 的 setRefreshing() 只显示刷新头，不调用监听器。
 */
public class RefreshListView extends PullToRefreshListView {

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshing(boolean doScroll) {
		super.onRefreshing(doScroll);
		callRefreshListener(this);
	}

	/** 只在代码触发的刷新（MANUAL_REFRESHING）时调用，手势下拉由库自己调用 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void callRefreshListener(PullToRefreshBase view) {
		if (view.getState() != PullToRefreshBase.State.MANUAL_REFRESHING) {
			return;
		}
		try {
			// The field is declared on PullToRefreshBase, so it is looked up there and not on the
			// runtime class; setAccessible lets the read pass Java access checks.
			Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			listener.setAccessible(true);
			((PullToRefreshBase.OnRefreshListener) listener.get(view)).onRefresh(view);
		} catch (ReflectiveOperationException e) {
			// A renamed or removed field surfaces as an IllegalStateException, not as a refresh
			// that silently never reloads.
			throw new IllegalStateException(e);
		}
	}
}
