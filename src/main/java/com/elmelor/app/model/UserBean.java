/*
 * Holds one user's profile fields and builds it from a JSON object, turning any failure into
 * AppException.json.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 用户
 */
public class UserBean extends Entity {

	private String user_name;
	private String nick_name;
	private String mobile;
	private String avatar;
	private String autograph;

	public String getUser_name() {
		return user_name;
	}

	public String getNick_name() {
		return nick_name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getAutograph() {
		return autograph;
	}

	public static UserBean parse(JSONObject jsonObject) throws IOException, AppException {
		try {
			UserBean user = new UserBean();
			// setId is skipped when id is missing or blank, so an absent id does not fail the
			// parse. A non-numeric id does.
			if (jsonObject.has("id")
					&& !jsonObject.getString("id").trim().equals("")) {
				user.setId(jsonObject.getInt("id"));
			}
			// optString gives "" for missing keys, so for a user built here,
			// AppContext.saveLoginInfo stores empty strings rather than removing those keys.
			user.user_name = jsonObject.optString("user_name");
			user.nick_name = jsonObject.optString("nick_name");
			user.mobile = jsonObject.optString("mobile");
			user.avatar = jsonObject.optString("avatar");
			user.autograph = jsonObject.optString("autograph");
			return user;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
