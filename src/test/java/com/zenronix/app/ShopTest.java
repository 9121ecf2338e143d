/*
 * Exercises the shop side of the app under Robolectric against the shared in-process Backend:
 * package details with paged reviews, the cart held by MyApplication, mixed balance and Alipay
 * payment, and buying recharge cards. Each test resets the backend and drives screens through
 * clicks and touch events. It follows started Intents by building the next activity with start()
 * or from the payment intents directly. Assertions read both what the screens show, through
 * shown() and text(), and the backend's state, which is only touched while holding b's monitor.
 */
package com.zenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenronix.app.base.MyApplication;
import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.ui.ActivityCart;
import com.zenronix.app.ui.ActivityLogin;
import com.zenronix.app.ui.ActivityMain;
import com.zenronix.app.ui.ActivityMixPay;
import com.zenronix.app.ui.ActivityPayCard;
import com.zenronix.app.ui.ActivityPkgDescription;
import com.zenronix.app.ui.ActivityUserPkgsList;
import com.zenronix.app.utils.JsonUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import us.feras.ecogallery.EcoGallery;

/** The shop screens: package details, the cart, paying for packages, recharge cards. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	private Backend b;
	/**
	 * The application that holds the cart, shared by every activity the test builds.
	 */
	private MyApplication app;

	@Before
	public void setUp() {
		b = Backend.ensureStarted();
		b.reset();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void packageDetailsShowReviewsInPagesAndAddToTheCart() {
		ActivityPkgDescription desc = openSecondPackage();
		PullToRefreshListView prl = (PullToRefreshListView) desc.findViewById(R.id.prl_comments);
		ListView list = prl.getRefreshableView();
		View south = desc.findViewById(R.id.pannel_south);
		settle();
		// Waits until the price, the header row and the first page's reviews (scores, masked
		// phone, text) are all shown.
		TestSupport.idleUntil(() -> text(south, R.id.south_price).equals("298元/3次") && shown(list).contains("精油SPA套餐  298元/3次")
				&& shown(list).containsAll(Arrays.asList("11", "37", "139****1000", "手法专业, 很舒服。")));
		assertEquals("精油SPA套餐", text(south, R.id.south_pkname));

		pullUp(prl); // the second page holds the eleventh review
		TestSupport.idleUntil(() -> toEnd(list).contains("139****1010"));
		// A third page is empty: the toast says there are no reviews, no rows are added, and the
		// buy panel stays visible.
		pullUp(prl);
		TestSupport.idleUntil(() -> "暂无评论...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, south.getVisibility());
		// Adding puts the package in the cart at once and toasts; the badge count follows only
		// after the looper runs.
		south.findViewById(R.id.btn_add_stay).performClick();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		TestSupport.idleUntil(() -> text(desc, R.id.indictor_ab_right).equals("1"));

		((EcoGallery) desc.findViewById(R.id.gly_services)).setSelection(0, true);
		// Selecting the first gallery entry switches to 面部补水护理. After settle() its price and its
		// own reviews replace the others: 1001 is present but 1002 is not.
		settle();
		TestSupport.idleUntil(() -> shown(list).contains("面部补水护理  98元/1次"));
		assertEquals("98元/1次", text(south, R.id.south_price));
		List<String> reviews = toEnd(list);
		assertTrue(reviews.contains("139****1001") && !reviews.contains("139****1002"));
		// Add-and-go adds this package too and opens the cart; the badge counts two distinct
		// packages.
		south.findViewById(R.id.btn_add_go).performClick();
		TestSupport.idleUntil(() -> text(desc, R.id.indictor_ab_right).equals("2"));
		assertEquals(ActivityCart.class.getName(), shadowOf(desc).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList("面部补水护理", "精油SPA套餐"), names());
	}

	@Test
	public void packageWithoutItsServiceListShowsThePriceAlone() {
		synchronized (b) {
			b.state.pkg("1").serviceBaseList = null;
		}
		ActivityPkgDescription desc = openSecondPackage();
		ListView list = ((PullToRefreshListView) desc.findViewById(R.id.prl_comments)).getRefreshableView();
		settle();
		long end = System.currentTimeMillis() + 500; // the package's own answer comes beside the reviews
		TestSupport.idleUntil(() -> shown(list).contains("139****1000") && System.currentTimeMillis() > end);
		// Without a service list, both the header and the price show the price alone, with no
		// count suffix.
		assertTrue(shown(list).toString(), shown(list).contains("精油SPA套餐  298元"));
		assertEquals("298元", text(desc.findViewById(R.id.pannel_south), R.id.south_price));
	}

	@Test
	public void cartCountsSurviveARestartAndCheckoutAsksForLogin() {
		// Three adds of two packages: the badge counts distinct packages, so it reads 2.
		ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
		app.addService(pkg("2"));
		app.addService(pkg("2"));
		app.addService(pkg("1"));
		TestSupport.idleUntil(() -> text(first.get(), R.id.indictor_ab_right).equals("2"));
		first.pause().stop().destroy();
		app.removeAllSerivces(); // a new process starts with an empty cart
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The new main activity shows 2 again, so the counts come back even though the in-memory
		// cart was emptied.
		TestSupport.idleUntil(() -> text(main, R.id.indictor_ab_right).equals("2"));

		main.findViewById(R.id.btn_ab_right).performClick();
		ActivityCart cart = start(main, ActivityCart.class);
		ViewGroup table = (ViewGroup) cart.findViewById(R.id.tbl_cart);
		// 196 is 2 × 98 for the face care package; the total 494 is 196 + 298.
		assertEquals(Arrays.asList("套餐", "数量", "操作", "面部补水护理", "196 元", "2", "删除", "精油SPA套餐", "298 元", "1", "删除"),
				shown(table));
		assertEquals("合计: 494 元", text(cart, R.id.txv_total));

		// Children 2 and 4 hold the two package rows. One more SPA (2 × 298 = 596) and one less
		// face care (98) make 694.
		table.getChildAt(4).findViewById(R.id.imb_add).performClick();
		table.getChildAt(2).findViewById(R.id.imb_minus).performClick();
		assertEquals(Arrays.asList("面部补水护理", "98 元", "1", "删除", "精油SPA套餐", "596 元", "2", "删除"), shown(table).subList(3, 11));
		assertEquals("合计: 694 元", text(cart, R.id.txv_total));
		// Deleting asks first; confirm() presses the positive button and runs the looper.
		table.getChildAt(2).findViewById(R.id.btn_delete).performClick();
		confirm();
		assertEquals(Arrays.asList("套餐", "数量", "操作", "精油SPA套餐", "596 元", "2", "删除"), shown(table));
		assertEquals("合计: 596 元", text(cart, R.id.txv_total));

		// Checkout without a login toasts and starts the login screen.
		cart.findViewById(R.id.btn_payment).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityLogin.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

		cart.findViewById(R.id.txv_ab_right).performClick(); // 清空
		confirm();
		assertEquals(Arrays.asList("当前购物车为空"), shown(table));
		assertEquals("合计: 0 元", text(cart, R.id.txv_total));
		// Emptying the cart also brings the home badge to 0.
		TestSupport.idleUntil(() -> text(main, R.id.indictor_ab_right).equals("0"));
	}

	@Test
	public void payForPackagesMixedGoesToUnpaidAlipayThenBalancePays() {
		// The cart holds one face care (98) and two SPA (2 × 298), 694 in all.
		app.addService(pkg("2"));
		app.addService(pkg("1"));
		app.addService(pkg("1"));
		ActivityCart cart = Robolectric.buildActivity(ActivityCart.class).setup().get();
		cart.userLogin(account());
		// Payment opens for a result. The test builds it from that intent and later hands the
		// result back to the cart.
		cart.findViewById(R.id.btn_payment).performClick();
		ShadowActivity.IntentForResult payIntent = shadowOf(cart).getNextStartedActivityForResult();
		ActivityMixPay pay = Robolectric.buildActivity(ActivityMixPay.class, payIntent.intent).setup().get();
		View balance = pay.findViewById(R.id.item_balance), alipay = pay.findViewById(R.id.item_alipay);
		TestSupport.idleUntil(() -> text(balance, R.id.txv_title).equals("账户余额: 500.00 元"));

		// Submitting with no method chosen is refused.
		pay.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择支付方法", ShadowToast.getTextOfLatestToast());
		balance.performClick(); // 694 due, 500 in the account: the rest goes to Alipay
		assertEquals("支付 500.00 元", text(balance, R.id.txv_count));
		assertEquals("支付 194.00 元", text(alipay, R.id.txv_count));
		pay.findViewById(R.id.btn_submit).performClick();
		// The Alipay part ends as cancelled by the user. The charge record stays NOPAY for 694 and
		// the cart is unchanged. The balance is then raised so that the next try can pay
		// everything from it.
		TestSupport.idleUntil(() -> "支付失败, 用户中途取消".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, app.getServices().size());
		synchronized (b) {
			assertEquals("NOPAY", b.state.charges.get(0).charge_state);
			assertEquals(694, b.state.charges.get(0).charge_fee);
			b.state.userBySn("10001").account_remain = 1000;
		}
		assertFalse(pay.isFinishing());

		pay.findViewById(R.id.btn_ab_right).performClick(); // refresh the balance
		TestSupport.idleUntil(() -> text(balance, R.id.txv_title).equals("账户余额: 1000.00 元"));
		// Once the balance covers all 694, choosing one method clears the other, so whichever is
		// chosen takes the whole amount.
		balance.performClick();
		alipay.performClick();
		assertEquals("", text(balance, R.id.txv_count));
		assertEquals("支付 694.00 元", text(alipay, R.id.txv_count));
		balance.performClick();
		assertEquals("支付 694.00 元", text(balance, R.id.txv_count));
		assertEquals("", text(alipay, R.id.txv_count));
		pay.findViewById(R.id.btn_submit).performClick();
		TestSupport.idleUntil(pay::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		synchronized (b) {
			assertEquals("PAYED", b.state.charges.get(0).charge_state);
			// 1000 − 694 leaves 306.
			assertEquals(306, b.state.userBySn("10001").account_remain, 0.001);
			assertEquals(4, b.state.userPkgs.size());
		}

		// The OK result empties the cart, finishes it and opens the user's package list.
		shadowOf(cart).receiveResult(payIntent.intent, Activity.RESULT_OK, null);
		assertTrue(app.getServices().isEmpty());
		assertTrue(cart.isFinishing());
		assertEquals(ActivityUserPkgsList.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rechargeCardNeedsLoginAndLeavingUnpaidCancelsTheChargeRecord() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.tabitem_charge).performClick();
		// The charge tab's cards come from the backend; four cards mean the page has loaded.
		TestSupport.idleUntil(() -> main.findViewById(R.id.panel_cards) != null
				&& ((ViewGroup) main.findViewById(R.id.panel_cards)).getChildCount() == 4);
		ViewGroup cards = (ViewGroup) main.findViewById(R.id.panel_cards);
		assertEquals(Arrays.asList("￥2000", "送 400", "购买", "￥1000", "送 150", "购买", "￥500", "送 50", "购买", "￥200", "送 10", "购买"),
				shown(cards));
		// Child 2 is the third card: 500 with 50 extra.
		View buy = cards.getChildAt(2).findViewById(R.id.btn_charge);
		buy.performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// After login the same button creates a NOPAY recharge record before the pay screen
		// starts, so the record is read once a start is pending.
		main.userLogin(account());
		buy.performClick();
		TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		String sn;
		synchronized (b) {
			sn = b.state.charges.get(0).charge_sn;
			assertEquals("NOPAY RECHARGE 500", b.state.charges.get(0).charge_state + " " + b.state.charges.get(0).busi_name + " "
					+ b.state.charges.get(0).charge_fee);
		}
		ActivityController<ActivityPayCard> payCard = Robolectric.buildActivity(ActivityPayCard.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ActivityPayCard pay = payCard.get();
		assertEquals("支付金额 500 元 ", text(pay, R.id.txv_fee));
		assertEquals("交易流水号: " + sn, text(pay, R.id.txv_charge_sn));
		ImageView captcha = (ImageView) pay.findViewById(R.id.imv_capthca);
		// Waits for the captcha image; its text comes from the backend through lastCaptcha().
		TestSupport.idleUntil(() -> captcha.getDrawable() != null);

		((EditText) pay.findViewById(R.id.edt_capthca)).setText(b.lastCaptcha());
		// With the captcha filled but no phone, the pay button asks for the phone.
		pay.findViewById(R.id.btn_alipay).performClick();
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.edt_phone)).setText(Backend.SEED_PHONE);
		pay.findViewById(R.id.btn_alipay).performClick();
		TestSupport.idleUntil(() -> "支付失败, 用户中途取消".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pay.isFinishing());

		// The left title button finishes the screen. Destroying it then leaves the unpaid charge
		// in state CANCEL, which the wait below reads.
		pay.findViewById(R.id.txv_ab_left).performClick();
		assertTrue(pay.isFinishing());
		payCard.pause().stop().destroy();
		TestSupport.idleUntil(() -> {
			synchronized (b) {
				return "CANCEL".equals(b.state.charge(sn).charge_state);
			}
		});
	}

	private ServicePackageConfig pkg(String sn) {
		synchronized (b) {
			// A ServicePackageConfig rebuilt from the state's package JSON, so the app gets its
			// own object rather than the backend's.
			return JsonUtil.jsonToBean(JsonUtil.objectToJson(b.state.pkg(sn)), ServicePackageConfig.class);
		}
	}

	private UserAccount account() {
		synchronized (b) {
			// The seed user rebuilt as a UserAccount from its JSON, for userLogin.
			return JsonUtil.jsonToBean(JsonUtil.objectToJson(b.state.user(Backend.SEED_PHONE)), UserAccount.class);
		}
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		// Names follow the order of the cart map's key set.
		for (ServicePackageConfig p : app.getServices().keySet()) {
			names.add(p.getPkg_name());
		}
		return names;
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for a second: the gallery tells its selection 300 ms after its layout. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Scrolls the list to its last row like a user's swipes; gives the texts then shown. */
	private static List<String> toEnd(ListView list) {
		// Scrolls by half-heights until the last row is visible, at most 20 times, so a list that
		// keeps growing cannot stall the test.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		return shown(list);
	}

	/** Drags the list up at its end, as a user loads the next page. */
	private static void pullUp(PullToRefreshListView prl) {
		toEnd(prl.getRefreshableView());
		float x = prl.getWidth() / 2f, y = prl.getHeight() - 10f;
		long t = SystemClock.uptimeMillis();
		// After scrolling to the end: DOWN 10 px above the bottom, moves up 40 and 80 px and on to
		// y=10, then UP there.
		float[][] steps = { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y - 40 }, { MotionEvent.ACTION_MOVE, y - 80 },
				{ MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_UP, 10 } };
		for (float[] step : steps) {
			prl.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], x, step[1], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The home grid's second tile (精油SPA套餐) opens its details. */
	private static ActivityPkgDescription openSecondPackage() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		GridLayout grid = (GridLayout) main.findViewById(R.id.panel_mainpage_items);
		// The grid fills from the backend; five tiles mean it has loaded, and child 1 is the
		// second tile.
		TestSupport.idleUntil(() -> grid.getChildCount() == 5);
		grid.getChildAt(1).performClick();
		return start(main, ActivityPkgDescription.class);
	}

	private static <T extends Activity> T start(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails with the expected class name before building if the screen started some other
		// activity.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static List<String> shown(View view) {
		// Collects every text under the view into a fresh list, which the assertions compare as a
		// whole.
		return TestSupport.texts(view, new ArrayList<String>());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
