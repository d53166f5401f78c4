/*
 * Robolectric tests of the address screens: the list opened from the My tab, the editor it starts
 * with an address_id extra, and the province, city and district picker that returns names and a
 * zip code as extras. Each test logs in a new user and acts through the views. It checks what the
 * screens show against that user's rows in the server's address map, which mine() reads under the
 * server's lock. Results passed between screens are replayed with receiveResult, since the test
 * starts each activity on its own.
 */
package com.elmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmelor.app.ui.MainActivity;
import com.elmelor.app.ui.MyAddressActivity;
import com.elmelor.app.ui.MyAddressEditActivity;
import com.elmelor.app.ui.SelectCityActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import shopserver.ShopServer.Address;

public class AddressTest extends AppTestCase {

	/**
	 * From the My tab to the address list. With no addresses the list shows the empty view, and
	 * both its add image and its title-bar button open the editor for a new address, id 0.
	 */
	@Test
	public void myTabOpensAddressesWithEmptyStateAndAddEntries() throws Exception {
		loginNewUser();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.rdo_tab_menu_my).performClick();
		// Waits until the My fragment is visible before using its view.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MY").isVisible());
		main.getSupportFragmentManager().findFragmentByTag("MY").getView().findViewById(R.id.txt_myaddress).performClick();
		Intent intent = started(main);
		assertEquals(MyAddressActivity.class.getName(), intent.getComponent().getClassName());

		MyAddressActivity list = start(MyAddressActivity.class, intent);
		View empty = list.findViewById(R.id.rll_myaddress_null);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		// The list itself stays hidden while empty.
		assertEquals(View.GONE, list.findViewById(R.id.pull_refresh_list_address).getVisibility());

