/*
 * Drives the main activity under Robolectric against a Backend reset before each test. It covers
 * the home tab's grid, ads, poster pager and cart badge, the update dialog in its optional and
 * forced forms, tab switching with login, the double back exit, sharing, and a refused package
 * request. Most tests begin with startAndLoad, which waits until the grid's last tile and the
 * update AlertDialog are both present, so later steps can read the latest dialog directly. The
 * main looper only runs when idle, idleFor or TestSupport.idleUntil pumps it, so posted work waits
 * for the test.
 */
package com.zenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenronix.app.base.MyApplication;
import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.ui.ActivityCart;
import com.zenronix.app.ui.ActivityLogin;
import com.zenronix.app.ui.ActivityMain;
import com.zenronix.app.ui.FragmentCharge;
import com.zenronix.app.ui.FragmentHomePage;
import com.zenronix.app.ui.FragmentShare;
import com.zenronix.app.ui.FragmentUserCenter;
import com.zenronix.app.ui.FragmentWaitLogin;
import com.zenronix.app.utils.JsonUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Start and home tab, the update check, the tabs and back twice, share, and a refused request. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Comes from ensureStarted, so its state outlives a single test; seed resets it before each
	 * test and answerAgain clears its refuse flag after each one.
	 */
	private Backend backend;

	@Before
	public void seed() {
		backend = Backend.ensureStarted();
		backend.reset();
	}

	@After
	public void answerAgain() {
		// Cleared after every test, not only the one that sets it, so a failed assertion in
		// refusedPackageListEndsInHomeTabError cannot leave later tests facing refused requests.
		backend.refuse = false;
	}

	@Test
	public void startShowsSortedPackagesAdsLoginAndCart() {
		ActivityMain main = startAndLoad();
		// Five tiles: the packages in their sorted order, then the in-shop booking tile last.
		assertEquals(Arrays.asList("面部补水护理", "精油SPA套餐", "产后修复疗程", "美甲护理套餐", "下店预约"),
				texts(main.findViewById(R.id.panel_mainpage_items)));
		int[] ads = { R.id.imv_ad1, R.id.imv_ad2, R.id.imv_ad3, R.id.imv_ad4 };
		// The loading and failure placeholders are compared by bitmap identity, so an ad counts as
		// loaded only when it shows some other bitmap.
		Bitmap loading = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.ic_loading)).getBitmap();
		Bitmap failed = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.ic_fail)).getBitmap();
		Set<Integer> colours = new HashSet<Integer>();
		// Repeats until all four ads show loaded bitmaps with four different centre pixel colours.
		// The set is cleared on each pass so a partial count never carries over.
		TestSupport.idleUntil(() -> {
			colours.clear();
			for (int id : ads) {
				Drawable shown = ((ImageView) main.findViewById(id)).getDrawable();
				Bitmap b = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
				if (b != null && b != loading && b != failed) {
					colours.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
				}
			}
			return colours.size() == 4;
		});
		ViewPager posters = (ViewPager) main.findViewById(R.id.vpg_poster);
		assertEquals(0, posters.getCurrentItem());
		// Five seconds of looper time moves the poster pager from page 0 to page 1; a plain idle
		// would not advance the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, posters.getCurrentItem());
		TextView login = (TextView) main.findViewById(R.id.txv_ab_left);
		TextView badge = (TextView) main.findViewById(R.id.indictor_ab_right);
		assertEquals(View.VISIBLE, login.getVisibility());
		assertEquals("登录", login.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("0", badge.getText().toString());
		// Adding one package to the application's services raises the badge from 0 to 1 after an
		// idle, so the badge follows the shared service list.
		ServicePackageConfig pkg = new ServicePackageConfig();
		pkg.setSort_order("1");
		((MyApplication) main.getApplication()).addService(pkg);
		idle();
		assertEquals("1", badge.getText().toString());
		// getNextStartedActivity consumes the queued intent, so the cart check below sees only the
		// intent started by its own click.
		login.performClick();
		assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_ab_right).performClick();
		assertEquals(ActivityCart.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateDownloadShowsProgressThenFails() {
		ActivityMain main = startAndLoad();
		// startAndLoad guarantees the latest dialog is a showing AlertDialog and not a
		// ProgressDialog.
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(update.getWindow().getDecorView()).contains("发现新版本: 1.1"));
		assertEquals("稍后更新", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts a download, and after one idle its ProgressDialog is the
		// latest dialog.
		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(download.getWindow().getDecorView()).contains("正在下载..."));
		TestSupport.idleUntil(() -> !download.isShowing());
		// The bar reaches 100 yet the download still ends with the 下载出错 toast, and with
		// config_state as seeded the activity stays open.
		assertEquals(100, download.getProgress());
		assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void updateLaterKeepsAppForcedCloseEndsIt() {
		ActivityMain main = startAndLoad();
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE, "稍后更新");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
		// Changed under the Backend's lock. With config_state YES the next start offers 关闭程序 as
		// the negative button, and that button finishes the activity.
		synchronized (backend) {
			backend.state.version.config_state = "YES";
		}
		main = startAndLoad();
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE, "关闭程序");
		assertTrue(main.isFinishing());
	}

	@Test
	public void updateOfOtherSignerFailsSameSignerOpensInstallerForcedThenCloses() {
		ActivityMain first = startAndLoad();
		// The installed app gets one signature and the downloaded archive a different one, so the
		// first download must end in the error toast with no installer started.
		Signature key = new Signature("0a1b2c3d");
		shadowOf(first.getPackageManager()).getInternalMutablePackageInfo(first.getPackageName()).signatures = new Signature[] { key };
		String apk = new File(Environment.getExternalStorageDirectory(), "shopapp.apk").getAbsolutePath();
		PackageInfo archive = new PackageInfo();
		archive.packageName = first.getPackageName();
		archive.signatures = new Signature[] { new Signature("0a1b2c3e") };
		shadowOf(first.getPackageManager()).setPackageArchiveInfo(apk, archive);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE, "立刻更新");
		TestSupport.idleUntil(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(first).getNextStartedActivityForResult());
		synchronized (backend) {
			backend.state.version.config_state = "YES";
		}
		// Second round: a forced update with an archive signed like the installed app, so the
		// installer is started for a result.
		ActivityMain main = startAndLoad();
		archive.signatures = new Signature[] { key };
		shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk, archive);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE, "立刻更新");
		// Uses peek so the intent stays queued for the get call on the next line.
		TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent install = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk, install.getData().getPath());
		assertFalse(main.isFinishing());
		// Cancelling the installer during a forced update finishes the main activity.
		shadowOf(main).receiveResult(install, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void tabsShowTheirScreensUserCenterAsksLoginBackTwiceExits() {
		ActivityMain main = startAndLoad();
		ViewPager posters = (ViewPager) main.findViewById(R.id.vpg_poster);
		main.findViewById(R.id.tabitem_charge).performClick();
		// Waits for the charge tab's ￥2000 text, which appears only once its content has loaded.
		TestSupport.idleUntil(() -> texts(main.findViewById(R.id.container)).contains("￥2000"));
		assertTrue(shown(main) instanceof FragmentCharge);
		// the home tab's posters stop turning once its view is gone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Still 0 after the same five seconds that turned the pager to page 1 in the home screen
		// test.
		assertEquals(0, posters.getCurrentItem());
		main.findViewById(R.id.tabitem_share).performClick();
		idle();
		assertTrue(shown(main) instanceof FragmentShare);
		main.findViewById(R.id.tabitem_usercenter).performClick();
		idle();
		assertTrue(shown(main) instanceof FragmentWaitLogin);
		assertEquals(Arrays.asList("请先登录"), texts(main.findViewById(R.id.container)));
		// Opening the user center tab while logged out queued the login screen; logIn consumes
		// that intent and answers RESULT_OK.
		logIn(main);
		assertTrue(shown(main) instanceof FragmentUserCenter);
		// Logging out before going home makes the action bar's left text start the login screen
		// again in the next step.
		main.findViewById(R.id.btn_logout).performClick();
		main.findViewById(R.id.tabitem_main).performClick();
		idle();
		assertTrue(shown(main) instanceof FragmentHomePage);
		// logged in from the home tab's action bar, the user center's tab is the checked one
		main.findViewById(R.id.txv_ab_left).performClick();
		logIn(main);
		assertTrue(shown(main) instanceof FragmentUserCenter);
		assertEquals(R.id.tabitem_usercenter, ((RadioGroup) main.findViewById(R.id.tabbar)).getCheckedRadioButtonId());
		main.findViewById(R.id.tabitem_main).performClick();
		idle();
		assertTrue(shown(main) instanceof FragmentHomePage);
		// The first back press only toasts. The second comes with no looper time passing in
		// between and finishes the activity.
		pressBack(main);
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void shareBySmsAndToInstalledAppsOnly() {
		ActivityMain main = startAndLoad();
		main.findViewById(R.id.tabitem_share).performClick();
		idle();
		String text = main.getString(R.string.share_content);
		// SMS sharing needs no installed app: it starts an intent typed for the SMS composer, with
		// the share text in sms_body.
		main.findViewById(R.id.txv_mms_share).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(text, sms.getStringExtra("sms_body"));
		// With that app's package absent, the click only toasts and starts nothing.
		main.findViewById(R.id.txv_weibo_share).performClick();
		assertEquals("未安装新浪微博...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Registering a bare PackageInfo under the package name is enough for the share intent to
		// be aimed at it.
		shadowOf(main.getPackageManager()).installPackage(wechat);
		main.findViewById(R.id.txv_weixin_share).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.tencent.mm", share.getPackage());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refusedPackageListEndsInHomeTabError() {
		// Set before the activity is built, so even the first package request is refused.
		backend.refuse = true;
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		TestSupport.idleUntil(() -> ShadowToast.showedToast("加载套餐失败, 请重试"));
		// After the failure toast the grid has no children at all, not even the booking tile.
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.panel_mainpage_items)).getChildCount());
	}

	/** Starts the app and waits for the package grid and the update dialog. */
	private static ActivityMain startAndLoad() {
		// The ProgressDialog exclusion matters because ProgressDialog extends AlertDialog. Waiting
		// for the last tile's text means the whole grid is built.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		View grid = main.findViewById(R.id.panel_mainpage_items);
		TestSupport.idleUntil(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return texts(grid).contains("下店预约") && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
		});
		return main;
	}

	/**
	 * Checks the button's label before clicking, so a test fails plainly when the latest dialog is
	 * not the expected one; it then runs whatever the click posted.
	 */
	private static void clickDialogButton(int which, String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		idle();
	}

	/** The login screen's success: the account kept, RESULT_OK back to the main screen. */
	private static void logIn(ActivityMain main) {
		// Takes the queued login intent, so it must follow the click or tab switch that started
		// the login screen.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		// Hands the activity an account directly instead of going through the login screen's
		// exchange, with the Backend's seed phone as user name.
		main.userLogin(JsonUtil.jsonToBean("{\"user_sn\":\"10001\",\"user_name\":\"" + Backend.SEED_PHONE + "\"}", UserAccount.class));
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		idle();
	}

	private static void pressBack(ActivityMain main) {
		// Sends a complete press, down then up, as the hardware key does.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static Fragment shown(ActivityMain main) {
		// The fragment in the container is the screen of the current tab.
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static List<String> texts(View view) {
		return TestSupport.texts(view, new ArrayList<String>());
	}

	private static void idle() {
		// Runs only tasks already due and does not move the clock, so timed work such as the
		// poster turn needs idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
