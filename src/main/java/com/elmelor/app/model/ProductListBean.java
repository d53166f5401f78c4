/*
 * Turns a JSON product-list response read from a stream into one bean that holds paging counters,
 * order totals and the parsed products. parse reads the whole stream and fills the optional header
 * fields. It then turns each datalist entry into a ProductBean with ProductBean.parse and appends
 * it to the bean's own list. Any failure along the way comes out as an AppException built by
 * AppException.json.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListBean extends Entity {

	private int pageSize = 0;

	private int recordCount = 0;

	private int pageCount = 0;

	private int totalQuantity = 0;

	private double totalAmount = 0;

	/**
	 * Starts empty and is filled in place by parse; getList and getProductList both return this
	 * same list object.
	 */
	private List<ProductBean> productList = new ArrayList<ProductBean>();

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public List<ProductBean> getProductList() {
		return productList;
	}

	public void setProductList(List<ProductBean> productList) {
		this.productList = productList;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getTotalQuantity() {
		return totalQuantity;
	}

	public void setTotalQuantity(int totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * Same list as getProductList, so adding to it changes the bean's contents.
	 */
	public List<ProductBean> getList() {
		return productList;
	}

	public static ProductListBean parse(InputStream inputStream)
			throws IOException, AppException {
		try {
			byte[] data = Entity.readStream(inputStream);
			// Decodes the bytes with the platform default charset.
			String jsonstr = new String(data);
			JSONObject jsonObject = new JSONObject(jsonstr);
			ProductListBean productList = new ProductListBean();
			// Each header field is set only when its key is present and its text is not blank;
			// otherwise it keeps its default of 0.
			if (jsonObject.has("totalcount")
					&& !jsonObject.getString("totalcount").trim().equals(""))
				productList.setRecordCount(jsonObject.getInt("totalcount"));
			if (jsonObject.has("pagesize")
					&& !jsonObject.getString("pagesize").trim().equals(""))
				productList.setPageSize(jsonObject.getInt("pagesize"));
			// The page_index value is stored as pageCount.
			if (jsonObject.has("page_index")
					&& !jsonObject.getString("page_index").trim().equals(""))
				productList.setPageCount(jsonObject.getInt("page_index"));
			if (jsonObject.has("totalquantity")
					&& !jsonObject.getString("totalquantity").trim()
							.equals(""))
				productList.setTotalQuantity(jsonObject
						.getInt("totalquantity"));
			if (jsonObject.has("totalamount")
					&& !jsonObject.getString("totalamount").trim().equals(""))
				productList.setTotalAmount(jsonObject
						.getDouble("totalamount"));
			
			// datalist is required: if it is missing, getJSONArray throws and the catch below
			// converts the error, so no partial bean is returned.
			JSONArray Rows = jsonObject.getJSONArray("datalist");

			for (int i = 0; i < Rows.length(); i++) {
				ProductBean product = ProductBean.parse(Rows.getJSONObject(i));
				productList.getList().add(product);
			}
			return productList;
		} catch (Exception e) {
			// Every exception, including stream read errors, reaches the caller as an
			// AppException.
			throw AppException.json(e);
		}
	}
}
