/*
 * Runs the app's browsing screens in Robolectric against the ShopServer started before each test,
 * and checks the lists, hearts, detail screen, album and side menu against the server's own
 * catalogue and favourites maps. The tests tap views or call list listeners directly, then use
 * waitFor or settle until the replies from worker threads have run on the main looper. Expected
 * ids come from expected(), which filters server.products and sorts the ids. Shown ids come from
 * ids(), which reads each row's product id out of the image URL the row loads, so the two lists
 * compare directly. Every read or write of the server's maps here is made inside synchronized
 * (server).
 */
package com.elmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elmelor.app.imagepager.ImagePagerActivity;
import com.elmelor.app.ui.AboutActivity;
import com.elmelor.app.ui.FeedbackActivity;
import com.elmelor.app.ui.LoginActivity;
import com.elmelor.app.ui.MainActivity;
import com.elmelor.app.ui.MyCodeActivity;
import com.elmelor.app.ui.MyOrderActivity;
import com.elmelor.app.ui.MySignActivity;
import com.elmelor.app.ui.ProductInfoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import shopserver.ShopServer.Product;

/** Jobs 1 (back exits), 2-6 (lists, likes, favourites), 10-11 (detail, album), 25-27 (menu). */
public class BrowseTest extends AppTestCase {

	/**
	 * Finds the product id in an image URL: for "/upload/p9001.jpg", group 1 is "9001". A URL like
	 * "p101_detail.jpg" does not match, because the digits must be followed directly by ".jpg".
	 */
	private static final Pattern IMAGE_ID = Pattern.compile("/p(\\d+)\\.jpg");

