/*
 * Reads a response stream into a list of channels and the total record count. parse reads
 * "totalcount" when it is present and not blank. It then passes each "datalist" element to
 * ChannelBean.parse and appends it in order. Any exception, such as one from a missing "datalist",
 * is rethrown through AppException.json.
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
 * 栏目列表实体
 */
public class ChannelListBean extends Entity
{
	private int recordCount;

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getRecordCount(){
		return recordCount;
	}

	/**
	 * Filled by parse through getList; each new bean starts with an empty list.
	 */
	private List<ChannelBean> channelList = new ArrayList<ChannelBean>();

	public List<ChannelBean> getList(){
		
		return channelList;
	}

	public static ChannelListBean parse(InputStream inputStream) throws IOException,
			AppException {
		try {

			byte[] data = readStream(inputStream);
			String jsonstr = new String(data);

			JSONObject jsonObject = new JSONObject(jsonstr);
			ChannelListBean channelList = new ChannelListBean();
			if (jsonObject.has("totalcount")
					&& !jsonObject.getString("totalcount").trim().equals("")) {
				channelList.setRecordCount(jsonObject.getInt("totalcount"));
			}
			// This key is required: without it getJSONArray throws and no partial list is
			// returned.
			JSONArray Rows = jsonObject.getJSONArray("datalist");
			for (int i = 0; i < Rows.length(); i++) {
				JSONObject dataObject = Rows.getJSONObject(i);
				ChannelBean channel = ChannelBean.parse(dataObject);
				channelList.getList().add(channel);
			}
			return channelList;
		} catch (Exception e) {
			throw AppException.json(e);
		}
	}
}
