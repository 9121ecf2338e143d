/*
 * Checks the rules individual screens rest on, under Robolectric against a Backend reset before
 * each test. These are the cart's counting, totals and persistence; payment answer parsing; the
 * state and action each home-visit, in-shop and history row shows; the booking time picker's
 * range; default review text; and area filtering of shops. Screens reached by intent are built
 * from the intent the previous screen queued, and list rows are read straight from the adapter
 * inside each pull-to-refresh list. Test data goes into the Backend's state under its lock before
 * the screen that loads it is built.
 */
package com.zenronix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenronix.app.base.MyApplication;
import com.zenronix.app.billing.Result;
import com.zenronix.app.entities.HomeRecordDetail;
import com.zenronix.app.entities.Provider;
import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.entities.UserServicePkgVo;
import com.zenronix.app.ui.ActivityCart;
import com.zenronix.app.ui.ActivityComment;
import com.zenronix.app.ui.ActivityHistory;
import com.zenronix.app.ui.ActivityInshopBooking;
import com.zenronix.app.ui.ActivityMain;
import com.zenronix.app.ui.ActivityPkgDescription;
import com.zenronix.app.ui.ActivityPkgDetailsList;
import com.zenronix.app.ui.ActivityShopList;
import com.zenronix.app.ui.ActivityUserInshopsList;
import com.zenronix.app.ui.widgets.AreaPickerDialog;
import com.zenronix.app.utils.JsonUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;

