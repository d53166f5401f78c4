/*
 * Application object that holds app-wide state. It initialises the ImageLoader singleton at start
 * and keeps the logged-in user's fields as strings in the private app_config preferences. It also
 * wraps each server call: the call builds a parameter map from alternating key/value arguments,
 * sends it through ApiClient as GET or POST, and parses the reply stream into a model bean. An
 * IOException from parsing becomes AppException.network. Login state depends only on the stored
 * User.Id: a missing or zero id means logged out. The network methods block the calling thread.
 */
package com.elmelor.app.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.elmelor.app.api.ApiClient;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.api.URLs;
import com.elmelor.app.model.AddressListBean;
import com.elmelor.app.model.ChannelListBean;
import com.elmelor.app.model.LoginSession;
import com.elmelor.app.model.OrderListBean;
import com.elmelor.app.model.ProductBean;
import com.elmelor.app.model.ProductListBean;
import com.elmelor.app.model.ResultBean;
import com.elmelor.app.model.UserBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局应用程序类：登录信息、本地数据和服务器接口
 */
public class AppContext extends Application {

	/** 打开的 Activity，最后一个是当前的 */
	public static List<Activity> activityList = new ArrayList<Activity>();

	/** 保存的登录用户字段：接口返回的键和本地保存的键一一对应 */
	private static final String[] USER_KEYS = { "id", "user_name", "nick_name", "mobile", "avatar", "autograph" };
	/**
	 * Parallel to USER_KEYS, so index i in both arrays names the same field. saveLoginInfo builds
	 * its values in the same order, so the three lists must change together.
	 */
	private static final String[] USER_PROPERTIES = { "User.Id", "User.Name", "User.NickName", "User.Mobile", "User.Avatar", "User.Autograph" };

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any screen asks ImageLoader to load or display an image, because the
		// library refuses to work before init.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences("app_config", Context.MODE_PRIVATE);
	}

	public void setProperty(String key, String value) {
		// commit writes synchronously and returns only after the preferences file is saved.
		getPreferences().edit().putString(key, value).commit();
	}

	public String getData(String key) {
		return getPreferences().getString(key, null);
	}

	/**
	 * Same as setProperty, with the arguments in value, key order.
	 */
	public void saveData(String value, String key) {
		setProperty(key, value);
	}

	public void saveLoginInfo(LoginSession loginSession) {
		UserBean user = loginSession.getUser();
		String[] values = { String.valueOf(user.getId()), user.getUser_name(), user.getNick_name(), user.getMobile(), user.getAvatar(), user.getAutograph() };
		for (int i = 0; i < USER_PROPERTIES.length; i++) {
			// The id is stored as text. A field whose getter returns null removes its key, since
			// putString with null acts as remove.
			setProperty(USER_PROPERTIES[i], values[i]);
		}
	}

	public void cleanLoginInfo() {
		SharedPreferences.Editor editor = getPreferences().edit();
		// Removing User.Id is what makes isLogin return false. All removals go out in one commit.
		for (String property : USER_PROPERTIES) {
			editor.remove(property);
		}
		editor.commit();
	}

	public int getloginUserId() {
		String id = getData("User.Id");
		// An unset id counts as 0, meaning not logged in.
		return id == null ? 0 : Integer.parseInt(id);
	}

	public boolean isLogin() {
		return getloginUserId() > 0;
	}

	/**
	 * 从本地保存的字段还原登录信息，未登录返回 null
	 */
	public LoginSession getLoginSession() {
		if (!isLogin()) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			// Builds the JSON that LoginSession.parse reads, with status "1" and each saved field
			// under its server key.
			json.put("status", "1");
			for (int i = 0; i < USER_KEYS.length; i++) {
				// getData returns null for a missing field, and JSONObject.put with a null value
				// removes the key rather than storing it.
				json.put(USER_KEYS[i], getData(USER_PROPERTIES[i]));
			}
			return LoginSession.parse(json);
		} catch (Exception e) {
			return null;
		}
	}

	/** 键值成对的请求参数 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Arguments are read in pairs: the even index is the String key and the next one is its
		// value. For example, ("mobile", m, "password", p) gives two entries. A repeated key keeps
		// its last value. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key
		// throws ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	private static InputStream get(String url, Object... keyValues) throws AppException {
		return ApiClient.http_get(url, params(keyValues));
	}

	private static InputStream post(String url, Object... keyValues) throws AppException {
		// POST without a file. set_userinfo calls ApiClient directly when it needs to upload one.
		return ApiClient.http_post(url, params(keyValues), null);
	}

	/**
	 * The four reply helpers differ only in which parser they call. Each maps the parser's
	 * IOException to AppException.network, while an AppException from the request itself passes
	 * through unchanged.
	 */
	private static ResultBean result(InputStream reply) throws AppException {
		try {
			return ResultBean.parse(reply);
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}

	private static ProductListBean productList(InputStream reply) throws AppException {
		try {
			return ProductListBean.parse(reply);
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}

	private static AddressListBean addressList(InputStream reply) throws AppException {
		try {
			return AddressListBean.parse(reply);
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}

	private static LoginSession loginSession(InputStream reply) throws AppException {
		try {
			return LoginSession.parse(reply);
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}

	public LoginSession login(String mobile, String password) throws AppException {
		// Only returns the parsed session, and saving it with saveLoginInfo is up to the caller.
		// The server's session cookie is kept by ApiClient.
		return loginSession(post(URLs.Login_HTTP, "mobile", mobile, "password", password));
	}

	public LoginSession register(String mobile, String nick_name, String password, String code) throws AppException {
		return loginSession(post(URLs.Register_HTTP, "mobile", mobile, "nick_name", nick_name, "password", password, "code", code));
	}

	/** 发送注册短信验证码 */
	public ResultBean sendCode(String mobile) throws AppException {
		return result(post(URLs.Sendcode_HTTP, "mobile", mobile));
	}

	/** 频道下的分类 */
	public ChannelListBean get_first_channel(int channel_id) throws AppException {
		try {
			return ChannelListBean.parse(get(URLs.GetFirstChannel_HTTP, "channel_id", channel_id));
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}

	/**
	 * 产品列表：每个标记为 1 时只取有该标记的产品（首页 is_home，主推 is_recommend）
	 */
	public ProductListBean get_product_list(int user_id, int channel_id, int category_id, int vote_id, int page_index,
			int is_top, int is_home, int is_recommend, int is_hot, int is_new, String keywords, String orderby) throws AppException {
		// page_size is always DataContracts.Page_Size, so callers choose only page_index. A null
		// keywords or orderby is sent as the text "null", because ApiClient uses String.valueOf.
		return productList(get(URLs.GetProductList_HTTP, "user_id", user_id, "channel_id", channel_id, "category_id", category_id,
				"vote_id", vote_id, "page_index", page_index, "page_size", DataContracts.Page_Size, "is_top", is_top, "is_home", is_home,
				"is_recommend", is_recommend, "is_hot", is_hot, "is_new", is_new, "keywords", keywords, "orderby", orderby));
	}

	public ProductBean get_product_info(int user_id, int product_id) throws AppException {
		try {
			return ProductBean.parse(get(URLs.GetProductInfo_HTTP, "user_id", user_id, "product_id", product_id));
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}

	/** 收藏（add 为 true）或取消收藏 */
	public ResultBean operator_love(int user_id, int product_id, boolean add) throws AppException {
		// One method covers both directions: add picks the add or remove endpoint, and the
		// parameters stay the same.
		return result(post(add ? URLs.AddFavorites_HTTP : URLs.RemoveFavorites_HTTP, "user_id", user_id, "product_id", product_id));
	}

	public ProductListBean get_love_list(int user_id, int page_index) throws AppException {
		return productList(get(URLs.GetFavoritesList_HTTP, "user_id", user_id, "page_index", page_index, "page_size", DataContracts.Page_Size));
	}

	public ResultBean add_cart(int user_id, int product_id, int quantity) throws AppException {
		return result(post(URLs.AddCart_HTTP, "user_id", user_id, "product_id", product_id, "quantity", quantity));
	}

	/** is_select 为 -1 时不改变选中状态；返回购物车选中商品的合计 */
	public ResultBean update_cart_num(int user_id, int product_id, int quantity, int is_select) throws AppException {
		return result(post(URLs.UpdateCartNum_HTTP, "user_id", user_id, "product_id", product_id, "quantity", quantity, "is_select", is_select));
	}

	public ProductListBean get_cart_list(int user_id) throws AppException {
		return productList(get(URLs.GetCartList_HTTP, "user_id", user_id));
	}

	/** order_id 为 0、状态为 -1 时不按其筛选 */
	public OrderListBean get_order_list(int user_id, int page_index, int order_id, int status, int payment_status, int express_status) throws AppException {
		try {
			return OrderListBean.parse(get(URLs.GetOrderList_HTTP, "user_id", user_id, "page_index", page_index, "page_size", DataContracts.Page_Size,
					"order_id", order_id, "status", status, "payment_status", payment_status, "express_status", express_status));
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}

	public ResultBean edit_order_status(Context context, String order_no, String order_action, int check_revert) throws AppException {
		AppContext ac = (AppContext) context.getApplicationContext();
		// Unlike the other calls, user_id is read from the stored login through the passed
		// Context's application, not taken as an argument.
		return result(post(URLs.Edit_Order_Status_HTTP, "user_id", ac.getloginUserId(), "order_no", order_no, "order_action", order_action,
				"check_revert", check_revert));
	}

	/** 用户选中的购物车商品生成订单 */
	public ResultBean order_save(int user_id, int address_id, int payment_id) throws AppException {
		return result(post(URLs.CreateOrder_HTTP, "user_id", user_id, "address_id", address_id, "payment_id", payment_id));
	}

	public AddressListBean get_address_list(int user_id, int page_index) throws AppException {
		return addressList(get(URLs.GetAddressList_HTTP, "user_id", user_id, "page_index", page_index, "page_size", DataContracts.Page_Size));
	}

	/** 默认地址：没有时列表为空 */
	public AddressListBean get_default_address(int user_id) throws AppException {
		return addressList(get(URLs.GetDefaultAddress_HTTP, "user_id", user_id));
	}

	/** id 为 0 时新增 */
	public ResultBean edit_address(int id, int user_id, String true_name, String mobile, String province, String address, String zip_code,
			int is_default) throws AppException {
		return result(post(URLs.AddOrEditAddress_HTTP, "id", id, "user_id", user_id, "true_name", true_name, "mobile", mobile, "province", province,
				"address", address, "zip_code", zip_code, "is_default", is_default));
	}

	public ResultBean delete_address(int id) throws AppException {
		return result(post(URLs.DeleteAddress_HTTP, "id", id));
	}

	public ResultBean set_default_address(int user_id, int id) throws AppException {
		return result(post(URLs.SetDefaultAddress_HTTP, "user_id", user_id, "id", id));
	}

	/** 空字符串和空文件表示该项不修改 */
	public ResultBean set_userinfo(int user_id, String nick_name, String autograph, File photo) throws AppException {
		// The only call here that uploads a file. A non-null photo goes as the photo part of the
		// same multipart POST as the text fields.
		return result(ApiClient.http_post(URLs.SetUserInfo_HTTP, params("user_id", user_id, "nick_name", nick_name, "autograph", autograph), photo));
	}
}
