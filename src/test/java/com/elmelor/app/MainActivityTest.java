/*
 * Checks MainActivity's five-tab shell in Robolectric: which tab fragment is visible, the side
 * menu toggle, login-gated tabs, and keeping the shown tab across rotation and recreation. shown()
 * collects the tags of the visible tab fragments, so each check also proves that exactly one tab
 * is visible. Login screens are started for a result, and the test hands back a result itself with
 * receiveResult.
 */
package com.elmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elmelor.app.ui.LoginActivity;
import com.elmelor.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uses AppTestCase's server start, loginNewUser and waitFor.
 */
public class MainActivityTest extends AppTestCase {

	@Test
	public void startShowsFiveTabsWithHomeAndTheMenuToggles() {
		MainActivity main = start(MainActivity.class);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_menu);
		assertEquals(5, tabs.getChildCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("HOME").isVisible());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("MY").isVisible());

		View menu = main.findViewById(R.id.txt_leftmenu_about);
		// The same title bar button opens the menu and then closes it again.
		main.findViewById(R.id.titlebar_left_button).performClick();
		waitFor(() -> menu.isShown());
		main.findViewById(R.id.titlebar_left_button).performClick();
		waitFor(() -> !menu.isShown());
	}

	@Test
	public void favouritesTabTappedLoggedOutOpensOnTheNextTapAfterLogin() throws Exception {
		MainActivity main = start(MainActivity.class);
		View favourites = main.findViewById(R.id.rdo_tab_menu_favorites);
		favourites.performClick();
		// The favourites tab, tapped while logged out, starts the login screen for a result.
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(Arrays.asList("HOME"), shown(main));

		loginNewUser();
		// Even with a user now logged in, a cancelled result leaves the home tab checked. The next
		// tap then opens favourites directly.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(((RadioButton) main.findViewById(R.id.rdo_tab_menu_home)).isChecked());
		favourites.performClick();
		waitFor(() -> shown(main).equals(Arrays.asList("FAVORITES")));
	}

	@Test
	public void turningThePhoneKeepsOneTabShownAndTheTabsSwitching() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.rdo_tab_menu_allproduct).performClick();
		waitFor(() -> shown(controller.get()).equals(Arrays.asList("ALLPRODUCT")));
		// Switching to landscape and calling configurationChange rotates the activity. The shown
		// tab must survive and tabs must still switch.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		MainActivity main = controller.get();
		assertEquals(Arrays.asList("ALLPRODUCT"), shown(main));
		main.findViewById(R.id.rdo_tab_menu_mainpush).performClick();
		waitFor(() -> shown(main).equals(Arrays.asList("MAINPUSH")));

		// rebuilt from its saved state, it shows the same tab and still switches
		controller.recreate();
		MainActivity rebuilt = controller.get();
		assertEquals(Arrays.asList("MAINPUSH"), shown(rebuilt));
		rebuilt.findViewById(R.id.rdo_tab_menu_home).performClick();
		waitFor(() -> shown(rebuilt).equals(Arrays.asList("HOME")));
	}

	@Test
	public void myTabTappedLoggedOutIsShownOnALoginResult() throws Exception {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.rdo_tab_menu_my).performClick();
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		loginNewUser();
		// A RESULT_OK from the login screen is enough to switch to the MY tab, with no further
		// tap.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
		waitFor(() -> shown(main).equals(Arrays.asList("MY")));
	}

	/** The tags of the tab screens that are visible. */
	private static List<String> shown(MainActivity main) {
		// A tag with no fragment yet is skipped rather than failing.
		List<String> tags = new ArrayList<>();
		for (String tag : new String[] { "HOME", "MAINPUSH", "ALLPRODUCT", "FAVORITES", "MY" }) {
			Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null && fragment.isVisible()) tags.add(tag);
		}
		return tags;
	}
}
