/*
 * Endpoint addresses for the shop's server, built by joining the protocol, host and a slash into
 * URL_API_HOST and then appending a handler path with an action query parameter. Data lookups
 * mostly go to tools/data_ajax.ashx, while submissions such as login, registration, cart and order
 * changes go to tools/submit_ajax.ashx. Every endpoint already carries a query string, so extra
 * parameters must be joined with & rather than ?.
 */
package com.elmelor.app.api;

public class URLs {

	/**
	 * Separator placed between the host and every endpoint path.
	 */
	private final static String URL_SPLITTER = "/";
	private final static String URL_UNDERLINE = "_";
	
	/** 协议头部 */
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";

	/*** 服务器域名 */
	public final static String HOST = "c.shop.example";
	/**
	 * Base address ending in a slash, so each endpoint path is appended without a leading slash,
	 * and changing HOST moves every endpoint built from it. The order adapter also prefixes
	 * product image paths with HTTP plus HOST.
	 */
	public final static String URL_API_HOST = HTTP + HOST + URL_SPLITTER;
	
	/**支付生成订单地址*/
	
	public static final String Pay_Charge_URL =  "http://c.shop.example/pingxx/Charges.aspx";
	
	/**获取产品频道*/
	public static final String GetFirstChannel_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=get_first_channel";

	/**获取产品列表*/
	public static final String GetProductList_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=get_product_list";

	
	/**获取产品信息*/
	public static final String GetProductInfo_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=get_product_info";
	
	/**注册*/
	public static final String Register_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=user_register";

	/**注册发送短信验证码*/
	public static final String Sendcode_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=user_register_smscode";

	/**登陆*/
	public static final String Login_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=user_login";
	
	/**设置用户信息*/
	public static final String SetUserInfo_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=set_userinfo";
	
	/**购物车增加商品 */
	public static final String AddCart_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=cart_goods_add";
	
	/**购物车更新产品数量 */
	public static final String UpdateCartNum_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=cart_goods_update";
	
	/**购物车产品列表 */
	public static final String GetCartList_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=cart_goods_list";
	
	/**创建订单*/
	public static final String CreateOrder_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=order_save";
	
	/**修改订单状态*/
	public static final String Edit_Order_Status_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=edit_order_status";
	
	
	
	/**获取用户地址 */
	public static final String GetAddressList_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=get_express_list";
	
	/**获取默认用户地址*/
	public static final String GetDefaultAddress_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=get_default_express";
	
	/**增加或编辑地址*/
	public static final String AddOrEditAddress_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=add_edit_express";
	
	/**删除地址*/
	public static final String DeleteAddress_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=delete_express";
	
	/**设置为默认地址*/
	public static final String SetDefaultAddress_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=set_default_express";
	
	/**获取订单列表*/
	public static final String GetOrderList_HTTP = URL_API_HOST + "tools/submit_ajax.ashx?action=view_order_list";
	
	/**添加收藏*/
	public static final String AddFavorites_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=add_favorites";
	
	/**取消收藏*/
	public static final String RemoveFavorites_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=remove_favorites";
	
	/**获取收藏列表*/
	public static final String GetFavoritesList_HTTP = URL_API_HOST + "tools/data_ajax.ashx?action=get_favorites_list";
	
}
