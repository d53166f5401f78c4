/*
 * Robolectric tests that drive the account screens through their views, typing into fields and
 * clicking buttons and dialog buttons. They check the toasts, dialogs and started activities, the
 * app's saved login session, and the records in the ShopServer object that the tests read
 * directly. Server maps are read through onServer, under the server's lock. tip clears the
 * recorded toasts before it clicks, so it returns only a toast that the click showed at once;
 * results that arrive after a server request are awaited with waitFor instead. Accounts come
 * either from registered, which leaves the user logged out, or from loginNewUser.
 */
package com.elmelor.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmelor.app.model.LoginSession;
import com.elmelor.app.ui.FeedbackActivity;
import com.elmelor.app.ui.ForgetPwdActivity;
import com.elmelor.app.ui.LoginActivity;
import com.elmelor.app.ui.MainActivity;
import com.elmelor.app.ui.MySignActivity;
import com.elmelor.app.ui.RegisterActivity;
import com.elmelor.app.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import shopserver.ShopServer;

/** Jobs 7-9 (log in, register, forgotten password) and 20-24 (profile, avatar, log out, sign-in, feedback). */
public class AccountTest extends AppTestCase {

	/**
	 * Refusal toasts shared by the login and register checks, which use the same wording for a bad
	 * phone or a bad password.
	 */
	private static final String PHONE_TIP = "请正确填写您的手机号", PASSWORD_TIP = "请正确填写您的密码";

	/**
	 * Logging in must reload the home list for the new user. The like on product 101 belongs to
	 * this user, so the first row's heart goes from unchecked while logged out to checked after
	 * login.
	 */
	@Test
	public void loginFromMenuSavesSessionShowsUserAndReloadsLists() throws Exception {
		LoginSession user = registered("abc123");
		String phone = user.getUser().getMobile();
		// Marks product 101 as liked for this user on the server before the main screen opens.
		app.operator_love(user.getUser().getId(), 101, true);
		MainActivity main = start(MainActivity.class);
		ListAdapter rows = adapter(main, R.id.pull_refresh_list);
		// Waits for the first row to load; 0 also shows that the logged-out list does not show
		// this user's like.
		waitFor(() -> favourite(rows) == 0);

		main.findViewById(R.id.btn_login_action).performClick();
		// started(main) is the intent the click launched, so the login screen is built exactly as
		// the menu asked.
		LoginActivity login = start(LoginActivity.class, started(main));
		type(login, R.id.txt_login_phone, phone);
		type(login, R.id.txt_login_password, "abc123");
		login.findViewById(R.id.btn_login_action).performClick();
		waitFor(() -> "登录成功！您可以开始使用了".equals(toast()));
		assertEquals(user.getUser().getId(), app.getloginUserId());
		assertEquals(phone, app.getLoginSession().getUser().getMobile());
		// On success the login screen starts MainActivity and finishes itself.
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());