/** The rules the screens rest on, one group of related cases per test. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static final String SPA = "精油SPA套餐", FACE = "面部补水护理"; // 298 and 98 元, home tiles 1 and 0
	private Backend b;

	@Before
	public void setUp() {
		b = Backend.ensureStarted();
		b.reset();
	}

	@Test
	public void cartCountsDistinctPackagesTellsTheBadgeAndSurvivesRestart() {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityController<ActivityPkgDescription> desc = tile(main.get(), 1);
		// Adding the same package twice still counts it once, so the badge reads 1; a second,
		// different package makes it 2.
		desc.get().findViewById(R.id.btn_add_stay).performClick();
		desc.get().findViewById(R.id.btn_add_stay).performClick();
		idle();
		assertEquals("1", badge(desc.get()));
		// The description screen is torn down before the next tile opens a new one.
		desc.pause().stop().destroy();
		desc = tile(main.get(), 0);
		desc.get().findViewById(R.id.btn_add_stay).performClick();
		idle();
		assertEquals("2", badge(desc.get()));
		desc.pause().stop().destroy();

		// restart: the main screen saves the cart as it goes; the new process starts empty
		main.pause().stop().destroy();
		// Empties the in-memory service list, so a badge of 2 after the rebuild can only come from
		// what the main screen saved.
		app().getServices().clear();
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals("2", badge(main.get()));
		ActivityController<ActivityPkgDescription> face = tile(main.get(), 0);
		face.get().findViewById(R.id.btn_add_go).performClick();
		// Paused rather than destroyed, so it can be resumed after the cart is finished, as when
		// returning from the cart.
		face.pause();
		ActivityCart cart = next(face.get(), ActivityCart.class);
		TableLayout table = (TableLayout) cart.findViewById(R.id.tbl_cart);
		assertEquals("2", text(row(table, SPA), R.id.edt_count));
		assertEquals("2", text(row(table, FACE), R.id.edt_count));
		// Two of each: 2 × 298 + 2 × 98 = 792. One SPA fewer gives 298 + 196 = 494, and without
		// SPA 196 remains.
		assertEquals("合计: 792 元", shown(cart, R.id.txv_total));

		row(table, SPA).findViewById(R.id.imb_minus).performClick();
		assertEquals("1", text(row(table, SPA), R.id.edt_count));
		assertEquals("合计: 494 元", shown(cart, R.id.txv_total));
		// At a count of 1, minus asks for confirmation, and confirming removes the row, so row
		// returns null.
		row(table, SPA).findViewById(R.id.imb_minus).performClick();
		confirm();
		assertNull(row(table, SPA));
		assertEquals("合计: 196 元", shown(cart, R.id.txv_total));
		// Delete also asks first; confirming empties both the table and the application's service
		// list.
		row(table, FACE).findViewById(R.id.btn_delete).performClick();
		confirm();
		assertEquals("合计: 0 元", shown(cart, R.id.txv_total));
		assertTrue(app().getServices().isEmpty());
		cart.finish();
		// Resuming the description screen after the cart closes refreshes its badge to 0.
		face.resume();
		idle();
		assertEquals("0", badge(face.get()));

		face.get().findViewById(R.id.btn_add_go).performClick();
		// The action bar's right button clears the whole cart once confirmed.
		next(face.get(), ActivityCart.class).findViewById(R.id.txv_ab_right).performClick(); // 清空
		confirm();
		assertTrue(app().getServices().isEmpty());
		assertEquals("0", badge(face.get()));
	}

	@Test
	public void payAnswerGivesMessageAndCodeAndMalformedOnesAreRefused() {
		for (String known : new String[] { "9000 支付成功", "8000 正在处理中", "4000 订单支付失败", "6001 用户中途取消", "6002 网络连接出错" }) {
			String[] k = known.split(" ");
			// Each known code gets its fixed message even with an empty memo; getResultStatus
			// returns the message first and the code second.
			assertArrayEquals(new String[] { k[1], k[0] }, status("resultStatus={" + k[0] + "};memo={};result={}"));
		}
		// An unknown code takes its message from memo, or 未知错误 when memo is empty.
		assertArrayEquals(new String[] { "系统繁忙", "7001" }, status("resultStatus={7001};memo={系统繁忙};result={}"));
		assertArrayEquals(new String[] { "未知错误", "7001" }, status("resultStatus={7001};memo={};result={}"));
		// null, an empty string, an answer without resultStatus and an unclosed brace must each
		// make parseResult throw IllegalArgumentException.
		for (String bad : new String[] { null, "", "memo={支付成功};result={}", "resultStatus={9000" }) {
			try {
				new Result(bad).parseResult();
				fail("accepted: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void homeVisitRowsOfferTheActionOfTheirState() {
		// Copied through JSON, so the detail list can grow without touching the Backend's state.
		UserServicePkgVo pkg = JsonUtil.jsonToBean(JsonUtil.objectToJson(b.state.userPkgs.get(0)), UserServicePkgVo.class);
		List<HomeRecordDetail> details = pkg.getUserHomeRecordDetailVoList(); // seed: OVER, BOOKING, PAYED, none rated
		// Appends rated copies of the first two details, giving five rows: OVER, BOOKING and PAYED
		// unrated, then OVER and BOOKING rated.
		for (int i = 0; i < 2; i++) {
			HomeRecordDetail rated = JsonUtil.jsonToBean(JsonUtil.objectToJson(details.get(i)), HomeRecordDetail.class);
			rated.setEval_score("4");
			details.add(rated);
		}
		Intent in = new Intent(app(), ActivityPkgDetailsList.class).putExtra(ActivityPkgDetailsList.ARG_SERVICE_PKG, pkg);
		Activity screen = Robolectric.buildActivity(ActivityPkgDetailsList.class, in).setup().get();
		ListView list = list(screen, R.id.prl_details);
		// as ActivityPkgDetailsList acts: 1 book, 2 review, 3 menu, 4 edit, 0 none
		String[] labels = { "评价", "修改|评价", "马上预约", "已完成", "修改" };
		// Traced: OVER unrated offers review (2), BOOKING unrated offers the menu (3), PAYED
		// offers booking (1), OVER rated offers nothing (0), and BOOKING rated offers edit (4).
		int[] flags = { 2, 3, 1, 0, 4 };
		View row = null;
		for (int i = 0; i < labels.length; i++) {
			// Passing the previous row back as convertView also checks that a recycled row is
			// fully reset for its new state.
			row = inner(list).getView(i, row, list);
			assertEquals(labels[i], text(row, R.id.txv_status));
			assertEquals(flags[i], row.getTag(R.id.key_flag));
			// The rating bar shows only on the two rated rows, indexes 3 and 4.
			assertEquals(i < 3 ? View.GONE : View.VISIBLE, row.findViewById(R.id.rtb_eval).getVisibility());
		}
	}

	@Test
	public void inshopRowsOfferTheActionOfTheirState() {
		login();
		// Every added booking is dated one day ahead, so only its book_state decides how it shows.
		State.Booking[] added = JsonUtil.jsonToBean("[{book_state:BOOKING},{book_state:OVER},{book_state:CANCEL},"
				+ "{book_state:EVAL,evaluate:4}]", State.Booking[].class); // after the seed's passed one: DONE
		synchronized (b) {
			for (State.Booking k : added) {
				// Each takes the first seed booking's user_sn, so all of them appear in the
				// logged-in user's list.
				k.user_sn = b.state.bookings.get(0).user_sn;
				k.book_time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(System.currentTimeMillis() + 24 * 3600000L);
				b.state.bookings.add(k);
			}
		}
		Activity screen = Robolectric.buildActivity(ActivityUserInshopsList.class).setup().get();
		ListView list = list(screen, R.id.prl_inshops);
		// Waits for the seed booking plus the four added ones.
		TestSupport.idleUntil(() -> inner(list).getCount() == 5);
		String[] expected = { "DONE=评价 >", "BOOKING=取消|评价 >", "OVER=已过期", "CANCEL=已取消", "EVAL=已评价" };
		View row = null;
		for (int i = 0; i < expected.length; i++) {
			row = inner(list).getView(i, row, list);
			// The tag holds the booking state name and the indicator holds the action text shown
			// for it.
			assertEquals(expected[i], row.getTag(R.id.key_flag) + "=" + text(row, R.id.txv_indictor));
		}
		// After the loop, row is the EVAL row, whose stored evaluate of 4 shows as the rating.
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.rtb_rating)).getRating(), 0f);
	}

	@Test
	public void historyRowsSignSpendingAndNameThePayType() {
		login();
		// Five PAYED charges, one per business name and pay type, are inserted at the head of the
		// list in order, so they are the first five rows.
		State.Charge[] added = JsonUtil.jsonToBean("[{busi_name:PAY_BOOK,pay_type:ACCT,charge_fee:298},{busi_name:RECHARGE,"
				+ "pay_type:ZFB,charge_fee:200},{busi_name:PAY_SERVICE,pay_type:WY,charge_fee:50},{busi_name:PAY_GOODS,"
				+ "pay_type:HAND,charge_fee:30},{busi_name:RECHARGE,pay_type:POS,charge_fee:100}]", State.Charge[].class);
		synchronized (b) {
			for (int i = 0; i < added.length; i++) {
				added[i].charge_state = "PAYED";
				added[i].user_sn = b.state.user(Backend.SEED_PHONE).user_sn;
				b.state.charges.add(i, added[i]);
			}
		}
		Activity screen = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		ListView list = list(screen, R.id.prl_history);
		TestSupport.idleUntil(() -> inner(list).getCount() > 0);
		String[] expected = { "美容师上门服务 -¥298 余额支付", "购买充值卡 ¥200 支付宝支付", "店内购买服务 -¥50 网银支付",
				"店内购买产品 -¥30 人工转账", "购买充值卡 ¥100 其它方式支付" };
		View row = null;
		for (int i = 0; i < expected.length; i++) {
			row = inner(list).getView(i, row, list);
			// Only recharges show without a minus sign; every other business shows as spending.
			assertEquals(expected[i], text(row, R.id.txv_service) + " " + text(row, R.id.txv_price) + " " + text(row, R.id.txv_paid));
		}
	}

	@Test
	public void timePickerOffersAWeekFromTomorrowInShopHoursByFiveMinutes() {
		Activity screen = Robolectric.buildActivity(ActivityInshopBooking.class).setup().get();
		EditText time = screen.findViewById(R.id.edt_time);
		// A single ACTION_UP event at the field's origin is enough to open the picker once the
		// looper runs.
		tap(time);
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		WheelView day = picker.findViewById(R.id.wv_day), hour = picker.findViewById(R.id.wv_hour),
				minute = picker.findViewById(R.id.wv_min);
		String days = "";
		Calendar c = Calendar.getInstance();
		// Builds the seven day labels after today in the Chinese locale, leaving c on today plus
		// seven.
		for (int i = 0; i < 7; i++) {
			c.add(Calendar.DATE, 1);
			days += " " + new SimpleDateFormat("MM月dd日 EEE", Locale.CHINA).format(c.getTime());
		}
		assertEquals(days.substring(1), shows(day));
		// Ten hours, 10 to 19, and minutes in twelve five-minute steps.
		assertEquals("10 11 12 13 14 15 16 17 18 19", shows(hour));
		assertEquals("00 05 10 15 20 25 30 35 40 45 50 55", shows(minute));

		// Forward turns move day to its second entry, hour from 10 to 12, and minute from 00 to
		// 05.
		turn(day, true);
		turn(hour, true);
		turn(hour, true);
		turn(minute, true);
		picker.findViewById(R.id.btn_ok).performClick();
		// c stands at today plus 7; going back 5 gives today plus 2, which is the second offered
		// day.
		c.add(Calendar.DATE, -5);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 12:05", time.getText().toString());
	}

	@Test
	public void reviewWithoutTextSendsTheDefaultTextOfItsScore() {
		State.Detail visited = b.state.userPkgs.get(0).userHomeRecordDetailVoList.get(0); // OVER, not rated
		Intent in = new Intent(app(), ActivityComment.class).setFlags(ActivityComment.FLAG_DETAIL)
				.putExtra(ActivityComment.ARG_DATA, JsonUtil.jsonToBean(JsonUtil.objectToJson(visited), HomeRecordDetail.class));
		ActivityComment screen = Robolectric.buildActivity(ActivityComment.class, in).setup().get();
		((RatingBar) screen.findViewById(R.id.rtb_eval)).setRating(4);
		((EditText) screen.findViewById(R.id.edt_content)).setText("   ");
		screen.findViewById(R.id.btn_submit).performClick();
		TestSupport.idleUntil(screen::isFinishing);
		// The Backend stored that default as the first review of package 1.
		assertEquals("服务很好，整个过程都比较满意，轻松舒服，心情大好。", b.state.pkg("1").reviews.get(0).content);
		assertEquals("服务欠佳，没有想象中好，还有待提高。", screen.getDefaultComment(1));
		assertEquals("服务实在太好了，整个过程都很满意，大力推荐。赞赞赞！", screen.getDefaultComment(5));
	}

	@Test
	public void areaPickerAnswersTheChosenAreaOrNoneWhenCleared() {
		Intent in = new Intent(app(), ActivityShopList.class)
				.putExtra(ActivityShopList.ARG_LAT, "23.13").putExtra(ActivityShopList.ARG_LON, "113.32");
		// Coordinates go in as strings; unfiltered, the list holds four shops.
		Activity screen = Robolectric.buildActivity(ActivityShopList.class, in).setup().get();
		ListView list = list(screen, R.id.prl_shops);
		EditText area = screen.findViewById(R.id.edt_condition);
		TestSupport.idleUntil(() -> inner(list).getCount() == 4);

		AreaPickerDialog picker = openPicker(area);
		WheelView province = picker.findViewById(R.id.wv_province), city = picker.findViewById(R.id.wv_city),
				town = picker.findViewById(R.id.wv_town);
		// The second province brings its own cities and the first city's towns; turning city and
		// then province back reloads both wheels.
		turn(province, true);
		assertEquals("杭州市 宁波市", shows(city));
		assertEquals("西湖区 拱墅区", shows(town));
		turn(city, true);
		assertEquals("海曙区 鄞州区", shows(town));
		turn(province, false);
		assertEquals("广州市 深圳市", shows(city));
		// One step forward on the town wheel picks the first city's second town.
		turn(town, true);
		picker.findViewById(R.id.btn_ok).performClick();
		assertFalse(picker.isShowing());
		assertEquals("广东省 广州市 越秀区", area.getText().toString());
		// Choosing an area writes province, city and town into the field and filters the shops
		// down to the one in that town.
		TestSupport.idleUntil(() -> inner(list).getCount() == 1);
		assertEquals("雅致美甲", ((Provider) inner(list).getItem(0)).getPro_real_name());

		// Clearing empties the field and brings all four shops back.
		openPicker(area).findViewById(R.id.btn_clear).performClick();
		assertEquals("", area.getText().toString());
		TestSupport.idleUntil(() -> inner(list).getCount() == 4);
	}

	private static String[] status(String answer) {
		// The status is read only after parseResult has run on the answer.
		Result result = new Result(answer);
		result.parseResult();
		return result.getResultStatus();
	}

	private void login() {
		app().setAccount(JsonUtil.jsonToBean(JsonUtil.objectToJson(b.state.user(Backend.SEED_PHONE)), UserAccount.class));
	}

	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		// Moves the clock on by half a second, unlike a plain idle, so work posted with short
		// delays also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static ActivityController<ActivityPkgDescription> tile(ActivityMain main, int i) {
		GridLayout grid = (GridLayout) main.findViewById(R.id.panel_mainpage_items);
		// Waits for all five tiles, then builds the description screen from the intent that
		// clicking tile i queued.
		TestSupport.idleUntil(() -> grid.getChildCount() == 5);
		grid.getChildAt(i).performClick();
		return Robolectric.buildActivity(ActivityPkgDescription.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static String badge(Activity screen) {
		return shown(screen, R.id.indictor_ab_right);
	}

	private static String shown(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Finds a cart row by the package name in its tag and returns null once that row is gone,
	 * which the removal asserts rely on.
	 */
	private static View row(TableLayout table, String name) {
		for (int i = 0; i < table.getChildCount(); i++) {
			Object tag = table.getChildAt(i).getTag();
			if (tag instanceof ServicePackageConfig && name.equals(((ServicePackageConfig) tag).getPkg_name())) {
				return table.getChildAt(i);
			}
		}
		return null;
	}

	private static void confirm() {
		// Accepts the most recent alert dialog; the cart's removal and clear prompts both come
		// through here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ListView list(Activity screen, int id) {
		// The rows live in the ListView inside the pull-to-refresh view.
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	private static ListAdapter inner(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// With headers the list wraps its adapter, so it is unwrapped to index rows from 0 with no
		// header in between.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static void tap(View field) {
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static AreaPickerDialog openPicker(View field) {
		tap(field);
		// Picks the showing AreaPickerDialog among all dialogs shown, then waits until the
		// province wheel has loaded its two provinces.
		AreaPickerDialog picker = (AreaPickerDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AreaPickerDialog && d.isShowing()).findFirst().get();
		WheelView province = picker.findViewById(R.id.wv_province);
		TestSupport.idleUntil(() -> province.getDisplayedValues().length == 2);
		return picker;
	}

	private static String shows(WheelView wheel) {
		return String.join(" ", wheel.getDisplayedValues());
	}

	/** Moves a wheel one item the way a user's scroll does. */
	private static void turn(WheelView wheel, boolean forward) {
		// View.NO_ID addresses the wheel view itself through its accessibility provider.
		wheel.getAccessibilityNodeProvider().performAction(View.NO_ID,
				forward ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
		// Six 50 ms steps, each followed by computeScroll, let the scroll finish so the wheel
		// settles on the next item.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			wheel.computeScroll();
		}
	}
}
