package com.elmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.elmelor.app.main.AppContext;
import com.elmelor.app.model.LoginSession;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import shopserver.ShopServer;

/**
 * Runs the app from its manifest in Robolectric against the shop stand-in, reached through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private static int users;

	protected ShopServer server;
	protected AppContext app;

	@Before
	public void startShop() {
		server = ShopServer.start(Integer.getInteger("shop.port"));
		app = (AppContext) RuntimeEnvironment.getApplication();
		AppContext.activityList.clear();
	}

	/** Runs the main looper until the condition holds: worker threads post their replies there. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The intent the activity started last, or null. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String newPhone() {
		return String.format("1380%07d", (System.nanoTime() / 1000 + users++) % 10000000);
	}

	/** A new account made and logged in through the app's own register call, with the code the SMS stand-in printed. */
	protected String loginNewUser() throws Exception {
		String phone = newPhone();
		app.sendCode(phone);
		LoginSession session = app.register(phone, "nick" + phone.substring(7), "secret1", server.smsCodes.get(phone));
		app.saveLoginInfo(session);
		return phone;
	}

	/** The app's own adapter of a pull-to-refresh list or grid (without the library's header rows). */
	protected static ListAdapter adapter(Activity activity, int id) {
		ListAdapter adapter = (ListAdapter) ((PullToRefreshAdapterViewBase<?>) activity.findViewById(id)).getRefreshableView().getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Scrolls to the last row and stops there, which asks for the next page, and waits for it. */
	protected static void bottom(Activity activity, int list) {
		reachBottom(activity, list);
		settle();
	}

	protected static void reachBottom(Activity activity, int list) {
		PullToRefreshAdapterViewBase<?> view = (PullToRefreshAdapterViewBase<?>) activity.findViewById(list);
		AbsListView rows = (AbsListView) view.getRefreshableView();
		int count = rows.getAdapter().getCount();
		view.onScroll(rows, 0, count, count);
		view.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Waits until the page loads (AsyncTasks, run one at a time) queued so far have reached the screen. */
	protected static void settle() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}

	/** Scrolls to the bottom of a list whose last page is in: a toast says so. */
	protected static void assertEnd(Activity activity, int list) {
		ShadowToast.reset();
		bottom(activity, list);
		assertEquals("已经到最后一条记录了", toast());
	}

	/** Runs the action, which must end the app with System.exit(0); a SecurityManager stops the exit for the test. */
	protected static void assertExits(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			fail("the app did not exit");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
	}
}
