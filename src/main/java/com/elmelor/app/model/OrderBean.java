/*
 * Maps one order record from JSON onto typed fields covering amounts, payment, delivery address
 * and shipping, plus the list of products in the order. The JSONObject form of parse copies each
 * known key it finds. It then passes every element of the "product_list" array to
 * ProductBean.parse and appends the results in array order. The stream form only reads and decodes
 * the body before deferring to it, and OrderListBean calls the JSONObject form once per row. Any
 * exception inside either form is rethrown through AppException.json, so one bad field fails the
 * whole order.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderBean extends Entity {

	/**
	 * String fields stay null when their key is absent; a present key is stored as given, even
	 * when it is empty.
	 */
	private String order_no;
	/**
	 * Numeric fields stay 0 (or 0.0) when their key is absent or holds only whitespace.
	 */
	private int status;
	private double order_amount;
	private double payable_amount;
	/**
	 * Kept as the raw text from the response; no date parsing happens in this class.
	 */
	private String add_time;
	
	private double real_amount;
	private double payment_fee;
	private int payment_id;
	private int point;
	private String address;
	
	private String area;
	private String accept_name;
	private String mobile;
	private double express_fee;
	private String express_no;
	
	private int payment_status;
	private int express_status;
	/**
	 * Raw shipping time text, stored as given, like add_time.
	 */
	private String express_time;
	
	/**
	 * Returns the live list, so a caller that adds to it changes this order's products.
	 */
	public List<ProductBean> getProductList() {
		return productList;
	}

	/**
	 * Replaces the list outright. parse appends to whatever list is current, which for a new bean
	 * is the empty one created at the field.
	 */
	public void setProductList(List<ProductBean> productList) {
		this.productList = productList;
	}

	public String getOrder_no() {
		return order_no;
	}

	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public double getOrder_amount() {
		return order_amount;
	}

	public void setOrder_amount(double order_amount) {
		this.order_amount = order_amount;
	}

	public double getPayable_amount() {
		return payable_amount;
	}

	public void setPayable_amount(double payable_amount) {
		this.payable_amount = payable_amount;
	}
	
	public double getPayment_fee() {
		return payment_fee;
	}

	public void setPayment_fee(double payment_fee) {
		this.payment_fee = payment_fee;
	}

	public double getReal_amount() {
		return real_amount;
	}

	public void setReal_amount(double real_amount) {
		this.real_amount = real_amount;
	}

	public int getPayment_id() {
		return payment_id;
	}

	public void setPayment_id(int payment_id) {
		this.payment_id = payment_id;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAccept_name() {
		return accept_name;
	}

	public void setAccept_name(String accept_name) {
		this.accept_name = accept_name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public double getExpress_fee() {
		return express_fee;
	}

	public void setExpress_fee(double express_fee) {
		this.express_fee = express_fee;
	}

	public String getExpress_no() {
		return express_no;
	}

	public void setExpress_no(String express_no) {
		this.express_no = express_no;
	}
	
	public int getPayment_status() {
		return payment_status;
	}

	public void setPayment_status(int payment_status) {
		this.payment_status = payment_status;
	}

	public int getExpress_status() {
		return express_status;
	}

	public void setExpress_status(int express_status) {
		this.express_status = express_status;
	}

	
	public String getExpress_time() {
		return express_time;
	}

	public void setExpress_time(String express_time) {
		this.express_time = express_time;
	}


	/**
	 * Starts empty for every new order, so parse can append without a null check.
	 */
	private List<ProductBean> productList = new ArrayList<ProductBean>();

	public static OrderBean parse(InputStream inputStream) throws IOException,
			AppException {
		try {

			byte[] data = readStream(inputStream);
			// Decoded with the platform default charset before parsing.
			String jsonstr = new String(data);

			JSONObject jsonObject = new JSONObject(jsonstr);
			return OrderBean.parse(jsonObject);
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
	
	public static OrderBean parse(JSONObject jsonObject) throws IOException,AppException {
		try {
			OrderBean order = new OrderBean();
			// Numeric keys follow one pattern: the value is first read as a string and checked for
			// blank. For example, "status": " " skips the setter and leaves 0, while "status": "3"
			// is then read with getInt and stored as 3.
			if (jsonObject.has("id")
					&& !jsonObject.getString("id").trim().equals("")) {
				order.setId(jsonObject.getInt("id"));
			}
			if (jsonObject.has("order_no")) {
				order.setOrder_no(jsonObject.getString("order_no"));
			}
			if (jsonObject.has("add_time")) {
				order.setAdd_time(jsonObject.getString("add_time"));
			}
			if (jsonObject.has("status")
					&& !jsonObject.getString("status").trim().equals("")) {
				order.setStatus(jsonObject.getInt("status"));
			}
			// Amounts go through getDouble, so a value such as 12.50 is stored as 12.5.
			if (jsonObject.has("order_amount")
					&& !jsonObject.getString("order_amount").trim().equals("")) {
				order.setOrder_amount(jsonObject.getDouble("order_amount"));
			}
			if (jsonObject.has("payable_amount")
					&& !jsonObject.getString("payable_amount").trim().equals("")) {
				order.setPayable_amount(jsonObject.getDouble("payable_amount"));
			}
			
			if (jsonObject.has("real_amount")
					&& !jsonObject.getString("real_amount").trim().equals("")) {
				order.setReal_amount(jsonObject.getDouble("real_amount"));
			}
			
			if (jsonObject.has("payment_fee")
					&& !jsonObject.getString("payment_fee").trim().equals("")) {
				order.setPayment_fee(jsonObject.getDouble("payment_fee"));
			}
			
			if (jsonObject.has("payment_id")
					&& !jsonObject.getString("payment_id").trim().equals("")) {
				order.setPayment_id(jsonObject.getInt("payment_id"));
			}
			
			if (jsonObject.has("point")
					&& !jsonObject.getString("point").trim().equals("")) {
				order.setPoint(jsonObject.getInt("point"));
			}
			
			// The address parts are stored separately as area and address; nothing here joins
			// them.
			if (jsonObject.has("address")) {
				order.setAddress(jsonObject.getString("address"));
			}
			if (jsonObject.has("area")) {
				order.setArea(jsonObject.getString("area"));
			}
			if (jsonObject.has("accept_name")) {
				order.setAccept_name(jsonObject.getString("accept_name"));
			}
			if (jsonObject.has("mobile")) {
				order.setMobile(jsonObject.getString("mobile"));
			}
			if (jsonObject.has("express_fee")
					&& !jsonObject.getString("express_fee").trim().equals("")) {
				order.setExpress_fee(jsonObject.getDouble("express_fee"));
			}
			if (jsonObject.has("express_no")) {
				order.setExpress_no(jsonObject.getString("express_no"));
			}
			
			if (jsonObject.has("payment_status")
					&& !jsonObject.getString("payment_status").trim().equals("")) {
				order.setPayment_status(jsonObject.getInt("payment_status"));
			}
			
			if (jsonObject.has("express_status")
					&& !jsonObject.getString("express_status").trim().equals("")) {
				order.setExpress_status(jsonObject.getInt("express_status"));
			}
			if (jsonObject.has("express_time")) {
				order.setExpress_time(jsonObject.getString("express_time"));
			}
			
			// This key is required: an order object without "product_list" throws here and the
			// whole parse fails, so even an order with no items needs an empty array.
			JSONArray Rows = jsonObject.getJSONArray("product_list");
			for (int i = 0; i < Rows.length(); i++) {
				JSONObject dataObject = Rows.getJSONObject(i);
				ProductBean product = ProductBean.parse(dataObject);
				order.getProductList().add(product);
			}
			return order;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
