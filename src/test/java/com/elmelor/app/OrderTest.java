/*
 * Drives the app's cart and order screens under Robolectric and checks what they show against the
 * ShopServer's state, which the tests read and rewrite directly through its public fields. Each
 * test logs in a new user; login() keeps that user's id in uid so the helpers can pick the user's
 * lines out of the shared server maps. Server fields are touched only inside synchronized (server)
 * blocks, because ShopServer.handle is synchronized on the same object. Holding that lock also
 * stalls the app's requests until it is released. Orders are made through the app's own calls,
 * then their status fields are set by hand to reach each filter and action.
 */
package com.elmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elmelor.app.ui.AddCartActivity;
import com.elmelor.app.ui.CartActivity;
import com.elmelor.app.ui.ConfirmOrderActivity;
import com.elmelor.app.ui.LoginActivity;
import com.elmelor.app.ui.MainActivity;
import com.elmelor.app.ui.MyAddressEditActivity;
import com.elmelor.app.ui.MyOrderActivity;
import com.elmelor.app.ui.MyOrderInfoActivity;
import com.elmelor.app.ui.ProductInfoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shopserver.ShopServer;

/** Jobs 12-16: add to cart, cart, confirm an order, my orders (filters, pay, cancel), order detail. */
public class OrderTest extends AppTestCase {

	/**
	 * Id of the user logged in by login(). It is the key into server.carts and the filter in
	 * orders(), and stays 0 in a test that never calls login().
	 */
	private int uid;

	/**
	 * Product 702 sells at 19.9: 702 % 9 = 0, so the seeded price is 1 * 20 - 0.1. Two items
	 * therefore total 39.8, and toasts hold the quantity between 1 and 100 without changing the
	 * count.
	 */
	@Test
	public void addToCartFromDetailKeepsQuantityWithinOneToHundred() throws Exception {
		ProductInfoActivity detail = start(ProductInfoActivity.class, new Intent(app, ProductInfoActivity.class).putExtra("product_id", 702));
		waitFor(() -> text(detail, R.id.txt_product_info_name).length() > 0);
		detail.findViewById(R.id.txt_product_info_pay).performClick();
		// Before login, the pay button opens the login screen instead of the add-to-cart screen.
		assertEquals(LoginActivity.class.getName(), started(detail).getComponent().getClassName());

		login();
		detail.findViewById(R.id.txt_product_info_pay).performClick();
		AddCartActivity add = start(AddCartActivity.class, started(detail));
		assertEquals("简约美妆", text(add, R.id.txt_addcart_productname));
		assertEquals("￥ 19.9", text(add, R.id.txt_addcart_price));
		assertEquals("合计：¥ 19.9", text(add, R.id.txt_addcart_totalamount));
		add.findViewById(R.id.btn_addcart_cut).performClick();
		assertEquals("您至少需要购买一个", toast());
		assertEquals("1", text(add, R.id.btn_addcart_shownum));
		add.findViewById(R.id.btn_addcart_add).performClick();
		assertEquals("合计：¥ 39.8", text(add, R.id.txt_addcart_totalamount));
		// Starting from 2, this loop makes 98 more clicks, reaching exactly 100.
		for (int i = 2; i < 100; i++) {
			add.findViewById(R.id.btn_addcart_add).performClick();
		}
		assertEquals("100", text(add, R.id.btn_addcart_shownum));
		// The expected total comes from Java's own double product and string conversion, so it
		// holds only if the screen formats 100 * 19.9 the same way.
		assertEquals("合计：¥ " + 100 * 19.9, text(add, R.id.txt_addcart_totalamount));
		add.findViewById(R.id.btn_addcart_add).performClick();
		assertEquals("您最多可购买一百个", toast());
		assertEquals("100", text(add, R.id.btn_addcart_shownum));
		add.findViewById(R.id.btn_addcart_cut).performClick();
		assertEquals("99", text(add, R.id.btn_addcart_shownum));

		add.findViewById(R.id.btn_addcart_submit).performClick();
		waitFor(add::isFinishing);
		assertEquals("加入购物袋成功", toast());
		// The server line is selected (the "/1"), as cartAdd creates every new line with is_select
		// 1.
		assertEquals(Arrays.asList("702x99/1"), cart());
	}

