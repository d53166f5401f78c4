/*
 * Holds one shipping address and builds it from a JSON object. parse turns any failure into
 * AppException.json.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 收货地址；province 是“省 市 区”
 */
public class AddressBean extends Entity {

	private String true_name;
	private String mobile;
	private String province;
	private String address;
	private String zip_code;
	private int is_default;

	public String getTrue_name() {
		return true_name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getProvince() {
		return province;
	}

	public String getAddress() {
		return address;
	}

	public String getZip_code() {
		return zip_code;
	}

	public int getIs_default() {
		return is_default;
	}

	public static AddressBean parse(JSONObject jsonObject) throws IOException, AppException {
		try {
			AddressBean address = new AddressBean();
			// id and is_default are read only when present and non-blank, so a missing or "" value
			// leaves them unset instead of failing getInt. A non-numeric value still throws and
			// becomes AppException.json.
			if (jsonObject.has("id")
					&& !jsonObject.getString("id").trim().equals("")) {
				address.setId(jsonObject.getInt("id"));
			}
			// optString gives "" for a missing key, so the text fields are never null.
			address.true_name = jsonObject.optString("true_name");
			address.mobile = jsonObject.optString("mobile");
			address.province = jsonObject.optString("province");
			address.address = jsonObject.optString("address");
			address.zip_code = jsonObject.optString("zip_code");
			if (jsonObject.has("is_default")
					&& !jsonObject.getString("is_default").trim().equals("")) {
				address.is_default = jsonObject.getInt("is_default");
			}
			return address;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
