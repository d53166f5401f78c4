/*
 * Builds a channel holding an id and a title from JSON. The input is either a ready object or a
 * response stream whose "data" array supplies its first element, and both paths wrap any exception
 * with AppException.json.
 */
package com.elmelor.app.model;

import com.elmelor.app.main.AppException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 栏目
 */
public class ChannelBean extends Entity
{
	public String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public static ChannelBean parse(JSONObject jsonObject) throws IOException,
			AppException {
		try {

			ChannelBean channel = new ChannelBean();
			// A blank id leaves the id at 0, while a present title is stored as given, even when
			// it is empty.
			if (jsonObject.has("id")
					&& !jsonObject.getString("id").trim().equals("")) {
				channel.setId(jsonObject.getInt("id"));
			}
			if (jsonObject.has("title")) {
				channel.setTitle(jsonObject.getString("title"));
			}
			
			return channel;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}

	public static ChannelBean parse(InputStream inputStream) throws IOException,
			AppException {
		try {

			byte[] data = readStream(inputStream);
			String jsonstr = new String(data);

			JSONObject jsonObject = new JSONObject(jsonstr);

			// Only element 0 is read, so an empty or missing "data" array throws and ends up
			// wrapped.
			JSONObject jsonChannel = jsonObject.getJSONArray("data").getJSONObject(0);
			return parse(jsonChannel);
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
