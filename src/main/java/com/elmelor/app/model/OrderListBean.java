/*
 * Reads a response stream into a page of orders with the total record count and page size. parse
 * reads "totalcount" and "pagesize" when they are present and not blank. It then runs
 * OrderBean.parse on each "datalist" element and appends it in order. Every row must carry its own
 * "product_list", so one row without it fails the whole list, and all exceptions are rethrown
 * through AppException.json.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单列表实体
 */
public class OrderListBean extends Entity
{
	private int pageSize = 0;
	private int recordCount = 0;
	/**
	 * parse never sets this, so it stays 0 unless setPageCount is called.
	 */
	private int pageCount = 0;
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public List<OrderBean> getOrderList() {
		return orderList;
	}
	public void setOrderList(List<OrderBean> orderList) {
		this.orderList = orderList;
	}
	
	private List<OrderBean> orderList = new ArrayList<OrderBean>();

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
	
	public int getPageSize(){
		return pageSize;
	}
	public int getRecordCount(){
		return recordCount;
	}

	

	public static OrderListBean parse(InputStream inputStream) throws IOException,
			AppException {
		try {

			byte[] data = readStream(inputStream);
			String jsonstr = new String(data);

			JSONObject jsonObject = new JSONObject(jsonstr);
			OrderListBean orderList = new OrderListBean();
			if (jsonObject.has("totalcount")
					&& !jsonObject.getString("totalcount").trim().equals("")) {
				orderList.setRecordCount(jsonObject.getInt("totalcount"));
			}
			if (jsonObject.has("pagesize")
					&& !jsonObject.getString("pagesize").trim().equals("")) {
				orderList.setPageSize(jsonObject.getInt("pagesize"));
			}
			// This key is required: an absent "datalist" throws and no partial list is returned.
			JSONArray Rows = jsonObject.getJSONArray("datalist");
			for (int i = 0; i < Rows.length(); i++) {
				JSONObject dataObject = Rows.getJSONObject(i);
				OrderBean order = OrderBean.parse(dataObject);
				orderList.getOrderList().add(order);
			}
			return orderList;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
