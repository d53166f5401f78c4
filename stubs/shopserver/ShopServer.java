/*
 * ShopServer: a small in-memory stand-in for the app's shop server at http://c.shop.example, which
 * cannot be reached here. It replaces that server's /tools/*.ashx actions and its /pingxx/Charges.aspx
 * charge endpoint, running on the JDK's com.sun.net.httpserver on 127.0.0.1 (gson for JSON).
 *
 * Protocol (this is the one place it is written down):
 * - The app reaches the server through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1
 *   -Dhttp.proxyPort=PORT), so request URIs are absolute. Only host c.shop.example is served (a relative
 *   URI counts as that host); any other host (image hosts) gets 404, except that GET <path> of a stored
 *   avatar (/users_photo/...) answers its bytes on any host, the app's two avatar hosts included.
 * - Paths /tools/data_ajax.ashx and /tools/submit_ajax.ashx both take every action (query parameter
 *   "action"). Parameters come from the query string merged with the body: application/x-www-form-urlencoded
 *   (UTF-8) or multipart/form-data (text fields plus a file part "photo"). Missing ints read as 0, or -1
 *   where marked "any".
 * - Replies are JSON objects (UTF-8); status is 1 (done) or 0 (refused) with a Chinese msg. Lists are
 *   {totalcount, pagesize, datalist} with page_index 1-based (missing = 1) and page_size (missing = 10).
 *   user_register_smscode  mobile -> fresh 6-digit code, printed as "SMS code for <mobile>: <code>";
 *                          refused for a registered (or blank) phone.
 *   user_register          mobile, nick_name, password, code -> refused on wrong/absent code or registered
 *                          phone; else creates the user and answers like user_login.
 *   user_login             mobile, password -> status 1 plus id, user_name (= mobile), nick_name, mobile,
 *                          avatar ("" until set), autograph at top level; refused on wrong phone/password.
 *   set_userinfo           user_id, nick_name, autograph, photo (file) -> blank/absent leaves a field as is;
 *                          a photo is kept at /users_photo/<user_id>.<ext of its file name>, which becomes
 *                          the avatar. {status,msg,avatar}
 *   get_first_channel      channel_id -> {totalcount, datalist:[{id,title}]} of the channel's categories.
 *   get_product_list       user_id, channel_id (0 all), category_id (0 all), vote_id (unused), page_index,
 *                          page_size, is_top, is_home, is_recommend, is_hot, is_new (1 = only flagged),
 *                          keywords (title contains), orderby (unused: lists are in id order) -> list.
 *   get_product_info       user_id, product_id -> the product with content (URL-encoded HTML) and albums;
 *                          unknown id: {status:0,msg}.
 *   add_favorites / remove_favorites  user_id, product_id -> {status,msg}; refused for unknown user/product.
 *   get_favorites_list     user_id, page_index, page_size -> list of the user's favourites, newest first.
 *   cart_goods_add         user_id, product_id, quantity (>= 1) -> adds to the line or creates a selected
 *                          one. {status,msg,totalquantity,totalamount}
 *   cart_goods_update      user_id, product_id, quantity, is_select (-1 = leave) -> refused when the line
 *                          is missing; an absent quantity leaves it, a quantity below 1 removes the line.
 *   cart_goods_list        user_id -> {totalquantity,totalamount,datalist:[{id (product id),title,img_url,
 *                          sell_price,quantity,is_select,stock_quantity}]}
 *   get_express_list       user_id, page_index, page_size -> list of addresses.
 *   get_default_express    user_id -> {totalcount (0 or 1), datalist:[default address]}
 *   add_edit_express       id (0 adds), user_id, true_name, mobile, province, address, zip_code, is_default
 *                          -> {status,msg}; a user's first address is the default; is_default 1 makes it so.
 *   delete_express         id -> {status,msg}; deleting the default makes another one the default.
 *   set_default_express    user_id, id -> {status,msg}
 *   order_save             user_id, address_id, payment_id -> an order of the selected cart lines (which
 *                          leave the cart); refused with none selected or an unknown address.
 *                          {status,msg,order_no,real_amount,payment_id}
 *   view_order_list        user_id, page_index, page_size, order_id (0 any), status, payment_status,
 *                          express_status (-1 or 0 any) -> list of orders, newest first.
 *   edit_order_status      user_id, order_no, order_action ("order_cancel"), check_revert -> cancelling sets
 *                          status 4 on the user's order while it is status 1. {status,msg}
 *   Cart totals are over the SELECTED lines: sum of quantity, sum of sell_price*quantity.
 * - Product: id, title, img_url, sell_price, user_price, stock_quantity, love_count (users having it in
 *   favourites), is_favorites (1 if user_id has it), channel_id, category_id, is_top, is_home,
 *   is_recommend, is_hot, is_new; the full product adds content and albums.
 *   Address: id, user_id, true_name, mobile, province, address, zip_code, is_default (0/1).
 *   Order: id, user_id, order_no, status (1 new, 2 confirmed, 3 done, 4 cancelled, 5 void), payment_status
 *   (1 unpaid, 2 paid), express_status (1 not sent, 2 sent), add_time ("yyyy-MM-dd HH:mm:ss"), payment_id
 *   (3 alipay, 4 wx), accept_name, mobile, area, address, order_amount, payable_amount, real_amount,
 *   express_fee, payment_fee, point (0), product_list:[{id,title,img_url,sell_price,quantity}].
 *   A new order has status 1, payment_status 1, express_status 1.
 * - POST /pingxx/Charges.aspx with JSON {"channel":"alipay"|"wx","amount":<fen>,"order_no":"..."}:
 *   bad JSON, unknown order_no, amount != round(real_amount*100), another channel, or an order that is not
 *   new and unpaid -> HTTP 400 {"error":{"message":"..."}}; else 200 {"id":"ch_<n>","object":"charge",
 *   "order_no","amount","channel","currency":"cny","paid":false}.
 *
 * State lives in the public fields below; lock the server object to read them while requests run.
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer implements HttpHandler {

	public static final String SHOP_HOST = "c.shop.example";
	public static final String IMG_HOST = "http://img.shop.example";
	public static final int DEFAULT_PAGE_SIZE = 10;

	public static class Channel {
		public int id;
		public String title;
		public List<Category> categories = new ArrayList<Category>();
	}

	public static class Category {
		public int id;
		public int channel_id;
		public String title;
	}

	public static class Product {
		public int id;
		public int channel_id;
		public int category_id;
		public String title;
		public String img_url;
		public double sell_price;
		public double user_price;
		public int stock_quantity;
		public int is_top, is_home, is_recommend, is_hot, is_new;
		public String content;
		public List<String> albums = new ArrayList<String>();
	}

	public static class User {
		public int id;
		public String mobile;
		public String nick_name;
		public String password;
		public String avatar = "";
		public String autograph = "";
	}

	public static class CartLine {
		public int product_id;
		public int quantity;
		public int is_select = 1;
	}

	public static class Address {
		public int id;
		public int user_id;
		public String true_name;
		public String mobile;
		public String province;
		public String address;
		public String zip_code;
		public int is_default;
	}

	public static class OrderLine {
		public int id;
		public String title;
		public String img_url;
		public double sell_price;
		public int quantity;
	}

	public static class Order {
		public int id;
		public int user_id;
		public String order_no;
		public int status = 1;
		public int payment_status = 1;
		public int express_status = 1;
		public String add_time;
		public int payment_id;
		public String accept_name;
		public String mobile;
		public String area;
		public String address;
		public double order_amount;
		public double payable_amount;
		public double real_amount;
		public double express_fee;
		public double payment_fee;
		public int point;
		public List<OrderLine> product_list = new ArrayList<OrderLine>();
	}

	static class Upload {
		String filename;
		byte[] data;
	}

	public final List<Channel> channels = new ArrayList<Channel>();
	public final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/** mobile -> the last code issued for it */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** user id -> product ids in the order they were added */
	public final Map<Integer, List<Integer>> favorites = new HashMap<Integer, List<Integer>>();
	/** user id -> cart lines */
	public final Map<Integer, List<CartLine>> carts = new HashMap<Integer, List<CartLine>>();
	public final Map<Integer, Address> addresses = new LinkedHashMap<Integer, Address>();
	public final List<Order> orders = new ArrayList<Order>();
	public final List<Map<String, Object>> charges = new ArrayList<Map<String, Object>>();
	/** uploaded files (avatars) by their path on the shop host */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final int port;

	private int nextUserId = 1;
	private int nextAddressId = 1;
	private int nextOrderId = 1;
	private final Random random = new Random();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final HttpServer http;

	private static ShopServer running;

	/** Starts the server once per class loader; later calls return the running one. */
	public static synchronized ShopServer start(int port) {
		if (running == null) {
			try {
				running = new ShopServer(port);
			} catch (IOException e) {
				throw new IllegalStateException("ShopServer cannot listen on port " + port, e);
			}
		}
		return running;
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}

	private ShopServer(int port) throws IOException {
		seed();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
		this.port = http.getAddress().getPort();
		System.out.println("ShopServer for http://" + SHOP_HOST + " listening on 127.0.0.1:" + this.port);
	}

	// ---- catalogue -------------------------------------------------------------------------

	private void seed() {
		int[] channelIds = { 152, 154, 155 };
		String[] channelTitles = { "无印良品", "懿嫁", "待字闺中" };
		String[][] categoryTitles = { { "家居收纳", "文具", "服饰" }, { "婚纱", "礼服" }, { "首饰", "美妆", "香氛" } };
		String[] styles = { "经典", "简约", "典藏" };
		int categoryId = 1;
		for (int c = 0; c < channelIds.length; c++) {
			Channel ch = new Channel();
			ch.id = channelIds[c];
			ch.title = channelTitles[c];
			channels.add(ch);
			for (String categoryTitle : categoryTitles[c]) {
				Category cat = new Category();
				cat.id = categoryId++;
				cat.channel_id = ch.id;
				cat.title = categoryTitle;
				ch.categories.add(cat);
				int count = cat.id % 2 == 0 ? 2 : 3;
				for (int n = 1; n <= count; n++) {
					Product p = new Product();
					p.id = cat.id * 100 + n;
					p.channel_id = ch.id;
					p.category_id = cat.id;
					p.title = styles[n - 1] + categoryTitle;
					p.img_url = "/upload/p" + p.id + ".jpg";
					p.sell_price = round2((p.id % 9 + 1) * 20 - 0.1);
					p.user_price = round2(p.sell_price * 0.9);
					p.stock_quantity = 20 + (p.id * 7) % 80;
					p.is_top = n == 1 && c == 0 ? 1 : 0;
					p.is_home = n != 3 ? 1 : 0;
					p.is_recommend = n == 1 ? 1 : 0;
					p.is_hot = n == 2 ? 1 : 0;
					p.is_new = n != 1 ? 1 : 0;
					p.albums.add(IMG_HOST + "/upload/p" + p.id + "_1.jpg");
					p.albums.add(IMG_HOST + "/upload/p" + p.id + "_2.jpg");
					String html = "<p>" + p.title + "，" + ch.title + "精选好物。</p><p><img src=\"" + IMG_HOST
							+ "/upload/p" + p.id + "_detail.jpg\" /></p>";
					p.content = URLEncoder.encode(html, StandardCharsets.UTF_8);
					products.put(p.id, p);
				}
			}
		}
	}

	// ---- HTTP ------------------------------------------------------------------------------

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			String path = uri.getPath() == null ? "" : uri.getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (files.containsKey(path)) {
				send(ex, 200, URLConnection.guessContentTypeFromName(path), files.get(path));
			} else if (host != null && !host.equalsIgnoreCase(SHOP_HOST)) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/pingxx/Charges.aspx")) {
				charge(ex, body);
			} else if (path.equals("/tools/data_ajax.ashx") || path.equals("/tools/submit_ajax.ashx")) {
				Map<String, String> params = new HashMap<String, String>();
				Map<String, Upload> uploads = new HashMap<String, Upload>();
				parseForm(uri.getRawQuery(), params);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				String lower = type == null ? "" : type.toLowerCase();
				if (lower.startsWith("multipart/form-data")) {
					parseMultipart(body, type, params, uploads);
				} else if (body.length > 0 && !lower.contains("json")) {
					parseForm(new String(body, StandardCharsets.UTF_8), params);
				}
				sendJson(ex, 200, action(params, uploads));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
				// the reply was already under way
			}
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			ex.getResponseBody().write(data);
		}
	}

	private void sendJson(HttpExchange ex, int code, Object reply) throws IOException {
		send(ex, code, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static void parseForm(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, Upload> uploads) {
		String boundary = null;
		for (String piece : type.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith("boundary=")) {
				boundary = piece.substring(9);
			}
		}
		if (boundary == null) return;
		if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		// ISO-8859-1 maps every byte to one char, so file bytes survive the string handling.
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = raw.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (raw.startsWith("--", start)) break;
			int next = raw.indexOf(delimiter, start);
			if (next < 0) break;
			String part = raw.substring(start, next);
			int split = part.indexOf("\r\n\r\n");
			if (split >= 0) {
				String headers = part.substring(0, split);
				String content = part.substring(split + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
				String name = headerAttr(headers, "name");
				String filename = headerAttr(headers, "filename");
				if (name != null && filename != null) {
					Upload u = new Upload();
					u.filename = filename;
					u.data = data;
					uploads.put(name, u);
				} else if (name != null) {
					params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerAttr(String headers, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
		if (!m.find()) return null;
		return new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	// ---- actions ---------------------------------------------------------------------------

	private Map<String, Object> action(Map<String, String> p, Map<String, Upload> uploads) {
		String action = str(p, "action");
		switch (action) {
		case "user_register_smscode": return smsCode(p);
		case "user_register": return register(p);
		case "user_login": return login(p);
		case "set_userinfo": return setUserInfo(p, uploads);
		case "get_first_channel": return firstChannel(p);
		case "get_product_list": return productList(p);
		case "get_product_info": return productInfo(p);
		case "add_favorites": return favorite(p, true);
		case "remove_favorites": return favorite(p, false);
		case "get_favorites_list": return favoritesList(p);
		case "cart_goods_add": return cartAdd(p);
		case "cart_goods_update": return cartUpdate(p);
		case "cart_goods_list": return cartList(p);
		case "get_express_list": return addressList(p);
		case "get_default_express": return defaultAddressReply(p);
		case "add_edit_express": return addEditAddress(p);
		case "delete_express": return deleteAddress(p);
		case "set_default_express": return setDefaultAddress(p);
		case "order_save": return orderSave(p);
		case "view_order_list": return orderList(p);
		case "edit_order_status": return editOrderStatus(p);
		default: return result(0, "不支持的操作：" + action);
		}
	}

	private Map<String, Object> smsCode(Map<String, String> p) {
		String mobile = str(p, "mobile");
		if (mobile.isEmpty()) return result(0, "请输入手机号码");
		if (userByMobile(mobile) != null) return result(0, "该手机号已注册");
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		System.out.println("SMS code for " + mobile + ": " + code);
		return result(1, "验证码已发送");
	}

	private Map<String, Object> register(Map<String, String> p) {
		String mobile = str(p, "mobile");
		if (userByMobile(mobile) != null) return result(0, "该手机号已注册");
		String code = smsCodes.get(mobile);
		if (code == null || !code.equals(str(p, "code"))) return result(0, "验证码错误");
		smsCodes.remove(mobile);
		User u = new User();
		u.id = nextUserId++;
		u.mobile = mobile;
		u.nick_name = str(p, "nick_name").isEmpty() ? mobile : str(p, "nick_name");
		u.password = raw(p, "password");
		users.put(u.id, u);
		return userReply(u, "注册成功");
	}

	private Map<String, Object> login(Map<String, String> p) {
		User u = userByMobile(str(p, "mobile"));
		if (u == null || !u.password.equals(raw(p, "password"))) return result(0, "手机号或密码错误");
		return userReply(u, "登录成功");
	}

	private Map<String, Object> userReply(User u, String msg) {
		Map<String, Object> r = result(1, msg);
		r.put("id", u.id);
		r.put("user_name", u.mobile);
		r.put("nick_name", u.nick_name);
		r.put("mobile", u.mobile);
		r.put("avatar", u.avatar);
		r.put("autograph", u.autograph);
		return r;
	}

	private Map<String, Object> setUserInfo(Map<String, String> p, Map<String, Upload> uploads) {
		User u = users.get(num(p, "user_id", 0));
		if (u == null) return result(0, "用户不存在");
		if (!str(p, "nick_name").isEmpty()) u.nick_name = str(p, "nick_name");
		if (!str(p, "autograph").isEmpty()) u.autograph = str(p, "autograph");
		Upload photo = uploads.get("photo");
		if (photo != null && photo.data.length > 0) {
			String ext = "jpg";
			int dot = photo.filename.lastIndexOf('.');
			if (dot >= 0 && photo.filename.substring(dot + 1).matches("[A-Za-z0-9]+")) {
				ext = photo.filename.substring(dot + 1).toLowerCase();
			}
			files.remove(u.avatar);
			u.avatar = "/users_photo/" + u.id + "." + ext;
			files.put(u.avatar, photo.data);
		}
		Map<String, Object> r = result(1, "资料已修改");
		r.put("avatar", u.avatar);
		return r;
	}

	private Map<String, Object> firstChannel(Map<String, String> p) {
		List<Object> rows = new ArrayList<Object>();
		int channelId = num(p, "channel_id", 0);
		for (Channel ch : channels) {
			if (ch.id != channelId) continue;
			for (Category cat : ch.categories) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", cat.id);
				row.put("title", cat.title);
				rows.add(row);
			}
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("totalcount", rows.size());
		r.put("datalist", rows);
		return r;
	}

	private Map<String, Object> productList(Map<String, String> p) {
		int userId = num(p, "user_id", 0);
		int channelId = num(p, "channel_id", 0);
		int categoryId = num(p, "category_id", 0);
		String keywords = str(p, "keywords");
		String[] flags = { "is_top", "is_home", "is_recommend", "is_hot", "is_new" };
		List<Product> found = new ArrayList<Product>();
		for (Product pr : products.values()) {
			if (channelId != 0 && pr.channel_id != channelId) continue;
			if (categoryId != 0 && pr.category_id != categoryId) continue;
			if (!keywords.isEmpty() && !pr.title.contains(keywords)) continue;
			boolean ok = true;
			for (String flag : flags) {
				if (num(p, flag, 0) == 1 && flag(pr, flag) != 1) ok = false;
			}
			if (ok) found.add(pr);
		}
		List<Object> rows = new ArrayList<Object>();
		for (Product pr : found) {
			rows.add(productMap(pr, userId, false));
		}
		return page(rows, p);
	}

	private static int flag(Product pr, String name) {
		switch (name) {
		case "is_top": return pr.is_top;
		case "is_home": return pr.is_home;
		case "is_recommend": return pr.is_recommend;
		case "is_hot": return pr.is_hot;
		default: return pr.is_new;
		}
	}

	private Map<String, Object> productMap(Product pr, int userId, boolean full) {
		int love = 0;
		for (List<Integer> favs : favorites.values()) {
			if (favs.contains(pr.id)) love++;
		}
		List<Integer> mine = favorites.get(userId);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", pr.id);
		m.put("title", pr.title);
		m.put("img_url", pr.img_url);
		m.put("sell_price", pr.sell_price);
		m.put("user_price", pr.user_price);
		m.put("stock_quantity", pr.stock_quantity);
		m.put("love_count", love);
		m.put("is_favorites", mine != null && mine.contains(pr.id) ? 1 : 0);
		m.put("channel_id", pr.channel_id);
		m.put("category_id", pr.category_id);
		m.put("is_top", pr.is_top);
		m.put("is_home", pr.is_home);
		m.put("is_recommend", pr.is_recommend);
		m.put("is_hot", pr.is_hot);
		m.put("is_new", pr.is_new);
		if (full) {
			m.put("content", pr.content);
			m.put("albums", pr.albums);
		}
		return m;
	}

	private Map<String, Object> productInfo(Map<String, String> p) {
		Product pr = products.get(num(p, "product_id", 0));
		if (pr == null) return result(0, "商品不存在");
		return productMap(pr, num(p, "user_id", 0), true);
	}

	private Map<String, Object> favorite(Map<String, String> p, boolean add) {
		User u = users.get(num(p, "user_id", 0));
		Product pr = products.get(num(p, "product_id", 0));
		if (u == null) return result(0, "用户不存在");
		if (pr == null) return result(0, "商品不存在");
		List<Integer> favs = favorites.computeIfAbsent(u.id, k -> new ArrayList<Integer>());
		if (add) {
			if (!favs.contains(pr.id)) favs.add(pr.id);
			return result(1, "收藏成功");
		}
		favs.remove(Integer.valueOf(pr.id));
		return result(1, "已取消收藏");
	}

	private Map<String, Object> favoritesList(Map<String, String> p) {
		int userId = num(p, "user_id", 0);
		List<Object> rows = new ArrayList<Object>();
		List<Integer> favs = favorites.get(userId);
		if (favs != null && users.containsKey(userId)) {
			for (int i = favs.size() - 1; i >= 0; i--) {
				rows.add(productMap(products.get(favs.get(i)), userId, false));
			}
		}
		return page(rows, p);
	}

	private Map<String, Object> cartAdd(Map<String, String> p) {
		User u = users.get(num(p, "user_id", 0));
		Product pr = products.get(num(p, "product_id", 0));
		if (u == null) return result(0, "用户不存在");
		if (pr == null) return result(0, "商品不存在");
		int quantity = num(p, "quantity", 0);
		if (quantity < 1) return result(0, "购买数量不正确");
		CartLine line = cartLine(u.id, pr.id);
		if (line == null) {
			line = new CartLine();
			line.product_id = pr.id;
			line.quantity = quantity;
			carts.computeIfAbsent(u.id, k -> new ArrayList<CartLine>()).add(line);
		} else {
			line.quantity += quantity;
		}
		return cartTotals(result(1, "已加入购物车"), u.id);
	}

	private Map<String, Object> cartUpdate(Map<String, String> p) {
		User u = users.get(num(p, "user_id", 0));
		if (u == null) return result(0, "用户不存在");
		CartLine line = cartLine(u.id, num(p, "product_id", 0));
		if (line == null) return result(0, "购物车中没有该商品");
		if (p.containsKey("quantity")) {
			int quantity = num(p, "quantity", 0);
			if (quantity < 1) {
				carts.get(u.id).remove(line);
			} else {
				line.quantity = quantity;
			}
		}
		int select = num(p, "is_select", -1);
		if (select >= 0) line.is_select = select == 0 ? 0 : 1;
		return cartTotals(result(1, "购物车已更新"), u.id);
	}

	private Map<String, Object> cartList(Map<String, String> p) {
		int userId = num(p, "user_id", 0);
		List<Object> rows = new ArrayList<Object>();
		List<CartLine> lines = carts.get(userId);
		if (lines != null) {
			for (CartLine line : lines) {
				Product pr = products.get(line.product_id);
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", pr.id);
				row.put("title", pr.title);
				row.put("img_url", pr.img_url);
				row.put("sell_price", pr.sell_price);
				row.put("quantity", line.quantity);
				row.put("is_select", line.is_select);
				row.put("stock_quantity", pr.stock_quantity);
				rows.add(row);
			}
		}
		Map<String, Object> r = cartTotals(new LinkedHashMap<String, Object>(), userId);
		r.put("datalist", rows);
		return r;
	}

	private CartLine cartLine(int userId, int productId) {
		List<CartLine> lines = carts.get(userId);
		if (lines != null) {
			for (CartLine line : lines) {
				if (line.product_id == productId) return line;
			}
		}
		return null;
	}

	private Map<String, Object> cartTotals(Map<String, Object> r, int userId) {
		int quantity = 0;
		double amount = 0;
		List<CartLine> lines = carts.get(userId);
		if (lines != null) {
			for (CartLine line : lines) {
				if (line.is_select != 1) continue;
				quantity += line.quantity;
				amount += products.get(line.product_id).sell_price * line.quantity;
			}
		}
		r.put("totalquantity", quantity);
		r.put("totalamount", round2(amount));
		return r;
	}

	private Map<String, Object> addressList(Map<String, String> p) {
		int userId = num(p, "user_id", 0);
		List<Object> rows = new ArrayList<Object>();
		for (Address a : addresses.values()) {
			if (a.user_id == userId) rows.add(a);
		}
		return page(rows, p);
	}

	private Address defaultAddress(int userId) {
		for (Address a : addresses.values()) {
			if (a.user_id == userId && a.is_default == 1) return a;
		}
		return null;
	}

	private Map<String, Object> defaultAddressReply(Map<String, String> p) {
		List<Object> rows = new ArrayList<Object>();
		Address a = defaultAddress(num(p, "user_id", 0));
		if (a != null) rows.add(a);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("totalcount", rows.size());
		r.put("datalist", rows);
		return r;
	}

	private void makeDefault(Address chosen) {
		for (Address a : addresses.values()) {
			if (a.user_id == chosen.user_id) a.is_default = 0;
		}
		chosen.is_default = 1;
	}

	private Map<String, Object> addEditAddress(Map<String, String> p) {
		User u = users.get(num(p, "user_id", 0));
		if (u == null) return result(0, "用户不存在");
		int id = num(p, "id", 0);
		Address a;
		if (id == 0) {
			a = new Address();
			a.id = nextAddressId++;
			a.user_id = u.id;
		} else {
			a = addresses.get(id);
			if (a == null || a.user_id != u.id) return result(0, "地址不存在");
		}
		a.true_name = str(p, "true_name");
		a.mobile = str(p, "mobile");
		a.province = str(p, "province");
		a.address = str(p, "address");
		a.zip_code = str(p, "zip_code");
		addresses.put(a.id, a);
		if (num(p, "is_default", 0) == 1 || defaultAddress(u.id) == null) makeDefault(a);
		return result(1, id == 0 ? "地址已添加" : "地址已修改");
	}

	private Map<String, Object> deleteAddress(Map<String, String> p) {
		Address a = addresses.get(num(p, "id", 0));
		int userId = num(p, "user_id", 0);
		if (a == null || (userId != 0 && a.user_id != userId)) return result(0, "地址不存在");
		addresses.remove(a.id);
		if (a.is_default == 1) {
			for (Address other : addresses.values()) {
				if (other.user_id == a.user_id) {
					other.is_default = 1;
					break;
				}
			}
		}
		return result(1, "地址已删除");
	}

	private Map<String, Object> setDefaultAddress(Map<String, String> p) {
		Address a = addresses.get(num(p, "id", 0));
		if (a == null || a.user_id != num(p, "user_id", 0)) return result(0, "地址不存在");
		makeDefault(a);
		return result(1, "已设为默认地址");
	}

	private Map<String, Object> orderSave(Map<String, String> p) {
		User u = users.get(num(p, "user_id", 0));
		if (u == null) return result(0, "用户不存在");
		Address a = addresses.get(num(p, "address_id", 0));
		if (a == null || a.user_id != u.id) return result(0, "收货地址不存在");
		List<CartLine> lines = carts.get(u.id);
		Order o = new Order();
		double amount = 0;
		if (lines != null) {
			for (Iterator<CartLine> it = lines.iterator(); it.hasNext();) {
				CartLine line = it.next();
				if (line.is_select != 1) continue;
				Product pr = products.get(line.product_id);
				OrderLine ol = new OrderLine();
				ol.id = pr.id;
				ol.title = pr.title;
				ol.img_url = pr.img_url;
				ol.sell_price = pr.sell_price;
				ol.quantity = line.quantity;
				o.product_list.add(ol);
				amount += pr.sell_price * line.quantity;
				it.remove();
			}
		}
		if (o.product_list.isEmpty()) return result(0, "请选择要购买的商品");
		Date now = new Date();
		o.id = nextOrderId++;
		o.user_id = u.id;
		o.order_no = "B" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", o.id);
		o.add_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
		o.payment_id = num(p, "payment_id", 0);
		o.accept_name = a.true_name;
		o.mobile = a.mobile;
		o.area = a.province;
		o.address = a.address;
		o.order_amount = round2(amount);
		o.payable_amount = o.order_amount;
		o.real_amount = o.order_amount;
		orders.add(o);
		Map<String, Object> r = result(1, "订单已提交");
		r.put("order_no", o.order_no);
		r.put("real_amount", o.real_amount);
		r.put("payment_id", o.payment_id);
		return r;
	}

	private Map<String, Object> orderList(Map<String, String> p) {
		int userId = num(p, "user_id", 0);
		int orderId = num(p, "order_id", 0);
		int status = num(p, "status", -1);
		int paymentStatus = num(p, "payment_status", -1);
		int expressStatus = num(p, "express_status", -1);
		List<Object> rows = new ArrayList<Object>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			Order o = orders.get(i);
			if (o.user_id != userId) continue;
			if (orderId > 0 && o.id != orderId) continue;
			if (status > 0 && o.status != status) continue;
			if (paymentStatus > 0 && o.payment_status != paymentStatus) continue;
			if (expressStatus > 0 && o.express_status != expressStatus) continue;
			rows.add(o);
		}
		return page(rows, p);
	}

	private Order orderByNo(String orderNo) {
		for (Order o : orders) {
			if (o.order_no.equals(orderNo)) return o;
		}
		return null;
	}

	private Map<String, Object> editOrderStatus(Map<String, String> p) {
		Order o = orderByNo(str(p, "order_no"));
		if (o == null || o.user_id != num(p, "user_id", 0)) return result(0, "订单不存在");
		if (!str(p, "order_action").equals("order_cancel")) return result(0, "不支持的订单操作");
		if (o.status != 1) return result(0, "该订单不能取消");
		o.status = 4;
		return result(1, "订单已取消");
	}

	// ---- charges ---------------------------------------------------------------------------

	private void charge(HttpExchange ex, byte[] body) throws IOException {
		JsonObject req = null;
		try {
			JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			if (e.isJsonObject()) req = e.getAsJsonObject();
		} catch (RuntimeException e) {
			req = null;
		}
		if (req == null) {
			chargeError(ex, "请求内容不是有效的JSON");
			return;
		}
		String orderNo = jsonText(req, "order_no");
		String channel = jsonText(req, "channel");
		Order o = orderByNo(orderNo);
		if (o == null) {
			chargeError(ex, "订单不存在");
			return;
		}
		long amount;
		try {
			double d = req.get("amount").getAsDouble();
			amount = d == Math.rint(d) ? (long) d : -1;
		} catch (RuntimeException e) {
			amount = -1;
		}
		if (amount != Math.round(o.real_amount * 100)) {
			chargeError(ex, "支付金额与订单金额不符");
			return;
		}
		if (!channel.equals("alipay") && !channel.equals("wx")) {
			chargeError(ex, "不支持的支付渠道");
			return;
		}
		if (o.status != 1 || o.payment_status != 1) {
			chargeError(ex, "该订单不能支付");
			return;
		}
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("id", "ch_" + (charges.size() + 1));
		c.put("object", "charge");
		c.put("order_no", o.order_no);
		c.put("amount", amount);
		c.put("channel", channel);
		c.put("currency", "cny");
		c.put("paid", false);
		charges.add(c);
		sendJson(ex, 200, c);
	}

	private static String jsonText(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	private void chargeError(HttpExchange ex, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("message", message);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("error", error);
		sendJson(ex, 400, r);
	}

	// ---- helpers ---------------------------------------------------------------------------

	private User userByMobile(String mobile) {
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) return u;
		}
		return null;
	}

	private Map<String, Object> page(List<Object> rows, Map<String, String> p) {
		int index = Math.max(1, num(p, "page_index", 1));
		int size = num(p, "page_size", 0);
		if (size <= 0) size = DEFAULT_PAGE_SIZE;
		int from = (int) Math.min(rows.size(), (long) (index - 1) * size);
		int to = Math.min(rows.size(), from + size);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("totalcount", rows.size());
		r.put("pagesize", size);
		r.put("datalist", new ArrayList<Object>(rows.subList(from, to)));
		return r;
	}

	private static Map<String, Object> result(int status, String msg) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("status", status);
		r.put("msg", msg);
		return r;
	}

	private static String raw(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static String str(Map<String, String> p, String key) {
		return raw(p, key).trim();
	}

	private static int num(Map<String, String> p, String key, int missing) {
		String v = str(p, key);
		if (v.isEmpty()) return missing;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return missing;
		}
	}

	private static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}
}
