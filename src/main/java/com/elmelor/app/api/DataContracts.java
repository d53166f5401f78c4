/*
 * Shared constants for broadcast action names, channel ids and page size, plus helpers that turn
 * payment ids and order status codes into display text or payment channel keys.
 */
package com.elmelor.app.api;

public class DataContracts {
	public final static String FavoritesSuccessAction = "FavoritesSuccessAction";
	public final static String SlidingMenuAction = "SlidingMenuAction";
	public final static String ChangePhotoSuccessAction = "ChangePhotoSuccessAction";
	public final static String LoginSuccessAction = "LoginSuccessAction";
	
	private final static String CHANNEL_WECHAT = "wx";
	private final static  String CHANNEL_ALIPAY = "alipay";
	
	public final static int  muji_ChannelId = 152;//无印良品频道
	public final static int  daizihang_ChannelId = 155;//待字闺中频道
	public final static int  yijia_ChannelId = 154;//懿嫁频道
	
	public final static int Page_Size = 16;
	
	/**
	 * 设置支付方式的中文说明根据paymentID
	 * @param paymentId
	 * @return
	 */
	public static String GetPayText(int paymentId)
	{
		// Payment id 3 maps to the Alipay label and 4 to WeChat Pay; any other id gives an empty
		// string.
		if(paymentId == 3)
		{
			return "支付宝";
		}
		else if(paymentId ==4)
		{
			return "微信支付";
		}
		return "";
	}
	
	/**
	 * 设置支付方式的字符标识
	 * @param paymentId
	 * @return
	 */
	public static  String GetPayChannel(int paymentId)
	{
		 // Uses the same ids as GetPayText: 3 gives the "alipay" key, 4 gives "wx", and others
		 // give an empty string.
		 if(paymentId == 3)
		 {
			 return CHANNEL_ALIPAY;
		 }
		else if(paymentId ==4)
		{
			return  CHANNEL_WECHAT;
		}
		
		return "";
	}

	/**
	 * Order status 1 with payment 1 returns the awaiting-payment text at once; status 2 is refined
	 * by payment 2 and then delivery 2; unknown codes give an empty string. Some of these texts
	 * start with a space.
	 */
	public static String GetOrderStateText(int orderStatus,int payStatus,int deliverystatus) {
			String temp = "";
			if (orderStatus == 1) { // 新建
				temp = "待确认";
				if (payStatus == 1) {
					temp = " 待支付";
					return temp;
				}
			} else if (orderStatus == 2) { // 确认
				temp = "待发货";
				if (payStatus == 2) {
					temp = " 已支付，待发货";
					if (deliverystatus == 2) {
						temp = " 已发货，待收货";
					}
				}
			} else if (orderStatus == 3) { // 已完成
				temp = "已完成";
			} else if (orderStatus == 4) { // 已取消
				temp = "已取消";
			}else if (orderStatus == 5) { // 已作废
                temp = "已作废";
			}

			return temp;
	}
}
