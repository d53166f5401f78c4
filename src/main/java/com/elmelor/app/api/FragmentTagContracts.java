/*
 * Tag strings that name the main fragments: home, all products, featured products, favorites and
 * the personal page.
 */
package com.elmelor.app.api;

public class FragmentTagContracts {
	public static final String HOME_TAG = "HOME"; //首页标签
	public static final String ALLPRODUCT_TAG = "ALLPRODUCT"; //全部产品标签
	public static final String MAINPUSH_TAG = "MAINPUSH"; //主推产品标签
	public static final String FAVORITES_TAG = "FAVORITES"; //我的收藏
	public static final String MY_TAG = "MY";  //我的首页
}