		TextView header = (TextView) main.findViewById(R.id.txt_login_user);
		// Once the login is seen, the menu header shows the nickname and the phone on two lines.
		waitFor(() -> header.getText().toString().equals(user.getUser().getNick_name() + "\n" + phone));
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_login_action).getVisibility());
		waitFor(() -> favourite(rows) == 1);
	}

	/**
	 * Local checks run before any request: each bad value gets its toast and no dialog opens, and
	 * only a value that passes reaches the server.
	 */
	@Test
	public void loginChecksPhoneAndPasswordLengthsThenShowsTheServerRefusal() throws Exception {
		String phone = registered("secret1").getUser().getMobile();
		LoginActivity login = start(LoginActivity.class);
		View action = login.findViewById(R.id.btn_login_action);
		type(login, R.id.txt_login_password, "secret1");
		// One digit shorter and one digit longer than a registered phone; both are refused with
		// the same tip.
		for (String bad : new String[] { phone.substring(1), phone + "0" }) {
			type(login, R.id.txt_login_phone, bad);
			assertEquals(PHONE_TIP, tip(action));
		}
		type(login, R.id.txt_login_phone, phone);
		// Passwords of 5 and 19 characters are refused, while the 18-character one below passes
		// the local check.
		for (String bad : new String[] { "12345", "1234567890123456789" }) {
			type(login, R.id.txt_login_password, bad);
			assertEquals(PASSWORD_TIP, tip(action));
		}
		assertNull(ShadowDialog.getLatestDialog());

		// Wrong but well-formed, so the server refuses it and the login screen stays open.
		type(login, R.id.txt_login_password, "123456789012345678");
		action.performClick();
		waitFor(() -> "登录失败，手机号或密码错误".equals(toast()));
		assertFalse(app.isLogin());
		assertFalse(login.isFinishing());
		// The loading dialog opened for the request is closed again after the refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The code typed is the one the server recorded for this phone after the send button asked for
	 * it, so registration succeeds and logs the new user in.
	 */
	@Test
	public void registerFromLoginRequestsCodeCreatesAccountAndLogsIn() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.tv_login_reg).performClick();
		RegisterActivity reg = start(RegisterActivity.class, started(login));
		String phone = newPhone();
		type(reg, R.id.txt_reg_phone, phone);
		reg.findViewById(R.id.tv_reg_smssend).performClick();
		waitFor(() -> "发送验证码成功，请注意查收".equals(toast()));

		type(reg, R.id.txt_reg_nickname, "小明");
		type(reg, R.id.txt_reg_password, "secret1");
		type(reg, R.id.txt_reg_sms, onServer(() -> server.smsCodes.get(phone)));
		reg.findViewById(R.id.btn_reg_action).performClick();
		waitFor(() -> "注册成功！您可以开始使用了".equals(toast()));
		// Finds the created account by phone, since the server assigns its id.
		ShopServer.User user = onServer(() -> server.users.values().stream().filter(u -> u.mobile.equals(phone)).findFirst().get());
		assertEquals("小明", user.nick_name);
		assertEquals("secret1", user.password);
		assertEquals(user.id, app.getloginUserId());
		assertEquals("小明", app.getLoginSession().getUser().getNick_name());
		assertTrue(reg.isFinishing());
		// Both the register screen and the login screen that opened it finish.
		assertTrue(login.isFinishing());
	}

	/**
	 * Register checks its fields in a fixed order: phone, nickname, password, then the SMS code.
	 * The send button checks only the phone.
	 */
	@Test
	public void registerChecksFieldsInOrderAndShowsRefusedCodeAndPhone() throws Exception {
		String taken = registered("secret1").getUser().getMobile();
		RegisterActivity reg = start(RegisterActivity.class);
		View send = reg.findViewById(R.id.tv_reg_smssend), action = reg.findViewById(R.id.btn_reg_action);
		type(reg, R.id.txt_reg_phone, "1380000");
		assertEquals(PHONE_TIP, tip(send));
		assertEquals(PHONE_TIP, tip(action));
		String phone = newPhone();
		type(reg, R.id.txt_reg_phone, phone);
		assertEquals("请正确填写您的昵称", tip(action));
		type(reg, R.id.txt_reg_nickname, "n");
		// An empty password is refused in the same way as one that is too short or too long.
		for (String bad : new String[] { "", "12345", "1234567890123456789" }) {
			type(reg, R.id.txt_reg_password, bad);
			assertEquals(PASSWORD_TIP, tip(action));
		}
		type(reg, R.id.txt_reg_password, "123456789012345678");
		assertEquals("请填写短信验证码", tip(action));
		// None of these refusals opened a dialog.
		assertNull(ShadowDialog.getLatestDialog());

		send.performClick();
		waitFor(() -> "发送验证码成功，请注意查收".equals(toast()));
		String code = onServer(() -> server.smsCodes.get(phone));
		// Chooses a six-digit code sure to differ from the issued one: 111111 if the server issued
		// 000000, else 000000.
		type(reg, R.id.txt_reg_sms, code.equals("000000") ? "111111" : "000000");
		action.performClick();
		waitFor(() -> "注册失败验证码错误".equals(toast()));
		assertFalse(app.isLogin());
		assertFalse(reg.isFinishing());
		// A refused code creates no account for the phone.
		assertFalse(onServer(() -> server.users.values().stream().anyMatch(u -> u.mobile.equals(phone))));

		type(reg, R.id.txt_reg_phone, taken);
		send.performClick();
		// Asking for a code for an already registered number is refused at the send step.
		waitFor(() -> "发送失败该手机号已注册".equals(toast()));
	}

	/**
	 * Forgot-password checks the phone and a six-digit code locally, then opens a LoadingDialog;
	 * the test stops there and does not wait for the server.
	 */
	@Test
	public void forgetPasswordFromLoginChecksPhoneAndCodeThenShowsProgress() {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.tv_login_forgetpwd).performClick();
		ForgetPwdActivity forget = start(ForgetPwdActivity.class, started(login));
		View action = forget.findViewById(R.id.btn_forgetpwd_action);
		// Ten digits, so the phone tip comes first even though the code is valid.
		type(forget, R.id.txt_forgetpwd_phone, "1380000000");
		type(forget, R.id.txt_forgetpwd_sms, "123456");
		assertEquals(PHONE_TIP, tip(action));
		type(forget, R.id.txt_forgetpwd_phone, newPhone());
		// Codes of 5 and 7 digits both get the six-digit tip.
		for (String bad : new String[] { "12345", "1234567" }) {
			type(forget, R.id.txt_forgetpwd_sms, bad);
			assertEquals("请填写6位数字验证码", tip(action));
		}
		assertNull(ShadowDialog.getLatestDialog());
		type(forget, R.id.txt_forgetpwd_sms, "123456");
		// A valid form shows no toast at once; instead the loading dialog is showing.
		assertNull(tip(action));
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The My tab shows the stored nickname, signature and avatar. Editing the nickname or the
	 * signature in its dialog saves it on the server and in the session, and updates the view.
	 */
	@Test
	public void profileShowsUserAndSavesNickNameAndSignature() throws Exception {
		String phone = loginNewUser();
		int id = app.getloginUserId();
		File old = new File(app.getCacheDir(), "old.png");
		image(old, "png", 4, 4);
		// The empty nickname argument leaves the registered nickname in place, as the nickname
		// check below confirms; the signature and old.png are set.
		app.set_userinfo(id, "", "旧签名", old);
		// Logs in again and saves the session, so the screen starts from a session that holds the
		// new signature and avatar.
		app.saveLoginInfo(app.login(phone, "secret1"));
		MainActivity main = start(MainActivity.class);
		View my = myTab(main);
		TextView nick = (TextView) my.findViewById(R.id.txt_my_nickname), sign = (TextView) my.findViewById(R.id.txt_my_autograph);
		assertEquals("nick" + phone.substring(7), nick.getText().toString());
		assertEquals("旧签名", sign.getText().toString());
		// the uploaded 4x4 picture, served on both avatar hosts, replaces the 48x48 placeholder
		ImageView photo = (ImageView) my.findViewById(R.id.img_my_photo), menuPhoto = (ImageView) main.findViewById(R.id.img_leftmenu_userphoto);
		waitFor(() -> photo.getDrawable().getIntrinsicWidth() == 4 && menuPhoto.getDrawable().getIntrinsicWidth() == 4);

		nick.performClick();
		edit("nick" + phone.substring(7), "新昵称");
		waitFor(() -> "修改成功".equals(toast()));
		assertEquals("新昵称", nick.getText().toString());
		assertEquals("新昵称", app.getLoginSession().getUser().getNick_name());
		assertEquals("新昵称", onServer(() -> server.users.get(id).nick_name));

		// Clears the first 修改成功 toast so that the next wait cannot pass on it.
		ShadowToast.reset();
		sign.performClick();
		edit("旧签名", "新签名");
		waitFor(() -> "修改成功".equals(toast()));
		assertEquals("新签名", sign.getText().toString());
		assertEquals("新签名", app.getLoginSession().getUser().getAutograph());
		assertEquals("新签名", onServer(() -> server.users.get(id).autograph));
		// Saving the signature leaves the nickname saved just before.
		assertEquals("新昵称", onServer(() -> server.users.get(id).nick_name));
	}

	/**
	 * Picking a gallery image shows it in the My tab at once and uploads it as
	 * /users_photo/<id>.jpeg. It also updates the session and the menu avatar.
	 */
	@Test
	public void avatarFromGalleryIsShownAndUploaded() throws Exception {
		loginNewUser();
		int id = app.getloginUserId();
		MainActivity main = start(MainActivity.class);
		View my = myTab(main);
		// a cancelled pick leaves the avatar as it is
		ImageView photo = (ImageView) my.findViewById(R.id.img_my_photo);
		Drawable placeholder = photo.getDrawable();
		my.findViewById(R.id.txt_photo_edit).performClick();
		// The popup's local entry starts the pick for a result, and the test replays a cancel for
		// it straight away.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.local).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertSame(placeholder, photo.getDrawable());

		my.findViewById(R.id.txt_photo_edit).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.local).performClick();
		// Choosing an entry closes the popup.
		assertFalse(popup.isShowing());

		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick expects its picture in the file named by EXTRA_OUTPUT; the test writes an 8x6
		// JPEG there before replying.
		Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] jpeg = image(new File(output.getPath()), "jpeg", 8, 6);
		// The result intent is empty, so the picture is read from the output file, as the 8x6
		// bitmap shown proves.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		assertEquals(6, shown.getHeight());

		String avatar = "/users_photo/" + id + ".jpeg";
		waitFor(() -> "修改成功".equals(toast()));
		// The server holds exactly the bytes written, so the file was uploaded unchanged.
		assertArrayEquals(jpeg, onServer(() -> server.files.get(avatar)));
		assertEquals(avatar, onServer(() -> server.users.get(id).avatar));
		assertEquals(avatar, app.getLoginSession().getUser().getAvatar());
		// the menu header loads the uploaded avatar, which the stand-in serves only at its path
		ImageView menuPhoto = (ImageView) main.findViewById(R.id.img_leftmenu_userphoto);
		waitFor(() -> menuPhoto.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) menuPhoto.getDrawable()).getBitmap().getWidth() == 8);
	}

	/**
	 * Log out asks first: cancelling keeps the login, and confirming clears it and finishes the
	 * main screen.
	 */
	@Test
	public void logoutAsksThenClearsLoginAndCloses() throws Exception {
		loginNewUser();
		MainActivity main = start(MainActivity.class);
		View logout = myTab(main).findViewById(R.id.btn_logout_action);
		logout.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出代字行吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs work posted to the main looper so the dismissal has taken effect before the checks.
		shadowOf(getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertTrue(app.isLogin());

		logout.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertExits(() -> {
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
		});
		assertFalse(app.isLogin());
		assertTrue(main.isFinishing());
	}

	/**
	 * With no stored sign-in the date fields start hidden. Signing shows today and stores it, and
	 * a new screen shows the stored day.
	 */
	@Test
	public void signInFromMenuShowsTodayAndKeepsIt() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.txt_leftmenu_sign).performClick();
		Intent intent = started(main);
		MySignActivity sign = start(MySignActivity.class, intent);
		assertEquals(View.GONE, sign.findViewById(R.id.txt_sign_month).getVisibility());
		assertEquals("签过成功", tip(sign.findViewById(R.id.btn_sign_action)));
		assertShowsDay(sign, new Date());
		// The day is stored as yyyy-MM-dd under the key sign_time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), app.getData("sign_time"));
		// A second screen opened with the same intent reads the stored day.
		assertShowsDay(start(MySignActivity.class, intent), new Date());
	}

	/**
	 * A stored earlier day is shown on open. Signing moves it to today, and a second sign on the
	 * same day is refused without changing what is stored.
	 */
	@Test
	public void signInShowsTheLastDayAndRefusesASecondOneTheSameDay() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// saveData takes the value first and the key second.
		app.saveData(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), "sign_time");
		MySignActivity sign = start(MySignActivity.class);
		assertShowsDay(sign, yesterday.getTime());
		View action = sign.findViewById(R.id.btn_sign_action);
		assertEquals("签过成功", tip(action));
		assertShowsDay(sign, new Date());
		String today = app.getData("sign_time");
		assertEquals("您今天已经签过到了", tip(action));
		assertEquals(today, app.getData("sign_time"));
	}

	/**
	 * Submitting with nothing typed is refused without a dialog, also after a click on the input.
	 * With text, submit shows a progress dialog that is closed when the screen finishes with a
	 * success toast.
	 */
	@Test
	public void feedbackFromMenuRefusesEmptyOrPromptThenSucceeds() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.txt_leftmenu_feedback).performClick();
		FeedbackActivity feedback = start(FeedbackActivity.class, started(main));
		EditText input = (EditText) feedback.findViewById(R.id.txt_feedback_input);
		View submit = feedback.findViewById(R.id.btn_feedback_submit);
		// The latest dialog before any submit, used to show that refused submits open none.
		Dialog before = ShadowDialog.getLatestDialog();
		assertEquals("请输入意见内容", tip(submit));
		input.performClick();
		assertEquals("", input.getText().toString());
		assertEquals("请输入意见内容", tip(submit));
		assertSame(before, ShadowDialog.getLatestDialog());

		input.setText("发货再快一点");
		// Clicking the input keeps text already typed.
		input.performClick();
		assertEquals("发货再快一点", input.getText().toString());
		submit.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertNotSame(before, progress);
		assertTrue(progress.isShowing());
		waitFor(() -> feedback.isFinishing());
		assertEquals("提交意见成功", toast());
		assertFalse(progress.isShowing());
	}

	/** An account made through the app's own calls with the code the SMS stand-in issued, not logged in. */
	private LoginSession registered(String password) throws Exception {
		// The nickname is "nick" plus the phone from index 7; for example, 13800001234 gives
		// nick1234.
		String phone = newPhone();
		// sendCode makes the server record a code for the phone, and register then needs that
		// code.
		app.sendCode(phone);
		return app.register(phone, "nick" + phone.substring(7), password, onServer(() -> server.smsCodes.get(phone)));
	}

	/**
	 * Runs the read while holding the server's lock, so it does not overlap other code
	 * synchronized on the server.
	 */
	private <T> T onServer(Callable<T> read) throws Exception {
		synchronized (server) {
			return read.call();
		}
	}

	/** The heart of the home list's first row (product 101, the first of channel 152): 1 checked, 0 not, -1 no rows. */
	private static int favourite(ListAdapter rows) {
		// -1 lets a wait tell an empty list apart from a loaded row.
		if (rows.getCount() == 0) {
			return -1;
		}
		View row = rows.getView(0, null, null);
		// Fails unless row 0 is loading p101.jpg, so the heart that is read belongs to product
		// 101.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.img_home_list)).contains("/p101.jpg"));
		return ((CheckBox) row.findViewById(R.id.chk_home_list_like)).isChecked() ? 1 : 0;
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks and returns the toast the click showed at once (null if none). */
	private static String tip(View button) {
		// Earlier toasts are cleared, so a null result means this click showed none.
		ShadowToast.reset();
		button.performClick();
		return toast();
	}

	private static View myTab(MainActivity main) {
		main.findViewById(R.id.rdo_tab_menu_my).performClick();
		// Lets the fragment switch finish before the fragment is looked up by its tag MY.
		shadowOf(getMainLooper()).idle();
		Fragment my = main.getSupportFragmentManager().findFragmentByTag("MY");
		assertTrue(my.isVisible());
		return my.getView();
	}

	/** Checks the prefilled text of the latest edit dialog, types the new one and confirms. */
	private static void edit(String shown, String typed) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog's custom view is the EditText itself.
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals(shown, input.getText().toString());
		input.setText(typed);
		// Only the confirm button is clicked; the caller waits for the result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void assertShowsDay(MySignActivity sign, Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		TextView month = (TextView) sign.findViewById(R.id.txt_sign_month), year = (TextView) sign.findViewById(R.id.txt_sign_year);
		// Calendar.MONTH counts from 0, hence the +1; March 5 shows as 3.5, with no padding.
		assertEquals((c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH), month.getText().toString());
		assertEquals(c.get(Calendar.YEAR) + "年", year.getText().toString());
		assertTrue(month.isShown() && year.isShown());
	}

	/** Writes a small real image (as a gallery or the user would) and returns its bytes. */
	private static byte[] image(File file, String format, int width, int height) throws Exception {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// One pixel is set at (1,1), so width and height must each be at least 2.
		picture.setRGB(1, 1, 0xff0000);
		// Creates the output folder, which may not exist yet.
		file.getParentFile().mkdirs();
		ImageIO.write(picture, format, file);
		// Returns the bytes as written, so an upload can be compared byte for byte.
		return Files.readAllBytes(file.toPath());
	}
}
