package com.elmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.elmelor.app.ui.MainActivity;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startShowsFiveTabsWithHomeAndTheMenuToggles() {
		MainActivity main = start(MainActivity.class);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_menu);
		assertEquals(5, tabs.getChildCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("HOME").isVisible());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("MY").isVisible());

		View menu = main.findViewById(R.id.txt_leftmenu_about);
		main.findViewById(R.id.titlebar_left_button).performClick();
		waitFor(() -> menu.isShown());
		main.findViewById(R.id.titlebar_left_button).performClick();
		waitFor(() -> !menu.isShown());
	}
}