	/**
	 * The cart starts with 702 x100 (1990.0) and 703 x1 (39.9), giving 2029.9 over 101 items.
	 * Totals count only selected lines, as cartTotals does on the server.
	 */
	@Test
	public void cartStepsAndSelectionChangeServerCartAndTotalsAndCheckoutNeedsASelectedLine() throws Exception {
		login();
		app.add_cart(uid, 702, 100);
		app.add_cart(uid, 703, 1);
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.rdo_tab_menu_my).performClick();
		main.getSupportFragmentManager().findFragmentByTag("MY").getView().findViewById(R.id.txt_cart).performClick();
		CartActivity cart = start(CartActivity.class, started(main));
		waitFor(() -> adapter(cart, R.id.pull_refresh_list_cart).getCount() == 2);
		assertTotals(cart, "2029.9", 101);

		// Both row views are built once and reused; their buttons keep acting on the same lines
		// through the updates checked below.
		View first = row(cart, R.id.pull_refresh_list_cart, 0), second = row(cart, R.id.pull_refresh_list_cart, 1);
		first.findViewById(R.id.btn_cart_list_add).performClick();
		assertEquals("您最多可购买一百个", toast());
		second.findViewById(R.id.btn_cart_list_cut).performClick();
		assertEquals("您至少需要购买一个", toast());
		second.findViewById(R.id.btn_cart_list_add).performClick();
		assertEquals("2", text(second, R.id.btn_cart_list_shownum));
		assertEquals("100", text(first, R.id.btn_cart_list_shownum));
		// 1990.0 + 2 * 39.9 = 2069.8 over 102 items; the first line stayed at 100 because the add
		// past 100 was refused.
		assertTotals(cart, "2069.8", 102);
		first.findViewById(R.id.btn_cart_list_cut).performClick();
		assertEquals("99", text(first, R.id.btn_cart_list_shownum));
		// 99 * 19.9 = 1970.1, and adding 79.8 gives 2049.9 over 101 items.
		assertTotals(cart, "2049.9", 101);
		assertEquals(Arrays.asList("702x99/1", "703x2/1"), cart());

		first.findViewById(R.id.chk_cart_list_select).performClick();
		// Unticking 702 leaves only 703 x2, which is 79.8 over 2 items. On the server only
		// is_select changes; the quantity stays.
		assertTotals(cart, "79.8", 2);
		second.findViewById(R.id.chk_cart_list_select).performClick();
		assertTotals(cart, "0.0", 0);
		assertEquals(Arrays.asList("702x99/0", "703x2/0"), cart());
		cart.findViewById(R.id.btn_cart_submit).performClick();
		assertEquals("请选择需要结算的商品!", toast());
		// With nothing selected, checkout starts no activity.
		assertNull(started(cart));

		row(cart, R.id.pull_refresh_list_cart, 1).findViewById(R.id.chk_cart_list_select).performClick();
		assertTotals(cart, "79.8", 2);
		cart.findViewById(R.id.btn_cart_submit).performClick();
		Intent confirm = started(cart);
		assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
		// The confirm intent carries the totals of the selected lines only.
		assertEquals(79.8, confirm.getDoubleExtra("total_amount", 0), 0);
		assertEquals(2, confirm.getIntExtra("total_num", 0));