	@Test
	public void backOnceToastsAndBackTwiceWithinTwoSecondsExits() {
		// The first back press only shows a toast and leaves the activity running. The second,
		// made straight after, must finish the activity and call System.exit(0), which assertExits
		// turns into an exception.
		MainActivity main = start(MainActivity.class);
		back(main);
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		assertExits(() -> back(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeListsChannelCategoryProductsPagesAndOpensDetail() {
		MainActivity main = start(MainActivity.class);
		View home = view(main, "HOME");
		int list = R.id.pull_refresh_list;
		RadioGroup categories = (RadioGroup) home.findViewById(R.id.radiogroup_home_second_channel);
		// Waits for both the category buttons to be built (an "all" button plus three categories,
		// four in all) and the first rows to arrive.
		waitFor(() -> categories.getChildCount() == 4 && adapter(main, list).getCount() > 0);
		assertEquals(Arrays.asList("全部", "家居收纳", "文具", "服饰"), texts(categories));
		// The home list shows channel 152 products that are flagged for home, in ascending id
		// order.
		List<Integer> muji = expected(p -> p.channel_id == 152 && p.is_home == 1);
		assertEquals(muji, ids(main, list));
		// a page of 16 holds them all: reaching the bottom asks for no page 2
		assertEnd(main, list);
		assertEquals(muji, ids(main, list));

		home.findViewById(R.id.rdo_home_menu_yj).performClick();
		// A child count of 3 can be reached before the new rows are in, so the wait also needs the
		// list's refresh to have ended.
		waitFor(() -> categories.getChildCount() == 3 && !refreshing(main, list));
		assertEquals(Arrays.asList("全部", "婚纱", "礼服"), texts(categories));
		assertEquals(expected(p -> p.channel_id == 154 && p.is_home == 1), ids(main, list));
		// The button's tag holds its category id. It is read before the tap so that the expected
		// filter uses the same id the tap sends.
		int category = (Integer) categories.getChildAt(2).getTag();
		categories.getChildAt(2).performClick();
		waitFor(() -> !refreshing(main, list));
		assertEquals(expected(p -> p.category_id == category && p.is_home == 1), ids(main, list));

		// another channel starts again from all its categories
		home.findViewById(R.id.rdo_home_menu_dzh).performClick();
		waitFor(() -> categories.getChildCount() == 4 && !refreshing(main, list));
		List<Integer> dzh = expected(p -> p.channel_id == 155 && p.is_home == 1);
		assertEquals(dzh, ids(main, list));

		// row() builds a fresh bound row, so its click listener goes back into the screen.
		// started() only records the intent, which assertDetail checks for the product id extra.
		row(main, list, 1).performClick();
		assertDetail(started(main), dzh.get(1));
	}

	@Test
	public void mainPushListsRecommendedProductsPerChannel() {
		MainActivity main = start(MainActivity.class);
		// tab() taps the tab button and waits until the tagged fragment is visible.
		tab(main, R.id.rdo_tab_menu_mainpush, "MAINPUSH");
		int list = R.id.pull_refresh_list_mainpush;
		waitFor(() -> adapter(main, list).getCount() > 0);
		List<Integer> muji = expected(p -> p.channel_id == 152 && p.is_recommend == 1);
		assertEquals(muji, ids(main, list));
		View first = row(main, list, 0);
		Product product = product(muji.get(0));
		assertEquals(product.title, text(first.findViewById(R.id.txt_mainpush_list_name)));
		assertEquals("RMB " + product.sell_price + "元", text(first.findViewById(R.id.txt_mainpush_list_price)));
		// Reaching the end must not add rows: the ids before and after assertEnd are the same.
		assertEnd(main, list);
		assertEquals(muji, ids(main, list));

		view(main, "MAINPUSH").findViewById(R.id.rdo_mainpush_menu_yj).performClick();
		waitFor(() -> !refreshing(main, list));
		List<Integer> yj = expected(p -> p.channel_id == 154 && p.is_recommend == 1);
		assertEquals(yj, ids(main, list));
		// Taps the last row to check that a row's position maps to the right product id beyond the
		// first.
		row(main, list, yj.size() - 1).performClick();
		assertDetail(started(main), yj.get(yj.size() - 1));
	}

	@Test
	public void allProductsGridShowsEachChannelAndCategory() {
		MainActivity main = start(MainActivity.class);
		tab(main, R.id.rdo_tab_menu_allproduct, "ALLPRODUCT");
		View all = view(main, "ALLPRODUCT");
		int grid = R.id.pull_refresh_grid;
		RadioGroup categories = (RadioGroup) all.findViewById(R.id.radiogroup_home_second_channel);
		waitFor(() -> categories.getChildCount() == 4 && adapter(main, grid).getCount() > 0);
		assertEquals(Arrays.asList("全部", "家居收纳", "文具", "服饰"), texts(categories));
		// Unlike home and main push, the grid lists every product in the channel, with no home or
		// recommend flag filter.
		assertEquals(expected(p -> p.channel_id == 152), ids(main, grid));
		// Compares the name shown on row 0 with the title of product 101.
		assertEquals(product(101).title, text(row(main, grid, 0).findViewById(R.id.txt_product_list_name)));

		int category = (Integer) categories.getChildAt(2).getTag();
		categories.getChildAt(2).performClick();
		waitFor(() -> !refreshing(main, grid));
		assertEquals(expected(p -> p.category_id == category), ids(main, grid));

		// another channel starts again from all its categories
		all.findViewById(R.id.rdo_home_menu_dzh).performClick();
		waitFor(() -> categories.getChildCount() == 4 && !refreshing(main, grid));
		assertEquals(Arrays.asList("全部", "首饰", "美妆", "香氛"), texts(categories));
		List<Integer> dzh = expected(p -> p.channel_id == 155);
		assertEquals(dzh, ids(main, grid));
		row(main, grid, dzh.size() - 1).performClick();
		assertDetail(started(main), dzh.get(dzh.size() - 1));
	}

	@Test
	public void likeNeedsLoginThenSavesOnServerAndOtherScreensFollow() throws Exception {
		MainActivity main = start(MainActivity.class);
		int home = R.id.pull_refresh_list, push = R.id.pull_refresh_list_mainpush, grid = R.id.pull_refresh_grid;
		waitFor(() -> adapter(main, home).getCount() > 0 && adapter(main, push).getCount() > 0 && adapter(main, grid).getCount() > 0);
		// While logged out, the heart does not save anything. It starts the login screen instead.
		heart(main, home, 0).performClick();
		Intent login = started(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// loginNewUser registers and logs in a new account, and cleanLoginInfo logs it out again,
		// so the login screen performs a real login with the known phone and password.
		String phone = loginNewUser();
		app.cleanLoginInfo();
		LoginActivity loginScreen = start(LoginActivity.class, login);
		((EditText) loginScreen.findViewById(R.id.txt_login_phone)).setText(phone);
		((EditText) loginScreen.findViewById(R.id.txt_login_password)).setText("secret1");
		loginScreen.findViewById(R.id.btn_login_action).performClick();
		// Waits until the login is in and all three lists have finished any refresh before reading
		// any hearts.
		waitFor(() -> app.isLogin() && !refreshing(main, home) && !refreshing(main, push) && !refreshing(main, grid));
		int user = app.getloginUserId();

		tab(main, R.id.rdo_tab_menu_mainpush, "MAINPUSH");
		// The test assumes the first recommended product also appears in the home list and the
		// grid. If it does not, indexOf gives -1 and row() is asked for position -1.
		int product = ids(main, push).get(0);
		int inHome = ids(main, home).indexOf(product);
		int inGrid = ids(main, grid).indexOf(product);
		assertFalse(heart(main, home, inHome).isChecked());
		heart(main, push, 0).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		// The server's favourites for this user must now be exactly this one product.
		assertEquals(Collections.singletonList(product), favorites(user));
		// row() builds a new row from the adapter each time, so these checks see each list's data
		// for the product, not an old view's state.
		assertTrue("home follows", heart(main, home, inHome).isChecked());
		assertTrue("grid follows", heart(main, grid, inGrid).isChecked());

		row(main, push, 0).performClick();
		ProductInfoActivity detail = start(ProductInfoActivity.class, started(main));
		TextView loves = (TextView) detail.findViewById(R.id.txt_product_info_favorites_num);
		waitFor(() -> loves.getText().length() > 0);
		// The expected count is the number of users whose favourites contain the product, as
		// worked out by loveCount.
		assertEquals("收藏" + loveCount(product) + "人", loves.getText().toString());
		CheckBox heart = (CheckBox) detail.findViewById(R.id.chk_product_info_favorites);
		assertTrue(heart.isChecked());
		heart.performClick();
		waitFor(() -> "取消收藏成功".equals(toast()));
		assertEquals(Collections.emptyList(), favorites(user));
		assertFalse("home follows", heart(main, home, inHome).isChecked());
		assertFalse("grid follows", heart(main, grid, inGrid).isChecked());

		// Clears the toasts so the wait below can only be met by a toast from this tap.
		ShadowToast.reset();
		heart(main, home, inHome).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		assertTrue("the home row keeps its own like", heart(main, home, inHome).isChecked());
	}

	@Test
	public void favouritesArePagedNewestFirstAndUnlikingRemovesTheRow() throws Exception {
		loginNewUser();
		int user = app.getloginUserId();
		List<Integer> liked;
		// Puts every catalogue id, in the map's key order, into the new user's favourites directly
		// on the server.
		synchronized (server) {
			liked = new ArrayList<>(server.products.keySet());
			server.favorites.put(user, new ArrayList<>(liked));
		}
		// The screen is expected to list the last added favourite first, so the expected order is
		// reversed.
		Collections.reverse(liked);
		MainActivity main = start(MainActivity.class);
		tab(main, R.id.rdo_tab_menu_favorites, "FAVORITES");
		int grid = R.id.favorites_pull_refresh_grid;
		// The first settle lets any load from opening the tab finish. The pull to refresh then
		// reloads page 1 from the server.
		settle();
		list(main, grid).setRefreshing(); // pull to refresh
		settle();
		// Page 1 holds 16 rows. The single next page fetched by bottom() must hold all the rest,
		// so the catalogue is taken to fit in two pages.
		assertEquals(liked.subList(0, 16), ids(main, grid));
		bottom(main, grid);
		assertEquals(liked, ids(main, grid));
		assertEnd(main, grid);
		assertEquals(liked, ids(main, grid));
		// a pull to refresh after the end pages again
		list(main, grid).setRefreshing();
		settle();
		bottom(main, grid);
		assertEquals(liked, ids(main, grid));

		// Un-hearts the second row.
		heart(main, grid, 1).performClick();
		waitFor(() -> "取消收藏成功".equals(toast()));
		// liked is a List<Integer> and 1 is an int, so this calls remove(int index) and returns
		// the removed id, not remove(Object).
		int removed = liked.remove(1);
		assertEquals(liked, ids(main, grid));
		assertFalse(favorites(user).contains(removed));
		assertEquals(liked.size(), favorites(user).size());

		// a favourite the catalogue has lost makes the server fail: the error is shown
		synchronized (server) {
			// Id 99999 is not in server.products.
			server.favorites.get(user).add(99999);
		}
		list(main, grid).setRefreshing();
		settle();
		// The failed load must show the error toast with code 500.
		assertEquals("网络异常，错误码：500", toast());
	}

	@Test
	public void listsLoadTheirLastPageThenStopAndDropAPageOfAnEarlierLoad() {
		// channel 154 gets a second page on each list
		List<Integer> extra = new ArrayList<>();
		synchronized (server) {
			// Adds twenty products, 9001 to 9020, to channel 154, flagged for both home and
			// recommend, so that channel needs a second page of 16 on each of the three lists.
			// Their image URLs match IMAGE_ID.
			for (int id = 9001; id <= 9020; id++) {
				Product p = new Product();
				p.id = id;
				p.channel_id = 154;
				p.category_id = 4;
				p.title = "加页" + id;
				p.img_url = "/upload/p" + id + ".jpg";
				p.is_home = p.is_recommend = 1;
				server.products.put(id, p);
				extra.add(id);
			}
		}
		// The finally block removes the added ids whatever the outcome, so server.products is back
		// to its earlier contents.
		try {
			MainActivity main = start(MainActivity.class);
			// Runs the same paging checks on the home list, then the main push list, then the
			// all-products grid.
			paging(main, "HOME", R.id.pull_refresh_list, R.id.rdo_home_menu_muji, R.id.rdo_home_menu_yj, p -> p.is_home == 1);
			tab(main, R.id.rdo_tab_menu_mainpush, "MAINPUSH");
			paging(main, "MAINPUSH", R.id.pull_refresh_list_mainpush, R.id.rdo_mainpush_menu_muji, R.id.rdo_mainpush_menu_yj, p -> p.is_recommend == 1);
			tab(main, R.id.rdo_tab_menu_allproduct, "ALLPRODUCT");
			// The grid shows every product of a channel, so its filter passes everything.
			paging(main, "ALLPRODUCT", R.id.pull_refresh_grid, R.id.rdo_home_menu_muji, R.id.rdo_home_menu_yj, p -> true);
		} finally {
			synchronized (server) {
				server.products.keySet().removeAll(extra);
			}
		}
	}

	@Test
	public void productDetailShowsProductDescriptionAndAlbum() throws Exception {
		loginNewUser();
		int id = expected(p -> p.channel_id == 152 && p.is_home == 1).get(0);
		synchronized (server) {
			// Makes the product one of this user's favourites, so the detail's heart is checked
			// and its count is at least 1.
			server.favorites.put(app.getloginUserId(), new ArrayList<>(Collections.singletonList(id)));
		}
		ProductInfoActivity detail = openFirstHomeProduct();
		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery_productinfo);
		Product product = product(id);
		assertEquals(product.title, text(detail.findViewById(R.id.txt_product_info_name)));
		assertEquals("￥ " + product.sell_price, text(detail.findViewById(R.id.txt_product_info_price)));
		assertEquals("收藏" + loveCount(id) + "人", text(detail.findViewById(R.id.txt_product_info_favorites_num)));
		assertTrue(((CheckBox) detail.findViewById(R.id.chk_product_info_favorites)).isChecked());
		// The description is expected to be a Spanned, with its one image given as an ImageSpan
		// whose source is the absolute detail image URL.
		Spanned content = (Spanned) ((TextView) detail.findViewById(R.id.txt_product_content)).getText();
		assertTrue(content.toString(), content.toString().contains(product.title + "，无印良品精选好物。"));
		ImageSpan[] images = content.getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals("http://img.shop.example/upload/p" + id + "_detail.jpg", images[0].getSource());
		// The gallery holds one item per album image of the product.
		assertEquals(product.albums.size(), gallery.getAdapter().getCount());

		// A product id missing from the catalogue must end in the not-found toast.
		Intent unknown = new Intent(app, ProductInfoActivity.class).putExtra("product_id", 99999);
		start(ProductInfoActivity.class, unknown);
		waitFor(() -> "未找到此商品信息".equals(toast()));
	}

	@Test
	public void galleryTapOpensTheAlbumAtTheTappedImage() {
		ProductInfoActivity detail = openFirstHomeProduct();
		int id = detail.getIntent().getIntExtra("product_id", 0);
		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery_productinfo);
		// The first home product is expected to have two album images.
		assertEquals(2, gallery.getAdapter().getCount());
		// Calls the gallery's item click for position 1, passing a view built by the gallery's
		// adapter and 1 as the row id.
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		Intent album = started(detail);
		assertEquals(ImagePagerActivity.class.getName(), album.getComponent().getClassName());
		// The album intent carries all the product's album URLs, in order.
		assertEquals(product(id).albums, Arrays.asList(album.getStringArrayExtra("image_urls")));

		ImagePagerActivity pager = start(ImagePagerActivity.class, album);
		ViewPager images = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(2, images.getAdapter().getCount());
		// The pager opens at the tapped image, position 1, and not at the first image.
		assertEquals(1, images.getCurrentItem());
	}

	@Test
	public void aboutOpensFromTheMenuAndMyCodeFromTheMyTab() throws Exception {
		loginNewUser();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.txt_leftmenu_about).performClick();
		// Robolectric only records the started intent, so the test builds the target screen itself
		// from that intent.
		AboutActivity about = start(AboutActivity.class, started(main));
		assertEquals("关于代字行", text(about.findViewById(R.id.titlebar_title_text)));

		tab(main, R.id.rdo_tab_menu_my, "MY");
		view(main, "MY").findViewById(R.id.txt_mycode).performClick();
		MyCodeActivity code = start(MyCodeActivity.class, started(main));
		assertEquals("我的代码", text(code.findViewById(R.id.titlebar_title_text)));
	}

	@Test
	public void scanHandsOverToABarcodeScanner() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.txt_leftmenu_scan).performClick();
		// The scan item starts the barcode scanner's SCAN action rather than one of the app's own
		// screens.
		assertEquals("com.google.zxing.client.android.SCAN", started(main).getAction());
	}

	@Test
	public void menuShortcutsOpenScreensOrSwitchTabs() throws Exception {
		MainActivity main = start(MainActivity.class);
		View menu = main.findViewById(R.id.txt_leftmenu_set);
		view(main, "HOME").findViewById(R.id.titlebar_left_button).performClick();
		// The side menu is opened from the home title bar's left button. Its items are checked
		// only once it is shown.
		waitFor(menu::isShown);
		assertOpens(main, R.id.txt_leftmenu_mycode, MyCodeActivity.class);
		assertOpens(main, R.id.txt_leftmenu_sign, MySignActivity.class);
		assertOpens(main, R.id.txt_leftmenu_myorder, MyOrderActivity.class);
		assertOpens(main, R.id.txt_leftmenu_feedback, FeedbackActivity.class);
		// While logged out, both the login button and the favourites item start the login screen.
		assertOpens(main, R.id.btn_login_action, LoginActivity.class);
		assertOpens(main, R.id.txt_leftmenu_favorites, LoginActivity.class);
		// The favourites item must not switch tabs while logged out, so home stays visible.
		assertTrue("logged out, favourites stays on home", fragment(main, "HOME").isVisible());
		assertFalse(fragment(main, "FAVORITES").isVisible());

		loginNewUser();
		// Once logged in, the set item switches to the MY tab and closes the menu.
		main.findViewById(R.id.txt_leftmenu_set).performClick();
		waitFor(() -> fragment(main, "MY").isVisible() && !menu.isShown());
		assertFalse(fragment(main, "HOME").isVisible());
		// When logged in, the favourites item switches to the favourites tab instead of asking for
		// a login.
		main.findViewById(R.id.txt_leftmenu_favorites).performClick();
		waitFor(() -> fragment(main, "FAVORITES").isVisible());
		assertFalse(fragment(main, "MY").isVisible());
	}

	/**
	 * The first channel's single page ends the list; the second channel, switched to after that, loads
	 * both its pages and ends there; a switch back while a next page is on its way drops that page.
	 */
	private void paging(MainActivity main, String tag, int list, int first, int second, Predicate<Product> filter) {
		// The list opens on its first channel, 152, which fits on one page, so the first bottom
		// scroll ends the list straight away.
		View screen = view(main, tag);
		waitFor(() -> adapter(main, list).getCount() > 0 && !refreshing(main, list));
		assertEnd(main, list);
		List<Integer> two = expected(p -> p.channel_id == 154 && filter.test(p));
		screen.findViewById(second).performClick();
		waitFor(() -> !refreshing(main, list));
		// After switching to channel 154, the list shows its first 16 products. bottom() then
		// appends the rest, and a further bottom scroll reports the end.
		assertEquals(two.subList(0, 16), ids(main, list));
		bottom(main, list);
		assertEquals(two, ids(main, list));
		assertEnd(main, list);

		// Tapping the second channel again reloads it from page 1, so a next page can be asked for
		// again.
		screen.findViewById(second).performClick();
		waitFor(() -> !refreshing(main, list));
		// The bottom scroll, which asks for the next page, and the switch back to the first
		// channel both happen, and the looper is idled, while this thread holds the server's
		// monitor. After release, settle waits for the queued loads. The list must show only
		// channel 152, so the page asked for by the scroll must not have been added.
		synchronized (server) {
			reachBottom(main, list);
			screen.findViewById(first).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle();
		assertEquals(expected(p -> p.channel_id == 152 && filter.test(p)), ids(main, list));
	}

	private static void back(Activity activity) {
		// Sends only the key-down event, then idles the looper so that posted work, such as the
		// toast, runs.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment fragment(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static View view(MainActivity main, String tag) {
		return fragment(main, tag).getView();
	}

	private static void tab(MainActivity main, int tab, String tag) {
		main.findViewById(tab).performClick();
		// Waits for visibility because the fragment switch is not finished when the click returns.
		waitFor(() -> fragment(main, tag).isVisible());
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static List<String> texts(RadioGroup group) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private static PullToRefreshAdapterViewBase<?> list(Activity activity, int list) {
		return (PullToRefreshAdapterViewBase<?>) activity.findViewById(list);
	}

	private static boolean refreshing(Activity activity, int list) {
		return list(activity, list).isRefreshing();
	}

	/** A bound row of the list, its listeners calling back into the screen. */
	private static View row(Activity activity, int list, int position) {
		// getView is given no view to reuse, so it always inflates a new row from the adapter's
		// current data.
		return adapter(activity, list).getView(position, null, list(activity, list).getRefreshableView());
	}

	/** The row's image and heart box ids in the list's row layout. */
	private static int[] parts(int list) {
		// Index 0 is the image view id and index 1 is the heart box id. Any list other than home
		// and main push, including both grids, uses the product grid's row ids.
		return list == R.id.pull_refresh_list ? new int[] { R.id.img_home_list, R.id.chk_home_list_like }
				: list == R.id.pull_refresh_list_mainpush ? new int[] { R.id.img_mainpush_list, R.id.chk_mainpush_list_love }
						: new int[] { R.id.img_product_list, R.id.chk_product_list_love };
	}

	private static CheckBox heart(Activity activity, int list, int position) {
		return (CheckBox) row(activity, list, position).findViewById(parts(list)[1]);
	}

	/** The product ids the rows show, read from the image each row loads. */
	private static List<Integer> ids(Activity activity, int list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < adapter(activity, list).getCount(); i++) {
			// Asks ImageLoader which URI it was told to load into the row's image. Rows are read
			// by their image, since the ids are not shown as text.
			String uri = ImageLoader.getInstance().getLoadingUriForView((ImageView) row(activity, list, i).findViewById(parts(list)[0]));
			Matcher m = IMAGE_ID.matcher(uri);
			// A URI without a product id fails the test, with the URI as the message.
			assertTrue(uri, m.find());
			ids.add(Integer.parseInt(m.group(1)));
		}
		return ids;
	}

	/** Taps the first home row and shows the product detail it opens, once loaded. */
	private static ProductInfoActivity openFirstHomeProduct() {
		MainActivity main = start(MainActivity.class);
		waitFor(() -> adapter(main, R.id.pull_refresh_list).getCount() > 0);
		row(main, R.id.pull_refresh_list, 0).performClick();
		ProductInfoActivity detail = start(ProductInfoActivity.class, started(main));
		// A gallery adapter is the sign that the detail reply has been shown.
		waitFor(() -> ((Gallery) detail.findViewById(R.id.gallery_productinfo)).getAdapter() != null);
		return detail;
	}

	private static void assertOpens(Activity activity, int item, Class<? extends Activity> screen) {
		activity.findViewById(item).performClick();
		assertEquals(screen.getName(), started(activity).getComponent().getClassName());
	}

	private static void assertDetail(Intent intent, int product) {
		assertEquals(ProductInfoActivity.class.getName(), intent.getComponent().getClassName());
		// A missing product_id extra reads as 0, which never equals a catalogue id used here.
		assertEquals(product, intent.getIntExtra("product_id", 0));
	}

	private Product product(int id) {
		synchronized (server) {
			return server.products.get(id);
		}
	}

	/** The catalogue's products that pass, in id order as the server lists them. */
	private List<Integer> expected(Predicate<Product> filter) {
		synchronized (server) {
			// Sorted ascending, which is the order the lists are expected to show.
			return server.products.values().stream().filter(filter).map(p -> p.id).sorted().collect(Collectors.toList());
		}
	}

	private List<Integer> favorites(int user) {
		synchronized (server) {
			// Copies the list inside the lock, so the caller compares a snapshot. A user with no
			// entry gets an empty list.
			return new ArrayList<>(server.favorites.getOrDefault(user, Collections.emptyList()));
		}
	}

	private int loveCount(int product) {
		synchronized (server) {
			// Counts the users whose favourites contain the product, which is the number the
			// detail screen must show.
			return (int) server.favorites.values().stream().filter(ids -> ids.contains(product)).count();
		}
	}
}
