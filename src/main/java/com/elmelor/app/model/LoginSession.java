/*
 * Turns a login response into a success flag, an optional message and an optional user. The stream
 * form reads and decodes the body, then defers to the JSONObject form, and both forms wrap any
 * exception with AppException.json.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 登陆
 */
public class LoginSession extends Entity {

	private boolean success;
	private String msg;
	private UserBean user;

	public UserBean getUser() {
		return user;
	}

	public void setUser(UserBean user) {
		this.user = user;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public static LoginSession parse(InputStream inputStream)
			throws IOException, AppException {
		try {

			byte[] data = readStream(inputStream);
			String jsonstr = new String(data);

			JSONObject jsonObject = new JSONObject(jsonstr);
			return parse(jsonObject);
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}

	public static LoginSession parse(JSONObject jsonObject) throws IOException,
			AppException {
		try {
			LoginSession loginSession = new LoginSession();
			// Success is set only when "status" trims to exactly "1"; a missing key, "0" or " 2 "
			// all give false.
			if (jsonObject.has("status")
					&& jsonObject.getString("status").trim().equals("1")) {
				loginSession.setSuccess(true);
			} else {
				loginSession.setSuccess(false);
			}
			if (jsonObject.has("msg")
					&& !jsonObject.getString("msg").trim().equals("")) {
				loginSession.setMsg(jsonObject.getString("msg"));
			}
			// The user is parsed from the same top-level object, not a nested one, and only when a
			// "user_name" key exists; otherwise getUser returns null.
			if (jsonObject.has("user_name")) {
				loginSession.setUser(UserBean.parse(jsonObject));
			}
			return loginSession;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
