/*
 * Maps a product record from JSON into display fields, pricing, stock and cart-related counters,
 * plus a list of album image entries. The JSONObject form of parse copies each known key it finds,
 * and OrderBean uses it for every entry of an order's product list. The stream form decodes a
 * whole response body and defers to the JSONObject form. Any exception in either form is rethrown
 * through AppException.json.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductBean extends Entity {


	/**
	 * These fields are public as well as having getters and setters, so they can be changed
	 * without going through the setters.
	 */
	public String title;
	public String img_url;
	public double sell_price;
	/**
	 * Starts empty for each product; parse appends one string per album entry.
	 */
	public ArrayList<String> albums = new ArrayList<String>();
	public String content;
	public int love_count;
	public int is_favorites;
	
	/**
	 * These fields are set only through parse or their setters; the numeric ones stay 0 when their
	 * key is absent or blank.
	 */
	private int is_select;
	private double user_price;
	private int stock_quantity;
	private int quantity;
	private int point;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public double getSell_price() {
		return sell_price;
	}

	public void setSell_price(double sell_price) {
		this.sell_price = sell_price;
	}
	
	public ArrayList<String> getAlbums() {
		return albums;
	}

	public void setAlbums(ArrayList<String> albums) {
		this.albums = albums;
	}

	public String getContent() {
		return content;
	}
	
	public int getIs_favorites() {
		return is_favorites;
	}

	public void setIs_favorites(int is_favorites) {
		this.is_favorites = is_favorites;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public int getLove_count() {
		return love_count;
	}

	public void setLove_count(int love_count) {
		this.love_count = love_count;
	}

	public int getIs_select() {
		return is_select;
	}

	public void setIs_select(int is_select) {
		this.is_select = is_select;
	}

	public double getUser_price() {
		return user_price;
	}

	public void setUser_price(double user_price) {
		this.user_price = user_price;
	}

	public int getStock_quantity() {
		return stock_quantity;
	}

	public void setStock_quantity(int stock_quantity) {
		this.stock_quantity = stock_quantity;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	
	public static ProductBean parse(JSONObject jsonObject) throws IOException,AppException {
		try {
			ProductBean product = new ProductBean();
			// A blank numeric value, such as "sell_price": "", is skipped, leaving 0 rather than
			// failing the whole product.
			if (jsonObject.has("id")
					&& !jsonObject.getString("id").trim().equals("")) {
				product.setId(jsonObject.getInt("id"));
			}
			// Text fields are stored as given when present and stay null when absent.
			if (jsonObject.has("title")) {
				product.setTitle(jsonObject.getString("title"));
			}
			if (jsonObject.has("content")) {
				product.setContent(jsonObject.getString("content"));
			}
			if (jsonObject.has("img_url")) {
				product.setImg_url(jsonObject.getString("img_url"));
			}
			if (jsonObject.has("sell_price")
					&& !jsonObject.getString("sell_price").trim().equals("")) {
				product.setSell_price(jsonObject.getDouble("sell_price"));
			}
			
			if (jsonObject.has("love_count")
					&& !jsonObject.getString("love_count").trim().equals("")) {
				product.setLove_count(jsonObject.getInt("love_count"));
			}
			
			if (jsonObject.has("is_favorites")
					&& !jsonObject.getString("is_favorites").trim().equals("")) {
				product.setIs_favorites(jsonObject.getInt("is_favorites"));
			}
			
			if (jsonObject.has("user_price")
					&& !jsonObject.getString("user_price").trim().equals("")) {
				product.setUser_price(jsonObject.getDouble("user_price"));
			}
			
			if (jsonObject.has("stock_quantity")
					&& !jsonObject.getString("stock_quantity").trim().equals("")) {
				product.setStock_quantity(jsonObject.getInt("stock_quantity"));
			}
			
			if (jsonObject.has("quantity")
					&& !jsonObject.getString("quantity").trim().equals("")) {
				product.setQuantity(jsonObject.getInt("quantity"));
			}
			
			if (jsonObject.has("point")
					&& !jsonObject.getString("point").trim().equals("")) {
				product.setPoint(jsonObject.getInt("point"));
			}
			
			if (jsonObject.has("is_select")
					&& !jsonObject.getString("is_select").trim().equals("")) {
				product.setIs_select(jsonObject.getInt("is_select"));
			}
			// Albums are optional here, unlike product_list in OrderBean. When present, each
			// element is converted with toString, so a nested object is kept as its JSON text
			// rather than failing.
			if (jsonObject.has("albums")) {

				JSONArray albumsArray = jsonObject.getJSONArray("albums");
				for (int i = 0; i < albumsArray.length(); i++) {
					product.getAlbums().add(albumsArray.get(i).toString());
				}
			}
			
			
			return product;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}

	public static ProductBean parse(InputStream inputStream) throws IOException,
			AppException {
		try {

			byte[] data = readStream(inputStream);
			// Decoded with the platform default charset.
			String jsonstr = new String(data);

			JSONObject jsonObject = new JSONObject(jsonstr);
			return ProductBean.parse(jsonObject);
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
