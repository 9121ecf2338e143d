/*
 * Drives the account screens under Robolectric against a local test backend. The tests click real
 * views and then check toasts, the stored preferences and the backend's own user records. Each
 * test starts from the backend's seed state, tries a rejected input first and then a valid one,
 * and waits where the app answers asynchronously. A screen started by another screen is built from
 * the intent that screen queued, and its result is fed back by hand to check how the starting
 * screen handles it.
 */
package com.zenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.base.MyApplication;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.ui.ActivityLogin;
import com.zenronix.app.ui.ActivityMain;
import com.zenronix.app.ui.ActivityNameChange_;
import com.zenronix.app.ui.ActivityPWChange_;
import com.zenronix.app.ui.ActivityRegister;
import com.zenronix.app.ui.ActivityValidate_;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * The account screens: log in, register, forgotten password, change password, change name, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The backend whose records the assertions read directly.
	 */
	private Backend b;

	@Before
	public void setUp() {
		// The backend is started once and reset before each test, so every test sees only the seed
		// user and no leftovers from the tests before it.
		b = Backend.ensureStarted();
		b.reset();
	}

	@After
	public void stopCountdown() throws Exception {
		// the app's 60 s countdown runs on a java.util.Timer thread; stop it so it does not run into later tests
		java.lang.reflect.Field timer = MyApplication.class.getDeclaredField("timer");
		// The field is private, so it is opened through reflection. An application with no timer
		// running leaves it null, and then there is nothing to cancel.
		timer.setAccessible(true);
		Timer running = (Timer) timer.get(RuntimeEnvironment.getApplication());
		if (running != null) {
			running.cancel();
		}
	}

	@Test
	public void loginKeepsTheAccountAcrossRestarts() {
		// A fresh install with nothing saved, so the action bar offers "登录".
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		TextView left = (TextView) main.findViewById(R.id.txv_ab_left);
		assertEquals("登录", left.getText().toString());
		left.performClick();
		ActivityLogin login = start(main, ActivityLogin.class);
		// lastCaptcha is the answer to the captcha issued most recently, so the screen has to have
		// fetched its picture before the field is filled.
		captchaShown(login);

		// Ten digits: the screen rejects the number itself, with a toast, and stays open.
		fill(login, R.id.edt_phone, "1380013800");
		fill(login, R.id.edt_pw, Backend.SEED_PASSWORD);
		fill(login, R.id.edt_capthca, b.lastCaptcha());
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		fill(login, R.id.edt_phone, Backend.SEED_PHONE);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen closes only after the backend has answered, so the test waits until it
		// is finishing.
		TestSupport.idleUntil(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// RESULT_OK tells the main screen, which started login, that an account is now loaded.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// a restart: the process forgets the account, the new main screen reads it back
		((MyApplication) main.getApplication()).setAccount(null);
		// This new main screen can only know the account from what login saved in the preferences.
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// "10001" is the seed user's serial number, the same one that userCenter writes.
		assertEquals("10001", ((MyApplication) again.getApplication()).getAccount().getUser_sn());
		// Once an account is loaded, the left action bar login button is no longer shown.
		assertFalse(again.findViewById(R.id.txv_ab_left).isShown());
	}

	@Test
	public void registerOverHttpsLogsIn() {
		// The controller is kept so that the login screen can be paused, stopped and destroyed at
		// the end.
		ActivityController<ActivityLogin> screen = Robolectric.buildActivity(ActivityLogin.class).setup();
		ActivityLogin login = screen.get();
		captchaShown(login);
		// The right action bar button on the login screen opens registration.
		login.findViewById(R.id.txv_ab_right).performClick();
		ActivityRegister reg = start(login, ActivityRegister.class);
		captchaShown(reg);

		fill(reg, R.id.edt_phone, "13900139000");
		fill(reg, R.id.edt_pw, "abcdef");
		// The two passwords differ in their last letter.
		fill(reg, R.id.edt_pw_confirm, "abcdeg");
		fill(reg, R.id.edt_capthca, b.lastCaptcha());
		reg.findViewById(R.id.btn_submit).performClick();
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		// On a mismatch the screen clears the first password field as well.
		assertEquals("", text(reg, R.id.edt_pw));

		fill(reg, R.id.edt_pw, "abcdef");
		fill(reg, R.id.edt_pw_confirm, "abcdef");
		reg.findViewById(R.id.btn_submit).performClick();
		TestSupport.idleUntil(reg::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Reads the stored password from the backend itself, which proves the password reached the
		// server and not only the app.
		synchronized (b) {
			assertEquals("abcdef", b.state.user("13900139000").pwd);
		}
		UserAccount account = ((MyApplication) reg.getApplication()).getAccount();
		assertEquals("13900139000", account.getUser_name());
		// The registered account is saved to the preferences as JSON that contains the phone
		// number.
		assertTrue(prefs().getString(BaseActivity.KEY_ACCOUNT, "").contains("13900139000"));
		// Hands registration's RESULT_OK back to login, which closes in turn. peek still finds the
		// register intent because start only peeked at it.
		shadowOf(login).receiveResult(shadowOf(login).peekNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		// the finished login screen's banner stops turning with it
		ViewPager banner = (ViewPager) login.findViewById(R.id.vpg_banner);
		screen.pause().stop().destroy();
		// Moves the main looper's clock 20 s ahead, so any banner step that is still posted would
		// run and move the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(0, banner.getCurrentItem());
	}

	@Test
	public void forgottenPasswordCountsDownAndOpensPasswordChange() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.txv_forget).performClick();
		ActivityValidate_ validate = start(login, ActivityValidate_.class);
		Button send = (Button) validate.findViewById(R.id.btn_captcha);

		// Nine digits: rejected before any code is sent, so the button stays enabled.
		fill(validate, R.id.edt_phone, "138001380");
		send.performClick();
		assertEquals("手机号码格式不符", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isEnabled());

		fill(validate, R.id.edt_phone, Backend.SEED_PHONE);
		send.performClick();
		// The button is disabled at once on a valid send, before the countdown text changes.
		assertFalse(send.isEnabled());
		// the countdown (a real-time Timer) shows 60秒, then 59秒 a second later
		TestSupport.idleUntil(() -> send.getText().toString().matches("5\\d秒"));
		assertEquals("验证码已发送到您手机, 请留意短信", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isEnabled());

		// The code the backend holds for the seed phone, as if it had been read from the text
		// message.
		fill(validate, R.id.edt_capthca, b.smsCode(Backend.SEED_PHONE));
		validate.findViewById(R.id.btn_submit).performClick();
		TestSupport.idleUntil(validate::isFinishing);
		// get, unlike peek, takes the intent off the queue; this one opens the password change
		// screen.
		Intent next = shadowOf(validate).getNextStartedActivity();
		assertEquals(ActivityPWChange_.class.getName(), next.getComponent().getClassName());
		ActivityPWChange_ change = Robolectric.buildActivity(ActivityPWChange_.class, next).setup().get();
		// The phone number reaches the password screen through the intent that validation built.
		assertEquals(Backend.SEED_PHONE, text(change, R.id.txv_phone));
	}

	@Test
	public void changePasswordLogsOut() {
		ActivityMain main = userCenter();
		main.findViewById(R.id.txv_change_pw).performClick();
		ActivityPWChange_ change = start(main, ActivityPWChange_.class);
		assertEquals(Backend.SEED_PHONE, text(change, R.id.txv_phone));

		fill(change, R.id.edt_pw, "654321");
		// The confirmation differs in its last digit.
		fill(change, R.id.edt_pw_confirm, "654322");
		change.findViewById(R.id.btn_submit).performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		// On a mismatch this screen clears the confirmation field.
		assertEquals("", text(change, R.id.edt_pw_confirm));

		fill(change, R.id.edt_pw, "654321");
		fill(change, R.id.edt_pw_confirm, "654321");
		change.findViewById(R.id.btn_submit).performClick();
		TestSupport.idleUntil(change::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		synchronized (b) {
			assertEquals("654321", b.state.user(Backend.SEED_PHONE).pwd);
		}
		// Feeds the password screen's RESULT_OK back to the main screen, which logs the user out.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivity(), Activity.RESULT_OK, null);
		assertLoggedOut(main);
	}

	@Test
	public void changeUserName() {
		ActivityMain main = userCenter();
		main.findViewById(R.id.txv_change_name).performClick();
		ActivityNameChange_ change = start(main, ActivityNameChange_.class);

		// Ten digits: the name is checked as a phone number and rejected.
		fill(change, R.id.edt_phone, "1390013900");
		change.findViewById(R.id.btn_submit).performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());

		fill(change, R.id.edt_phone, "13900139001");
		change.findViewById(R.id.btn_submit).performClick();
		TestSupport.idleUntil(change::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		synchronized (b) {
			// The backend is queried by serial number, because the user's name has just changed.
			assertEquals("13900139001", b.state.userBySn("10001").user_name);
		}
		// The loaded account is updated in place, not only on the backend.
		assertEquals("13900139001", ((MyApplication) main.getApplication()).getAccount().getUser_name());
		// a restart reads the saved account back
		((MyApplication) main.getApplication()).setAccount(null);
		// A new main screen reads the saved account into the same application object.
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals("13900139001", ((MyApplication) main.getApplication()).getAccount().getUser_name());
	}

	@Test
	public void logOut() {
		ActivityMain main = userCenter();
		main.findViewById(R.id.btn_logout).performClick();
		assertLoggedOut(main);
	}

	private void assertLoggedOut(ActivityMain main) {
		// Runs the looper's pending work so that the log-out toast and the tab change have taken
		// place.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("账号已成功登出", ShadowToast.getTextOfLatestToast());
		assertNull(((MyApplication) main.getApplication()).getAccount());
		// Logging out removes the saved account, not just the one held in memory.
		assertFalse(prefs().contains(BaseActivity.KEY_ACCOUNT));
		assertEquals("登录", text(main, R.id.txv_ab_left));
		// Collects the texts in the main container to find the hint that FragmentWaitLogin shows.
		assertTrue(TestSupport.texts(main.findViewById(R.id.container), new ArrayList<String>()).contains("请先登录"));
	}

	/** Logged in as the seed user the way the app keeps it, the main screen on its user center tab. */
	private ActivityMain userCenter() {
		// The keys match UserAccount's field names, so the app reads this back as an account.
		prefs().edit().putString(BaseActivity.KEY_ACCOUNT,
				"{\"user_sn\":\"10001\",\"user_name\":\"" + Backend.SEED_PHONE + "\",\"account_remain\":500.0}").commit();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.tabitem_usercenter).performClick();
		// The user center tab loads its view asynchronously, so the test waits for the logout
		// button to exist.
		TestSupport.idleUntil(() -> main.findViewById(R.id.btn_logout) != null);
		return main;
	}

	private static SharedPreferences prefs() {
		// The app's own preferences file, read through the same name and mode.
		return RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.PREF, Context.MODE_PRIVATE);
	}

	/** The screen the given one started, built from its intent. */
	private static <T extends Activity> T start(Activity from, Class<T> type) {
		// peek leaves the intent queued, so a later peek can still find it to deliver a result.
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The new screen is built from the started intent, so it receives the extras that its
		// starter put in.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Waits for the captcha picture, which the screen shows once it has the captcha's answer. */
	private static void captchaShown(Activity screen) {
		ImageView captcha = (ImageView) screen.findViewById(R.id.imv_capthca);
		// Waits until the image view has a drawable, which the screen sets once the captcha has
		// arrived.
		TestSupport.idleUntil(() -> captcha.getDrawable() != null);
	}

	/**
	 * setText replaces the field's whole content, so calling fill again overwrites an earlier
	 * value.
	 */
	private static void fill(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	/**
	 * Returns the view's current text as a String, so an empty field gives "".
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
