/*
 * Checks DataContracts' order-state, payment-name and channel lookups, and how the bean parsers
 * treat blank, padded and missing JSON values, with no server involved. The parsers read a UTF-8
 * byte stream built by json(), and input they cannot read must throw AppException.
 */
package com.elmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elmelor.app.api.DataContracts;
import com.elmelor.app.main.AppException;
import com.elmelor.app.model.ChannelListBean;
import com.elmelor.app.model.LoginSession;
import com.elmelor.app.model.OrderListBean;
import com.elmelor.app.model.ProductBean;
import com.elmelor.app.model.ProductListBean;
import com.elmelor.app.model.ResultBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The order state and payment texts, and the parsers' rules for blank and missing keys. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static InputStream json(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void orderStateAndPaymentTexts() {
		// The arguments are status, payment_status and express_status as the server stores them.
		assertEquals(" 待支付", DataContracts.GetOrderStateText(1, 1, 1));
		assertEquals("待确认", DataContracts.GetOrderStateText(1, 2, 1));
		assertEquals("待发货", DataContracts.GetOrderStateText(2, 1, 1));
		assertEquals(" 已支付，待发货", DataContracts.GetOrderStateText(2, 2, 1));
		assertEquals(" 已发货，待收货", DataContracts.GetOrderStateText(2, 2, 2));
		assertEquals("已完成", DataContracts.GetOrderStateText(3, 2, 2));
		assertEquals("已取消", DataContracts.GetOrderStateText(4, 1, 1));
		assertEquals("已作废", DataContracts.GetOrderStateText(5, 1, 1));
		// An unknown status gives an empty text, as do unknown payment ids for both the name and
		// the channel.
		assertEquals("", DataContracts.GetOrderStateText(0, 1, 1));
		assertEquals("支付宝", DataContracts.GetPayText(3));
		assertEquals("微信支付", DataContracts.GetPayText(4));
		assertEquals("", DataContracts.GetPayText(1));
		assertEquals("alipay", DataContracts.GetPayChannel(3));
		assertEquals("wx", DataContracts.GetPayChannel(4));
		assertEquals("", DataContracts.GetPayChannel(0));
	}

	@Test
	public void resultAndLoginSuccessOnlyOnStatusOne() throws Exception {
		// The status " 1 " still counts as success despite its spaces. A blank msg reads as null
		// and a blank totalquantity as 0.
		ResultBean ok = ResultBean.parse(json("{\"status\":\" 1 \",\"msg\":\" \",\"totalquantity\":\"\",\"totalamount\":\"12.5\",\"order_no\":\"B1\"}"));
		assertTrue(ok.isSuccess());
		assertNull(ok.getMsg());
		assertEquals(0, ok.getTotalQuantity());
		assertEquals(12.5, ok.getTotalAmount(), 0);
		assertEquals("B1", ok.getOrder_no());
		assertFalse(ResultBean.parse(json("{\"status\":\"0\",\"msg\":\"x\"}")).isSuccess());
		// A missing status means failure.
		assertFalse(ResultBean.parse(json("{}")).isSuccess());

		// The status may also be a JSON number; without an id, no user is built.
		LoginSession noUser = LoginSession.parse(new JSONObject("{\"status\":1,\"nick_name\":\"a\"}"));
		assertTrue(noUser.isSuccess());
		assertNull(noUser.getUser());
		LoginSession user = LoginSession.parse(json("{\"status\":\"1\",\"id\":\"7\",\"user_name\":\"u\",\"nick_name\":\"n\",\"mobile\":\"m\"}"));
		assertEquals(7, user.getUser().getId());
		assertEquals("n", user.getUser().getNick_name());
	}

	@Test
	public void listsNeedTheirArraysAndSkipBlankNumbers() throws Exception {
		ProductListBean products = ProductListBean.parse(json("{\"totalcount\":\" \",\"pagesize\":\"16\",\"totalquantity\":\"3\","
				+ "\"datalist\":[{\"id\":\"\",\"title\":\"t\",\"sell_price\":\" \",\"albums\":[\"a\",5]}]}"));
		// A blank totalcount reads as 0, which gives a page count of 0.
		assertEquals(0, products.getPageCount());
		assertEquals(16, products.getPageSize());
		assertEquals(3, products.getTotalQuantity());
		ProductBean product = products.getList().get(0);
		assertEquals(0, product.getId());
		assertEquals(0, product.getSell_price(), 0);
		// A numeric album entry is kept as its text.
		assertEquals("5", product.getAlbums().get(1));
		ProductListBean paged = ProductListBean.parse(json("{\"totalcount\":\"20\",\"pagesize\":\"16\",\"page_index\":\"2\",\"datalist\":[]}"));
		assertEquals(20, paged.getRecordCount());
		assertEquals(16, paged.getPageSize());
		assertEquals(20, OrderListBean.parse(json("{\"totalcount\":\"20\",\"datalist\":[]}")).getRecordCount());

		assertEquals(0, ChannelListBean.parse(json("{\"datalist\":[]}")).getRecordCount());
		// A blank status does not reject the order.
		assertEquals(1, OrderListBean.parse(json("{\"datalist\":[{\"status\":\"\",\"product_list\":[]}]}")).getOrderList().size());
		// A missing datalist, a non-numeric sell_price and non-JSON text must each throw
		// AppException.
		String[] broken = { "{}", "{\"datalist\":[{\"sell_price\":\"x\"}]}", "not json" };
		for (String text : broken) {
			try {
				ProductListBean.parse(json(text));
				fail(text);
			} catch (AppException expected) {
			}
		}
		try {
			OrderListBean.parse(json("{\"datalist\":[{\"id\":1}]}"));
			fail("an order needs its product_list");
		} catch (AppException expected) {
		}
	}
}
