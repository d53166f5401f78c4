/*
 * Opens the home screen and prints its category names and, for each product row, the image URI
 * requested and the like count, with no assertions.
 */
package com.elmelor.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elmelor.app.ui.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

/**
 * Starts the app from its launcher against the shop stand-in and prints what the home screen lists.
 * Run it with: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() {
		MainActivity main = start(MainActivity.class);
		final RadioGroup categories = (RadioGroup) main.findViewById(R.id.radiogroup_home_second_channel);
		final ListAdapter rows = adapter(main, R.id.pull_refresh_list);
		// Both the product list and the category buttons fill in only after server replies arrive.
		waitFor(() -> rows.getCount() > 0 && categories.getChildCount() > 0);
		StringBuilder screen = new StringBuilder("Home screen categories:");
		for (int i = 0; i < categories.getChildCount(); i++) {
			screen.append(' ').append(((TextView) categories.getChildAt(i)).getText());
		}
		screen.append("\nHome screen products (image, likes):");
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			// getLoadingUriForView gives the URI the image loader was last asked to load into that
			// view.
			screen.append("\n  ").append(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.img_home_list)))
					.append("  ").append(((TextView) row.findViewById(R.id.txt_home_list_like)).getText());
		}
		System.out.println(screen);
	}
}