		list.findViewById(R.id.img_myaddress_null_add).performClick();
		assertEditorFor(0, started(list));
		list.findViewById(R.id.titlebar_right_button).performClick();
		assertEditorFor(0, started(list));
	}

	/**
	 * Save refuses each missing field in order (name, mobile, area, street) and writes no address.
	 * With all four it saves, returns RESULT_OK, and the list shows the row after it restarts.
	 */
	@Test
	public void addChecksTheFourFieldsInOrderAndSavesTheAddress() throws Exception {
		loginNewUser();
		// Kept as a controller so the list can be stopped while the editor is open and restarted
		// later.
		ActivityController<MyAddressActivity> lists = Robolectric.buildActivity(MyAddressActivity.class).setup();
		MyAddressActivity list = lists.get();
		waitFor(() -> list.findViewById(R.id.rll_myaddress_null).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.img_myaddress_null_add).performClick();
		lists.pause().stop();
		MyAddressEditActivity edit = start(MyAddressEditActivity.class, started(list));

		save(edit, "请输入收货人姓名");
		text(edit, R.id.txt_address_name, "张三");
		save(edit, "请输入手机号码");
		text(edit, R.id.txt_address_mobile, "13900001111");
		save(edit, "请选择省市区");
		edit.findViewById(R.id.txt_address_city).performClick();
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(SelectCityActivity.class.getName(), pick.intent.getComponent().getClassName());
		// A new address sends the picker no preset province.
		assertNull(pick.intent.getStringExtra("ProviceName"));
		// Replays the picker's result; its zip code is kept for the save.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, picked("浙江省", "杭州市", "西湖区", "310013"));
		// The editor joins the three names with spaces.
		assertEquals("浙江省 杭州市 西湖区", text(edit, R.id.txt_address_city));
		save(edit, "请输入详细地址");
		assertTrue(mine().isEmpty());

		text(edit, R.id.txt_address_info, "文三路 1 号");
		edit.findViewById(R.id.btn_address_finish_action).performClick();
		waitFor(edit::isFinishing);
		assertEquals("保存地址成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Address saved = mine().get(0);
		// The zip code came from the picker result, and this first address is saved with
		// is_default 1.
		assertEquals("张三|13900001111|浙江省 杭州市 西湖区|文三路 1 号|310013|1",
				saved.true_name + "|" + saved.mobile + "|" + saved.province + "|" + saved.address + "|" + saved.zip_code + "|" + saved.is_default);

		// Restarting the list makes it load again and show the new row.
		lists.restart().start().resume();
		ListAdapter rows = adapter(list, R.id.pull_refresh_list_address);
		waitFor(() -> rows.getCount() == 1);
		assertEquals(View.GONE, list.findViewById(R.id.rll_myaddress_null).getVisibility());
		View row = rows.getView(0, null, listView(list));
		// The row shows the area and the street joined with no separator.
		assertEquals("浙江省 杭州市 西湖区文三路 1 号", text(row, R.id.txt_address_list_addressinfo));
	}

	/**
	 * Editing passes the stored area to the picker as three names, which the picker preselects.
	 * Changing the province or the city refills the lower spinners, and the new zip code comes
	 * back and is saved.
	 */
	@Test
	public void areaPickerPreselectsCascadesAndItsZipCodeIsSaved() throws Exception {
		loginNewUser();
		// Id 0 adds a new address for the logged-in user.
		app.edit_address(0, app.getloginUserId(), "李四", "13900002222", "广东省 深圳市 南山区", "科技园", "518051", 1);
		MyAddressActivity list = start(MyAddressActivity.class);
		ListAdapter rows = adapter(list, R.id.pull_refresh_list_address);
		waitFor(() -> rows.getCount() == 1);
		rows.getView(0, null, listView(list)).findViewById(R.id.btn_address_list_edit).performClick();
		MyAddressEditActivity edit = start(MyAddressEditActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);

		edit.findViewById(R.id.txt_address_city).performClick();
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		// The stored area string reaches the picker as three separate extras.
		assertEquals("广东省|深圳市|南山区", pick.intent.getStringExtra("ProviceName") + "|"
				+ pick.intent.getStringExtra("CityName") + "|" + pick.intent.getStringExtra("DistrictName"));
		SelectCityActivity city = start(SelectCityActivity.class, pick.intent);
		Spinner province = city.findViewById(R.id.sp_selectcity_province);
		Spinner cities = city.findViewById(R.id.sp_selectcity_city);
		Spinner districts = city.findViewById(R.id.sp_selectcity_district);
		assertEquals("广东省 深圳市 南山区", province.getSelectedItem() + " " + cities.getSelectedItem() + " " + districts.getSelectedItem());

		select(province, "浙江省");
		// A new province lists its cities and the districts of the first city.
		assertEquals("[杭州市, 宁波市]", items(cities));
		assertEquals("[上城区, 西湖区, 拱墅区]", items(districts));
		select(cities, "宁波市");
		assertEquals("[海曙区, 江北区, 鄞州区]", items(districts));
		select(districts, "江北区");
		city.findViewById(R.id.btn_selectcity_ok).performClick();
		assertTrue(city.isFinishing());
		Intent result = shadowOf(city).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
		assertEquals("浙江省|宁波市|江北区|315020", result.getStringExtra("ProviceName") + "|" + result.getStringExtra("CityName")
				+ "|" + result.getStringExtra("DistrictName") + "|" + result.getStringExtra("ZipCode"));

		// Hands the picker's result to the editor, as returning from the picker would.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertEquals("浙江省 宁波市 江北区", text(edit, R.id.txt_address_city));
		edit.findViewById(R.id.btn_address_finish_action).performClick();
		waitFor(edit::isFinishing);
		Address saved = mine().get(0);
		assertEquals("浙江省 宁波市 江北区|315020", saved.province + "|" + saved.zip_code);
	}

	/**
	 * Two addresses: ticking the second row's box moves the default, and editing keeps its zip
	 * code and default while updating the row. Deleting removes the other row, and a save the
	 * server refuses leaves the user logged in.
	 */
	@Test
	public void rowsSetDefaultDeleteAndEditWithTheZipCodeKept() throws Exception {
		loginNewUser();
		int user = app.getloginUserId();
		app.edit_address(0, user, "王五", "13900003333", "北京市 北京市 东城区", "东四 1 号", "100010", 0);
		app.edit_address(0, user, "赵六", "13900004444", "江苏省 苏州市 姑苏区", "观前街 2 号", "215000", 0);
		// The first load answers before the screen resumes (a fast network): each address still shows once.
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTasks now run only when runAll is called, so the first load can be finished before
		// the screen resumes.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MyAddressActivity> opening = Robolectric.buildActivity(MyAddressActivity.class).create();
		// Completes the load started while the activity was created and not yet resumed.
		background.runAll();
		MyAddressActivity list = opening.start().postCreate(null).resume().visible().get();
		// Runs whatever resuming started; the default executor is then restored.
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListAdapter rows = adapter(list, R.id.pull_refresh_list_address);
		waitFor(() -> rows.getCount() > 0);
		assertEquals("王五 true, 赵六 false", names(list));

		rows.getView(1, null, listView(list)).findViewById(R.id.chk_address_list_default).performClick();
		// Waits for both the toast and the redrawn boxes.
		waitFor(() -> "设置默认地址成功".equals(toast()) && names(list).equals("王五 false, 赵六 true"));
		assertEquals(1, mine().get(1).is_default);
		assertEquals(0, mine().get(0).is_default);

		rows.getView(1, null, listView(list)).findViewById(R.id.btn_address_list_edit).performClick();
		IntentForResult editing = shadowOf(list).getNextStartedActivityForResult();
		MyAddressEditActivity edit = start(MyAddressEditActivity.class, editing.intent);
		assertEquals("赵六|13900004444|江苏省 苏州市 姑苏区|观前街 2 号", text(edit, R.id.txt_address_name) + "|"
				+ text(edit, R.id.txt_address_mobile) + "|" + text(edit, R.id.txt_address_city) + "|" + text(edit, R.id.txt_address_info));
		// The default box is ticked for the address that is now the default.
		assertTrue(((CheckBox) edit.findViewById(R.id.chk_default_address)).isChecked());
		text(edit, R.id.txt_address_name, "赵七");
		edit.findViewById(R.id.btn_address_finish_action).performClick();
		waitFor(edit::isFinishing);
		Address edited = mine().get(1);
		// Only the name changed; the zip code and the default flag are kept.
		assertEquals("赵七|215000|1", edited.true_name + "|" + edited.zip_code + "|" + edited.is_default);
		// Editing updates the row in place and adds no new one.
		assertEquals(2, mine().size());
		// The edit result reaches the list, which then shows the new name.
		shadowOf(list).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		waitFor(() -> names(list).equals("王五 false, 赵七 true"));

		// Kept to prove that the deleted id is gone from the server.
		int deleted = mine().get(0).id;
		rows.getView(0, null, listView(list)).findViewById(R.id.btn_address_list_delete).performClick();
		waitFor(() -> "删除成功".equals(toast()));
		assertEquals("赵七 true", names(list));
		assertEquals(1, mine().size());
		assertFalse(mine().stream().anyMatch(a -> a.id == deleted));

		// a save the server refuses (the address is gone) keeps the user logged in
		rows.getView(0, null, listView(list)).findViewById(R.id.btn_address_list_edit).performClick();
		MyAddressEditActivity refused = start(MyAddressEditActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
		synchronized (server) {
			// The address is removed on the server while its editor is open, so the save below is
			// refused.
			server.addresses.remove(mine().get(0).id);
		}
		refused.findViewById(R.id.btn_address_finish_action).performClick();
		waitFor(() -> "保存地址失败".equals(toast()));
		assertTrue(app.isLogin());
	}

	/**
	 * A default of -1 tells a missing extra apart from a new address, which is 0.
	 */
	private void assertEditorFor(int id, Intent intent) {
		assertNotNull(intent);
		assertEquals(MyAddressEditActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("address_id", -1));
	}

	/** The logged-in user's addresses on the server, by id. */
	private List<Address> mine() {
		// The user id is read before the server's lock is taken.
		int user = app.getloginUserId();
		synchronized (server) {
			return server.addresses.values().stream().filter(a -> a.user_id == user).collect(Collectors.toList());
		}
	}

	private static void save(Activity edit, String refusal) {
		// Local refusals show their toast at once, so no wait is needed, and the editor stays
		// open.
		edit.findViewById(R.id.btn_address_finish_action).performClick();
		assertEquals(refusal, toast());
		assertFalse(edit.isFinishing());
	}

	private static Intent picked(String province, String city, String district, String zip) {
		return new Intent().putExtra("ProviceName", province).putExtra("CityName", city)
				.putExtra("DistrictName", district).putExtra("ZipCode", zip);
	}

	private static void select(Spinner spinner, String item) {
		// Matches items with equals, so the label must be exact.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				// Advances the main looper so posted selection callbacks run and the spinners that
				// depend on this one refill.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return;
			}
		}
		// Lists the spinner's items when the label is missing.
		throw new AssertionError("no " + item + " in " + items(spinner));
	}

	private static String items(Spinner spinner) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Builds "[a, b]", the same format as List.toString.
			s.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
		}
		return "[" + s + "]";
	}

	/** Each row's name and default box, as the list shows them. */
	private static String names(MyAddressActivity list) {
		// For example "王五 true, 赵六 false".
		ListAdapter rows = adapter(list, R.id.pull_refresh_list_address);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row is built fresh, with no recycled view.
			View row = rows.getView(i, null, listView(list));
			s.append(i == 0 ? "" : ", ").append(text(row, R.id.txt_address_list_truename)).append(' ')
					.append(((CheckBox) row.findViewById(R.id.chk_address_list_default)).isChecked());
		}
		return s.toString();
	}

	private static ListView listView(Activity list) {
		// The ListView inside the pull-to-refresh wrapper, passed as the parent to getView.
		return ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list_address)).getRefreshableView();
	}

	/**
	 * Reads a field's text from the screen.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a field's text from a list row.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Sets a field's text directly, without key events.
	 */
	private static void text(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}
}