		// a line whose product the catalogue lost makes the server fail: the error shows, not an empty cart
		ShopServer.CartLine lost = new ShopServer.CartLine();
		// No product 99999 exists, so cartList's products.get returns null and reading pr.id
		// throws. handle then answers 500 with the exception text.
		lost.product_id = 99999;
		synchronized (server) {
			server.carts.get(uid).add(lost);
		}
		((PullToRefreshListView) cart.findViewById(R.id.pull_refresh_list_cart)).setRefreshing();
		waitFor(() -> "网络异常，错误码：500".equals(toast()));
		// The earlier lines stay on screen: neither the empty-cart view nor zeroed totals appear.
		assertEquals(View.GONE, cart.findViewById(R.id.rll_cart_null).getVisibility());
		assertTotals(cart, "79.8", 2);
	}

	@Test
	public void selectAllTicksEveryLineOnTheServerAndClearingItUnticksThem() throws Exception {
		// The cart holds 702 x2 selected and 703 x1 unselected, so select-all adds 39.9 to 39.8,
		// giving 79.7 over 3 items.
		CartActivity cart = cartWithOneSelectedLine();
		View all = cart.findViewById(R.id.chk_cart_allselect);
		all.performClick();
		assertTotals(cart, "79.7", 3);
		assertEquals(Arrays.asList("702x2/1", "703x1/1"), cart());
		assertTrue(((CheckBox) row(cart, R.id.pull_refresh_list_cart, 1).findViewById(R.id.chk_cart_list_select)).isChecked());
		all.performClick();
		assertTotals(cart, "0.0", 0);
		assertEquals(Arrays.asList("702x2/0", "703x1/0"), cart());
		assertFalse(((CheckBox) row(cart, R.id.pull_refresh_list_cart, 0).findViewById(R.id.chk_cart_list_select)).isChecked());
		// No dialog, loading dialogs included, is still showing once both toggles are done.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void confirmOrderNeedsAnAddressThenSavesTheSelectedLinesWithThePayment() throws Exception {
		CartActivity cart = cartWithOneSelectedLine();
		cart.findViewById(R.id.btn_cart_submit).performClick();
		ActivityController<ConfirmOrderActivity> controller = Robolectric.buildActivity(ConfirmOrderActivity.class, started(cart)).setup();
		ConfirmOrderActivity confirm = controller.get();
		// Only 702 x2 is selected, so the confirm screen counts 2 items for 39.8.
		assertEquals("共 2 件商品    合计：¥39.8", text(confirm, R.id.txt_confirmorder_total));
		waitFor(() -> text(confirm, R.id.txt_confirmorder_address).equals("暂无收货地址，点击添加"));
		confirm.findViewById(R.id.btn_confirmorder_submit).performClick();
		assertEquals("请先添加收货地址", toast());

		confirm.findViewById(R.id.txt_confirmorder_address).performClick();
		MyAddressEditActivity edit = start(MyAddressEditActivity.class, started(confirm));
		type(edit, R.id.txt_address_name, "张三");
		type(edit, R.id.txt_address_mobile, "13900000000");
		type(edit, R.id.txt_address_city, "北京 北京市 东城区");
		type(edit, R.id.txt_address_info, "长安街1号");
		edit.findViewById(R.id.btn_address_finish_action).performClick();
		waitFor(edit::isFinishing);
		// Pausing and resuming makes the confirm screen reload the address; a user's first address
		// becomes the default on the server.
		controller.pause().resume();
		waitFor(() -> text(confirm, R.id.txt_confirmorder_address).equals("收货人：张三    13900000000\n收货地址：北京 北京市 东城区 长安街1号"));

		// Payment 3 (alipay) starts checked; pay4 switches to 4, which the saved order's
		// payment_id records.
		assertTrue(((RadioButton) confirm.findViewById(R.id.rdo_confirmorder_pay3)).isChecked());
		confirm.findViewById(R.id.rdo_confirmorder_pay4).performClick();
		confirm.findViewById(R.id.btn_confirmorder_submit).performClick();
		waitFor(confirm::isFinishing);
		// orders() keeps the server's oldest-first order, so get(0) is this user's only order.
		ShopServer.Order order = orders().get(0);
		assertEquals("下单成功，订单号：" + order.order_no, toast());
		assertEquals(MyOrderActivity.class.getName(), started(confirm).getComponent().getClassName());
		assertTrue("the cart that led here closes", cart.isFinishing());
		assertEquals(4, order.payment_id);
		assertEquals("张三", order.accept_name);
		assertEquals(39.8, order.real_amount, 0);
		assertEquals(1, order.product_list.size());
		assertEquals(702, order.product_list.get(0).id);
		assertEquals(2, order.product_list.get(0).quantity);
		// order_save moves only selected lines into the order, so the unselected 703 stays in the
		// cart.
		assertEquals(Arrays.asList("703x1/0"), cart());
	}

	@Test
	public void myOrdersFromTheMenuFilterByState() throws Exception {
		loginWithAddress();
		// Each order takes only its own cart lines, since order_save removes the selected ones.
		// The server lists newest first, so the screen shows them in reverse.
		String fresh = order(3, 702, 1), paid = order(3, 703, 1), sent = order(4, 702, 2), cancelled = order(4, 703, 2);
		// The arguments are status, payment_status and express_status: confirmed and paid but not
		// sent.
		state(paid, 2, 2, 1);
		state(sent, 2, 2, 2);
		state(cancelled, 4, 1, 1);
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.titlebar_left_button).performClick();
		main.findViewById(R.id.txt_leftmenu_myorder).performClick();
		MyOrderActivity my = start(MyOrderActivity.class, started(main));
		loaded();
		assertEquals(Arrays.asList(cancelled, sent, paid, fresh), shown(my));
		assertEquals(Arrays.asList("已取消", " 已发货，待收货", " 已支付，待发货", " 待支付"), states(my));

		// Filter buttons in order: unpaid, paid awaiting shipment, shipped.
		int[] filters = { R.id.rdo_myorder_menu2, R.id.rdo_myorder_menu3, R.id.rdo_myorder_menu4 };
		String[] expected = { fresh, paid, sent };
		for (int i = 0; i < filters.length; i++) {
			my.findViewById(filters[i]).performClick();
			loaded();
			assertEquals(Arrays.asList(expected[i]), shown(my));
		}
		// menu5 lists completed orders, and there are none until sent is moved to status 3.
		my.findViewById(R.id.rdo_myorder_menu5).performClick();
		loaded();
		assertEquals(0, shown(my).size());
		assertEquals(View.VISIBLE, my.findViewById(R.id.rll_myorder_null).getVisibility());
		state(sent, 3, 2, 2);
		// Clicking the already checked filter again reloads it.
		my.findViewById(R.id.rdo_myorder_menu5).performClick();
		loaded();
		assertEquals(Arrays.asList(sent), shown(my));
		assertEquals(Arrays.asList("已完成"), states(my));
		assertEquals(View.GONE, my.findViewById(R.id.rll_myorder_null).getVisibility());
		my.findViewById(R.id.rdo_myorder_menu1).performClick();
		loaded();
		assertEquals(4, shown(my).size());
		// All 4 orders fit on one page, so the list reports its end.
		assertEnd(my, R.id.pull_refresh_list_myorder);
	}

	@Test
	public void myOrdersLoadTheirLastPageThenStopAndDropAPageOfAnEarlierFilter() throws Exception {
		loginWithAddress();
		List<String> all = new ArrayList<>();
		for (int i = 0; i < 17; i++) {
			// Each order goes to the front, so all matches the server's newest-first order. The
			// first page shows 16 and the second adds the 17th.
			all.add(0, order(3, 702, 1));
		}
		MyOrderActivity my = start(MyOrderActivity.class);
		loaded();
		assertEquals(all.subList(0, 16), shown(my));
		bottom(my, R.id.pull_refresh_list_myorder);
		assertEquals(all, shown(my));
		assertEnd(my, R.id.pull_refresh_list_myorder);

		my.findViewById(R.id.rdo_myorder_menu2).performClick();
		loaded();
		// While the lock is held the server cannot answer, so the unpaid filter's page-2 request
		// is still pending when the completed filter starts its own load. After release, that late
		// reply must not reach the list.
		synchronized (server) {
			reachBottom(my, R.id.pull_refresh_list_myorder);
			my.findViewById(R.id.rdo_myorder_menu5).performClick();
		}
		settle();
		loaded();
		// No order is completed, so an empty list proves the late unpaid page was dropped.
		assertEquals(0, shown(my).size());
	}

	@Test
	public void payAnswersUnpaidUntilSuccessAndCancelAsksFirst() throws Exception {
		loginWithAddress();
		String pay = order(3, 702, 2), stale = order(4, 703, 1), cancel = order(4, 702, 1);
		MyOrderActivity my = start(MyOrderActivity.class);
		loaded();
		// Rows show newest first, so the order to pay sits at position 2.
		assertEquals(Arrays.asList(cancel, stale, pay), shown(my));

		ShadowActivity.IntentForResult request = payRow(my, 2);
		// The charge passes: 39.8 * 100 = 3980 fen matches round(real_amount * 100), and channel
		// alipay comes from payment 3. PaymentActivity then answers "invalid" with its message and
		// the channel, which the dialog joins with newlines.
		assertEquals("invalid\n当前环境没有可用的支付应用\nalipay", dialogMessage());
		synchronized (server) {
			assertEquals(pay, server.charges.get(server.charges.size() - 1).get("order_no"));
			assertEquals("alipay", server.charges.get(server.charges.size() - 1).get("channel"));
			assertEquals(3980L, server.charges.get(server.charges.size() - 1).get("amount"));
		}
		// An "invalid" answer leaves the order unpaid.
		assertEquals(1, order(pay).payment_status);

		// Status 4 makes the charge endpoint refuse with 400, which PaymentActivity turns into
		// "fail" carrying the server's message.
		state(stale, 4, 1, 1);
		payRow(my, 1);
		assertEquals("fail\n该订单不能支付", dialogMessage());

		// The order is marked paid first, and then a success answer is replayed for the first
		// request, because PaymentActivity never answers success.
		state(pay, 2, 2, 1);
		shadowOf(my).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertEquals("\n恭喜您！已支付成功！", dialogMessage());
		loaded();
		// The reload after success shows the new states in the same row order.
		assertEquals(Arrays.asList(" 待支付", "已取消", " 已支付，待发货"), states(my));

		View row = row(my, R.id.pull_refresh_list_myorder, 0);
		row.findViewById(R.id.btn_myorder_list_action2).performClick();
		AlertDialog ask = alert();
		assertEquals("您确定要取消此订单吗？", shadowOf(ask).getMessage().toString());
		// The negative button leaves the order untouched.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, order(cancel).status);
		// a cancel the server refuses keeps the user logged in
		state(cancel, 2, 1, 1);
		row.findViewById(R.id.btn_myorder_list_action2).performClick();
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "订单取消失败，该订单不能取消".equals(toast()));
		assertTrue(app.isLogin());
		state(cancel, 1, 1, 1);
		row.findViewById(R.id.btn_myorder_list_action2).performClick();
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> states(my).size() == 3 && states(my).get(0).equals("已取消"));
		assertEquals(4, order(cancel).status);
		assertEquals("订单取消成功", toast());
		// A cancelled order's row hides its pay button.
		assertEquals(View.GONE, row(my, R.id.pull_refresh_list_myorder, 0).findViewById(R.id.btn_myorder_list_action).getVisibility());
	}

	@Test
	public void orderTapShowsItsDetail() throws Exception {
		loginWithAddress();
		// One order of 2 * 19.9 + 39.9 = 79.7, paid by alipay, with no express fee.
		String no = order(3, 702, 2, 703, 1);
		MyOrderActivity my = start(MyOrderActivity.class);
		loaded();
		row(my, R.id.pull_refresh_list_myorder, 0).performClick();
		MyOrderInfoActivity info = start(MyOrderInfoActivity.class, started(my));
		waitFor(() -> text(info, R.id.txt_orderinfo_orderno).equals("订单号：" + no));
		assertEquals(" 待支付", text(info, R.id.txt_orderinfo_state));
		assertEquals("下单时间：" + order(no).add_time, text(info, R.id.txt_orderinfo_time));
		assertEquals("张三      13900000000", text(info, R.id.txt_orderinfo_truename));
		assertEquals("北京 北京市 东城区 长安街1号", text(info, R.id.txt_orderinfo_address));
		assertEquals("支付宝", text(info, R.id.txt_orderinfo_pay));
		assertEquals("￥79.7", text(info, R.id.txt_orderinfo_amount));
		assertEquals("￥0.0", text(info, R.id.txt_orderinfo_express));
		assertEquals("￥79.7", text(info, R.id.txt_orderinfo_payamount));
		assertEquals("￥79.7", text(info, R.id.txt_orderinfo_actualpayamount));
		ListView lines = (ListView) info.findViewById(R.id.lv_orderinfo_list);
		assertEquals(2, lines.getAdapter().getCount());
		// Position 1 is 703, the second product added to the cart.
		View line = lines.getAdapter().getView(1, null, lines);
		assertEquals("典藏美妆", text(line, R.id.txt_myorderinfo_list_productname));
		assertEquals("￥39.9", text(line, R.id.txt_myorderinfo_list_price));
		assertEquals("×1", text(line, R.id.txt_myorderinfo_list_num));

		// No order has id 999999, so view_order_list answers an empty list.
		start(MyOrderInfoActivity.class, new Intent(app, MyOrderInfoActivity.class).putExtra("order_id", 999999));
		waitFor(() -> "订单获取失败".equals(toast()));
	}

	// ---- helpers ----

	private void login() throws Exception {
		loginNewUser();
		// The id is read back from the app so that server lookups use the same user.
		uid = app.getloginUserId();
	}

	/** A logged-in user's loaded cart screen: 702 x2 selected, 703 x1 not. */
	private CartActivity cartWithOneSelectedLine() throws Exception {
		login();
		app.add_cart(uid, 702, 2);
		app.add_cart(uid, 703, 1);
		// Unticks 703 but keeps its quantity of 1, so only 702's 39.8 counts toward the total.
		app.update_cart_num(uid, 703, 1, 0);
		CartActivity cart = start(CartActivity.class);
		waitFor(() -> text(cart, R.id.txt_cart_totalAmount).startsWith("合计：¥39.8"));
		return cart;
	}

	private void loginWithAddress() throws Exception {
		login();
		// Id 0 adds a new address, marked as the default, which order() and the confirm screen
		// need.
		app.edit_address(0, uid, "张三", "13900000000", "北京 北京市 东城区", "长安街1号", "100000", 1);
	}

	/** An order of the given product id / quantity pairs, made through the app's own cart and order calls. */
	private String order(int payment, int... productQuantity) throws Exception {
		// productQuantity holds product id and quantity pairs; an odd length reads past the end
		// and throws.
		for (int i = 0; i < productQuantity.length; i += 2) {
			app.add_cart(uid, productQuantity[i], productQuantity[i + 1]);
		}
		// order_save takes every selected line in the cart, so lines already selected there join
		// this order too.
		return app.order_save(uid, app.get_default_address(uid).getList().get(0).getId(), payment).getOrder_no();
	}

	private List<ShopServer.Order> orders() {
		List<ShopServer.Order> mine = new ArrayList<>();
		synchronized (server) {
			for (ShopServer.Order o : server.orders) {
				if (o.user_id == uid) mine.add(o);
			}
		}
		return mine;
	}

	private ShopServer.Order order(String no) {
		// Throws NoSuchElementException when this user has no order with that number.
		return orders().stream().filter(o -> o.order_no.equals(no)).findFirst().get();
	}

	private void state(String no, int status, int payment, int express) {
		// order(no) takes the same lock again, which Java monitors allow.
		synchronized (server) {
			ShopServer.Order o = order(no);
			o.status = status;
			o.payment_status = payment;
			o.express_status = express;
		}
	}

	/** The user's server cart as "product x quantity / selected". */
	private List<String> cart() {
		List<String> lines = new ArrayList<>();
		synchronized (server) {
			// A user who never had a cart has no list here, and the loop throws
			// NullPointerException.
			for (ShopServer.CartLine l : server.carts.get(uid)) {
				lines.add(l.product_id + "x" + l.quantity + "/" + l.is_select);
			}
		}
		return lines;
	}

	/** Taps "支付" on an order row and runs the payment screen Pingpp started, handing its answer back. */
	private ShadowActivity.IntentForResult payRow(MyOrderActivity my, int position) {
		row(my, R.id.pull_refresh_list_myorder, position).findViewById(R.id.btn_myorder_list_action).performClick();
		// The request for a result may appear only after the click returns, so wait for it instead
		// of reading it at once.
		waitFor(() -> shadowOf(my).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadowOf(my).getNextStartedActivityForResult();
		assertEquals(Pingpp.REQUEST_CODE_PAYMENT, request.requestCode);
		// create() runs onCreate, which sets the result and finishes immediately, so the result
		// code and intent are ready to hand back.
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, request.intent).create().get();
		shadowOf(my).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		return request;
	}

	/** The last shown alert other than a loading dialog. */
	private static AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from newest to oldest. ProgressDialog extends AlertDialog, so loading dialogs are
		// excluded explicitly; null when no alert was shown.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
		}
		return null;
	}

	private static String dialogMessage() {
		AlertDialog alert = alert();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** Waits for the loading dialog shown by the last (re)load to close. */
	private static void loaded() {
		// Relies on the latest dialog being the loading dialog of the last request.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static View row(Activity activity, int list, int position) {
		// Builds a fresh view for the position from the adapter, with the inner ListView as
		// parent, instead of reading an on-screen child.
		return adapter(activity, list).getView(position, null, ((PullToRefreshListView) activity.findViewById(list)).getRefreshableView());
	}

	private static List<String> column(MyOrderActivity my, int id) {
		List<String> values = new ArrayList<>();
		ListAdapter rows = adapter(my, R.id.pull_refresh_list_myorder);
		for (int i = 0; i < rows.getCount(); i++) {
			values.add(text(row(my, R.id.pull_refresh_list_myorder, i), id));
		}
		return values;
	}

	private static List<String> shown(MyOrderActivity my) {
		List<String> numbers = new ArrayList<>();
		// Strips the label, leaving the bare number to compare with order_no.
		for (String s : column(my, R.id.txt_myorder_list_orderno)) numbers.add(s.replace("订单号：", ""));
		return numbers;
	}

	private static List<String> states(MyOrderActivity my) {
		return column(my, R.id.txt_myorder_list_state);
	}

	private static void assertTotals(CartActivity cart, String amount, int quantity) {
		// Waits because totals change only after the server replies, and the text must match
		// exactly, suffix included.
		waitFor(() -> text(cart, R.id.txt_cart_totalAmount).equals("合计：¥" + amount + "\n不含运费"));
		assertEquals("共 " + quantity + " 款商品", text(cart, R.id.txt_cart_productcount));
	}

	private static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
