/*
 * Plain holder for an image path and a like count.
 */
package com.elmelor.app.model;

public class HomeListBean {

	public String imagePath;
	public int lovePeopleCount; //当前已经赞该产品的人数
}
