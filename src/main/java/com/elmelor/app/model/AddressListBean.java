/*
 * Turns a JSON response body into one page of address entries plus its paging numbers. parse reads
 * the whole stream through Entity.readStream and takes the counters from the top-level object. It
 * then hands each element of the "datalist" array to AddressBean.parse and appends the results in
 * array order. Any failure along the way, including a missing "datalist" key, is caught and
 * rethrown as the exception built by AppException.json.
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
 * 地址列表实体
 */
public class AddressListBean extends Entity
{
	/**
	 * Holds the "page_index" value from the response, not a count of pages, and stays 0 when that
	 * key is absent or blank.
	 */
	private int pageCount;
	private int pageSize;
	private int recordCount;
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public List<AddressBean> getAddressList() {
		return addressList;
	}
	public void setAddressList(List<AddressBean> addressList) {
		this.addressList = addressList;
	}
	private List<AddressBean> addressList = new ArrayList<AddressBean>();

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
	/**
	 * Returns the same list object as getAddressList, so adding through either one changes what
	 * both return.
	 */
	public List<AddressBean> getList(){
		
		return addressList;
	}

	public static AddressListBean parse(InputStream inputStream) throws IOException,
			AppException {
		try {

			byte[] data = readStream(inputStream);
			// Decodes the bytes with the platform default charset.
			String jsonstr = new String(data);

			JSONObject jsonObject = new JSONObject(jsonstr);
			AddressListBean addressList = new AddressListBean();
			// A key that is present but blank, such as "totalcount": " ", is skipped, so the field
			// keeps its default 0 instead of failing the parse.
			if (jsonObject.has("totalcount")
					&& !jsonObject.getString("totalcount").trim().equals("")) {
				addressList.setRecordCount(jsonObject.getInt("totalcount"));
			}
			if (jsonObject.has("pagesize")
					&& !jsonObject.getString("pagesize").trim().equals("")) {
				addressList.setPageSize(jsonObject.getInt("pagesize"));
			}
			
			if (jsonObject.has("page_index")
					&& !jsonObject.getString("page_index").trim().equals("")) {
				addressList.setPageCount(jsonObject.getInt("page_index"));
			}
			
			JSONArray Rows = jsonObject.getJSONArray("datalist");
			for (int i = 0; i < Rows.length(); i++) {
				JSONObject dataObject = Rows.getJSONObject(i);
				AddressBean address = AddressBean.parse(dataObject);
				addressList.getList().add(address);
			}
			return addressList;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
