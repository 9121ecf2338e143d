/*
 * Drives the app's user screens end to end under Robolectric against an in-process Backend, whose
 * state each test resets and sometimes seeds first. Each test builds a screen and acts on its
 * views as a user would. It follows whatever Intent the screen starts by building that next
 * activity with next(). It then checks both the rows and toasts shown and what b.state now holds.
 * The helpers share one pattern: act, then run the main looper until the expected row count, text
 * or new toast appears, because backend answers only show once the looper has run. Writes to
 * b.state are made while holding b's monitor.
 */
package com.zenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.ui.ActivityComment;
import com.zenronix.app.ui.ActivityDetailBooking;
import com.zenronix.app.ui.ActivityLogin;
import com.zenronix.app.ui.ActivityMain;
import com.zenronix.app.ui.widgets.AreaPickerDialog;
import com.zenronix.app.ui.widgets.CustomTimePickerDialog;
import com.zenronix.app.utils.JsonUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.State;

/** My home-service packages, home visits, reviews, in-shop bookings and the consumption history. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Account JSON for user 10001 with a balance of 500. userCenter() writes it to preferences,
	 * and the in-shop test parses it into a UserAccount to log in mid-test.
	 */
	private static final String ACCOUNT = "{\"user_sn\":\"10001\",\"user_name\":\"" + Backend.SEED_PHONE + "\",\"account_remain\":500}";
	private Backend b;

	@Before
	public void setUp() {
		// ensureStarted then reset gives every test the same seeded state, so the row texts and
		// counts asserted below are fixed.
		b = Backend.ensureStarted();
		b.reset();
		synchronized (b) {
			b.state.versionCode = 0; // no update offered, so no update dialog comes between
		}
	}

	@Test
	public void myHomePackagesShowTheirDetailsWithEachStatesAction() throws Exception {
		ActivityMain main = userCenter();
		main.findViewById(R.id.txv_home_record).performClick();
		Activity pkgs = next(main);
		// Position 0 is the pull header, so the first package is row 1.
		ListView list = list(pkgs, R.id.prl_pkgs, 1);
		assertEquals("精油SPA套餐|" + b.state.userPkgs.get(0).create_time + "|未完成", row(list, 1));
		// Pulling up for another page adds no rows and ends in the no-more-data toast.
		assertEquals("没有更多数据...", toast(() -> pullUp(pkgs, R.id.prl_pkgs)));
		click(list, 1);
		Activity details = next(pkgs);
		ListView rows = list(details, R.id.prl_details, 3);
		// Each visit row ends in its action: a served, unreviewed visit offers 评价, a booked one 修改
		// and 评价, an unbooked one 马上预约. The clicks below check that each opens the right screen
		// with the right FLAG_* and detail.
		assertTrue(row(rows, 1), row(rows, 1).matches("肩颈舒缓\\|服务时间: .+\\|评价: 尚未评价\\|评价"));
		assertTrue(row(rows, 2), row(rows, 2).endsWith("|修改|评价"));
		assertEquals("足底按摩|服务时间: 尚未预约|评价: 尚未评价|马上预约", row(rows, 3));
		click(rows, 1);
		assertStarted(details, ActivityComment.class, ActivityComment.FLAG_DETAIL, "肩颈舒缓");
		click(rows, 3);
		assertStarted(details, ActivityDetailBooking.class, ActivityDetailBooking.FLAG_NEW, "足底按摩");
		// Row 2 opens a menu rather than a screen; picking 修改预约 opens the booking form in edit
		// mode for 背部精油.
		menu(rows, 2, "修改预约");
		assertStarted(details, ActivityDetailBooking.class, ActivityDetailBooking.FLAG_EDIT, "背部精油");
	}

	@Test
	public void bookingAHomeVisitGoesToTheProvinceTheUserChose() throws Exception {
		// A second city under the second province with an empty town list, used near the end to
		// make the submit fail.
		State.Place noTowns = new State.Place();
		noTowns.provice_city_sn = "23";
		noTowns.name = "舟山市";
		noTowns.childList = new ArrayList<>();
		synchronized (b) {
			b.state.places.get(1).childList.add(noTowns);
		}
		Activity details = details();
		click(list(details, R.id.prl_details, 3), 3);
		Activity booking = next(details);
		Spinner province = booking.findViewById(R.id.spn_province), city = booking.findViewById(R.id.spn_city), town = booking.findViewById(R.id.spn_town);
		// The spinners fill from the backend's places with their first entries; changing the
		// province reloads city and town to that province's first entries.
		await("广东省 广州市 天河区", () -> selected(province, city, town));
		province.setSelection(1);
		await("浙江省 杭州市 西湖区", () -> selected(province, city, town));
		EditText time = booking.findViewById(R.id.edt_time);
		// The tap opens the custom time picker; one step on the hour wheel gives 11:00 tomorrow,
		// as asserted below.
		touch(time);
		Dialog picker = dialog(CustomTimePickerDialog.class);
		turn(picker.findViewById(R.id.wv_hour));
		picker.findViewById(R.id.btn_ok).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 11:00", time.getText().toString());
		type(booking, R.id.edt_phone, "13900001111");
		type(booking, R.id.edt_name, "李女士");
		// Phone and name alone are not enough; the form checks the address and toasts.
		assertEquals("地址不能为空", toast(() -> booking.findViewById(R.id.btn_submit).performClick()));
		type(booking, R.id.edt_addr, "文三路8号");
		city.setSelection(2); // a city with no towns
		// With no towns the town spinner has no selection, which selected() prints as null, and
		// the submit then fails.
		await("浙江省 舟山市 null", () -> selected(province, city, town));
		assertEquals("提交失败, 请重试", toast(() -> booking.findViewById(R.id.btn_submit).performClick()));
		city.setSelection(0);
		await("浙江省 杭州市 西湖区", () -> selected(province, city, town));
		assertEquals("提交成功", toast(() -> booking.findViewById(R.id.btn_submit).performClick()));
		assertTrue(booking.isFinishing());
		// The third visit (足底按摩) now holds state BOOKING, the chosen area, the address and the
		// picked time.
		State.Detail visit = b.state.userPkgs.get(0).userHomeRecordDetailVoList.get(2);
		assertEquals("BOOKING 浙江省 杭州市 西湖区 文三路8号 " + time.getText(), visit.serv_state + " " + visit.city_name + " " + visit.user_add + " " + visit.date);
	}

	@Test
	public void editingAHomeVisitOpensWithItsStoredAreaAndKeepsIt() throws Exception {
		synchronized (b) {
			// Stores an area name on the second visit, so the edit screen must preselect that area
			// rather than the spinner defaults.
			b.state.userPkgs.get(0).userHomeRecordDetailVoList.get(1).city_name = b.state.areaName("222");
		}
		Activity details = details();
		menu(list(details, R.id.prl_details, 3), 2, "修改预约");
		Activity booking = next(details);
		Spinner province = booking.findViewById(R.id.spn_province), city = booking.findViewById(R.id.spn_city), town = booking.findViewById(R.id.spn_town);
		// Area and address come from the stored visit; the submit below keeps the area and changes
		// only the address.
		await("浙江省 宁波市 鄞州区", () -> selected(province, city, town));
		assertEquals("体育西路100号", ((TextView) booking.findViewById(R.id.edt_addr)).getText().toString());
		type(booking, R.id.edt_addr, "中山路9号");
		assertEquals("提交成功", toast(() -> booking.findViewById(R.id.btn_submit).performClick()));
		State.Detail visit = b.state.userPkgs.get(0).userHomeRecordDetailVoList.get(1);
		assertEquals("浙江省 宁波市 鄞州区 中山路9号", visit.city_name + " " + visit.user_add);
	}

	@Test
	public void reviewingAHomeVisitNeedsARatingAndDefaultsTheTextByScore() throws Exception {
		Activity details = details();
		click(list(details, R.id.prl_details, 3), 1);
		Activity comment = next(details);
		// Submitting with no stars is refused by a toast.
		assertEquals("请选择评分亲~~", toast(() -> comment.findViewById(R.id.btn_submit).performClick()));
		((RatingBar) comment.findViewById(R.id.rtb_eval)).setRating(4);
		assertEquals("提交成功", toast(() -> comment.findViewById(R.id.btn_submit).performClick()));
		assertTrue(comment.isFinishing());
		// The score lands on the visit. With no text typed, a default text chosen for a 4-star
		// score is stored as the package's newest review.
		assertEquals("4", b.state.userPkgs.get(0).userHomeRecordDetailVoList.get(0).eval_score);
		assertEquals("服务很好，整个过程都比较满意，轻松舒服，心情大好。", b.state.pkg("1").reviews.get(0).content);
		// the details refresh after the review; an answer that is no JSON asks for another
		b.answerWith = "<html>维护中</html>";
		// Handing the comment's RESULT_OK back to the details screen makes it reload, and the
		// non-JSON answer set above ends in the load-error toast.
		assertEquals("获取出错, 请刷新重试", toast(() -> shadowOf(details).receiveResult(comment.getIntent(), Activity.RESULT_OK, null)));
	}

	@Test
	public void inShopBookingFindsNearbyShopsByAreaAndBooksAfterLogin() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// A network location for the shop list, which orders shops by distance from it.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(113.93);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ViewGroup grid = (ViewGroup) main.findViewById(R.id.panel_mainpage_items);
		// The home tiles appear only once the backend has answered; the last tile opens the shop
		// list.
		TestSupport.idleUntil(() -> grid.getChildCount() > 1);
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		Activity shops = next(main);
		ListView list = list(shops, R.id.prl_shops, 4);
		assertTrue(row(list, 1), row(list, 1).startsWith("悦颜养生馆|")); // the nearest to the phone first
		assertEquals("没有更多数据...", toast(() -> pullUp(shops, R.id.prl_shops)));
		// Turning the province wheel one step picks the second province with its first city and
		// town. The shop list then reloads filtered to that area: one shop, so getCount() is 3.
		touch(shops.findViewById(R.id.edt_condition));
		AreaPickerDialog area = dialog(AreaPickerDialog.class);
		WheelView provinces = area.findViewById(R.id.wv_province);
		TestSupport.idleUntil(() -> provinces.getMaxValue() == 1);
		turn(provinces);
		area.findViewById(R.id.btn_ok).performClick();
		assertEquals("浙江省 杭州市 西湖区", ((TextView) shops.findViewById(R.id.edt_condition)).getText().toString());
		await("西子美容中心|地址: 杭州市西湖区文三路4号|服务: 8次|评价: 1次", () -> list.getCount() == 3 ? row(list, 1) : "");
		// Booking needs a login, so the first click only toasts and starts the login screen.
		assertEquals("请先登录", toast(() -> click(list, 1)));
		assertEquals(ActivityLogin.class.getName(), shadowOf(shops).getNextStartedActivity().getComponent().getClassName());
		((BaseActivity) shops).userLogin(JsonUtil.jsonToBean(ACCOUNT, UserAccount.class));
		// After userLogin the same click opens the booking form for that shop.
		click(list, 1);
		Activity booking = next(shops);
		assertEquals("西子美容中心", ((TextView) booking.findViewById(R.id.txv_shopname)).getText().toString());
		type(booking, R.id.edt_username, "王女士");
		type(booking, R.id.edt_userphone, "13900002222");
		// Name and phone are filled but no time, so the form asks for the time.
		assertEquals("请输入下店时间", toast(() -> booking.findViewById(R.id.btn_submit).performClick()));
		EditText time = booking.findViewById(R.id.edt_time);
		touch(time);
		// Confirming the picker without turning a wheel still fills the time field.
		dialog(CustomTimePickerDialog.class).findViewById(R.id.btn_ok).performClick();
		assertEquals("下店预约成功", toast(() -> booking.findViewById(R.id.btn_submit).performClick()));
		// The new booking is first in state and holds the shop, BOOKING, the name and the time
		// field's text.
		State.Booking made = b.state.bookings.get(0);
		assertEquals("西子美容中心 BOOKING 王女士 " + time.getText(), made.provider_name + " " + made.book_state + " " + made.name + " " + made.book_time);
		// Passing the booking's result code back makes the shop list open my in-shop bookings,
		// where the new booking offers both cancel and review.
		shadowOf(shops).receiveResult(booking.getIntent(), shadowOf(booking).getResultCode(), null);
		ListView mine = list(next(shops), R.id.prl_inshops, 2);
		assertTrue(row(mine, 1), row(mine, 1).startsWith("西子美容中心|") && row(mine, 1).endsWith("|取消|评价 >"));
	}

	@Test
	public void myInShopBookingsCancelOrReviewABookingAndRateADoneOne() throws Exception {
		synchronized (b) {
			// Two upcoming bookings at the second provider, each inserted at index 0. So 9002 is
			// row 1 and 9001 is row 2, ahead of the seeded finished booking at row 3.
			for (String sn : new String[] { "9001", "9002" }) {
				State.Booking coming = new State.Booking();
				coming.book_sn = sn;
				coming.user_sn = "10001";
				coming.provider = b.state.providers.get(1);
				coming.provider_name = coming.provider.pro_real_name;
				coming.book_time = "2099-01-01 10:00";
				coming.book_state = "BOOKING";
				b.state.bookings.add(0, coming);
			}
		}
		ActivityMain main = userCenter();
		main.findViewById(R.id.txv_shop_record).performClick();
		Activity inshops = next(main);
		ListView list = list(inshops, R.id.prl_inshops, 3);
		// An upcoming booking offers 取消 and 评价; a finished one offers only 评价 >.
		assertTrue(row(list, 1), row(list, 1).startsWith("雅致美甲|") && row(list, 1).endsWith("|我的评价: 未评价|取消|评价 >"));
		assertTrue(row(list, 3), row(list, 3).startsWith("丽人美容院|") && row(list, 3).endsWith("|评价 >"));
		// Reviews row 1 through its menu. Handing the comment's result back reloads the list, and
		// the row then reads 已评价.
		menu(list, 1, "评价服务");
		Activity comment = next(inshops);
		((RatingBar) comment.findViewById(R.id.rtb_eval)).setRating(5);
		assertEquals("提交成功", toast(() -> comment.findViewById(R.id.btn_submit).performClick()));
		shadowOf(inshops).receiveResult(comment.getIntent(), shadowOf(comment).getResultCode(), null);
		await("已评价", () -> row(list, 1));
		// Cancelling asks first; only the confirm dialog's positive button sends it.
		menu(list, 2, "取消订单");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定取消下店预约? ", shadowOf(confirm).getMessage().toString());
		assertEquals("取消预约成功", toast(() -> confirm.getButton(Dialog.BUTTON_POSITIVE).performClick()));
		await("已取消", () -> row(list, 2));
		// Row 3 is rated through a popup rating bar: zero stars fails with a toast, and four stars
		// succeeds.
		assertEquals("评分失败, 请重试", toast(() -> rate(list, 3, 0)));
		assertEquals("评分成功", toast(() -> rate(list, 3, 4)));
		await("已评价", () -> row(list, 3));
		// Final states in list order: 9002 reviewed with 5, 9001 cancelled with no evaluation, the
		// seeded booking rated 4.
		assertEquals("EVAL 5 CANCEL null EVAL 4", states(b.state.bookings));
	}

	@Test
	public void historyShowsTwoPagesOfChargesWithPayTypeAndSign() throws Exception {
		ActivityMain main = userCenter();
		main.findViewById(R.id.txv_history).performClick();
		Activity history = next(main);
		// The first page holds ten charges. Service charges carry a minus sign and recharge cards
		// none, and each row names its pay type.
		ListView list = list(history, R.id.prl_history, 10);
		List<State.Charge> charges = b.state.charges;
		assertEquals("美容师上门服务|-¥298|" + charges.get(0).charge_time + "|余额支付", row(list, 1));
		assertEquals("美容师上门服务|-¥98|" + charges.get(1).charge_time + "|支付宝支付", row(list, 2));
		assertEquals("购买充值卡|¥200|" + charges.get(2).charge_time + "|支付宝支付", row(list, 3));
		pullUp(history, R.id.prl_history);
		// One pull up brings 12 charges plus the two extra rows, so rows 11 and 12 are charges 10
		// and 11.
		TestSupport.idleUntil(() -> list.getCount() == 12 + 2);
		assertEquals("美容师上门服务|-¥168|" + charges.get(10).charge_time + "|余额支付", row(list, 11));
		assertEquals("购买充值卡|¥200|" + charges.get(11).charge_time + "|支付宝支付", row(list, 12));
		// A third page is empty, so it toasts instead of adding rows.
		assertEquals("没有更多数据...", toast(() -> pullUp(history, R.id.prl_history)));
	}

	/** The started app, logged in as the app keeps it (BaseActivity.userLogin), on the user center tab. */
	private ActivityMain userCenter() {
		// The account is committed before the activity is built, so the app starts logged in;
		// commit() writes it synchronously before setup runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString("account", ACCOUNT).commit();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.tabitem_usercenter).performClick();
		// Runs whatever the tab click left queued on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The details of my first home-service package, reached from the user center. */
	private Activity details() throws Exception {
		ActivityMain main = userCenter();
		main.findViewById(R.id.txv_home_record).performClick();
		Activity pkgs = next(main);
		click(list(pkgs, R.id.prl_pkgs, 1), 1);
		return next(pkgs);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) throws Exception {
		// Builds the activity the screen started last with that same Intent, so its extras and
		// flags reach it; it fails if nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	private static void assertStarted(Activity from, Class<?> screen, int flags, String what) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The null check turns a missing start into an assertion failure. Flags must then match
		// exactly, and the arg_detial extra serialized to JSON must contain the visit's name.
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
		assertEquals(flags, intent.getFlags());
		assertTrue(JsonUtil.objectToJson(intent.getSerializableExtra("arg_detial")).contains(what));
	}

	/** A pull-to-refresh list once its adapter holds the given rows (below the pull header). */
	private static ListView list(Activity screen, int id, int rows) {
		ListView list = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
		// getCount() includes two rows that are not data, so a list of n items needs n + 2; >=
		// lets more rows be present.
		TestSupport.idleUntil(() -> list.getCount() >= rows + 2);
		return list;
	}

	/** The list row at that position, scrolled into view. */
	private static View show(ListView list, int position) {
		list.setSelection(position);
		// setSelection only takes effect at layout, so the looper runs 100 ms first. The child
		// index is position minus the first visible position, which holds only while the row is on
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String row(ListView list, int position) {
		// Joins all texts of the row view with '|', which is the format every row assertion uses.
		return String.join("|", TestSupport.texts(show(list, position), new ArrayList<String>()));
	}

	private static void click(ListView list, int position) {
		// Goes through performItemClick with the row's view, position and id, as a tap on the row
		// would.
		list.performItemClick(show(list, position), position, list.getItemIdAtPosition(position));
	}

	private static void menu(ListView list, int position, String item) {
		click(list, position);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no menu shown", menu != null && menu.isShowing() && menu.getListView() != null);
		List<CharSequence> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			items.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
		}
		// Menu items are compared by their String.valueOf text, then clicked by index in the
		// dialog's list.
		shadowOf(menu).clickOnItem(items.indexOf(item));
	}

	private static void rate(ListView list, int position, int stars) {
		click(list, position);
		// The rating popup is the latest PopupWindow the application shows after the row click.
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((RatingBar) picker.getContentView().findViewById(R.id.rtb_rating)).setRating(stars);
		picker.getContentView().findViewById(R.id.btn_ok).performClick();
	}

	private static String states(List<State.Booking> bookings) {
		List<String> states = new ArrayList<>();
		for (State.Booking booking : bookings) {
			// Each booking reads as "state evaluate", so an unevaluated one gives e.g. "CANCEL
			// null".
			states.add(booking.book_state + " " + booking.evaluate);
		}
		return String.join(" ", states);
	}

	private static String selected(Spinner... spinners) {
		List<String> names = new ArrayList<>();
		for (Spinner spinner : spinners) {
			// String.valueOf turns an empty spinner's null selection into the text null, which the
			// tests assert.
			names.add(String.valueOf(spinner.getSelectedItem()));
		}
		return String.join(" ", names);
	}

	private static <T extends Dialog> T dialog(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first, so the dialog of that type opened last wins over older ones still
		// listed.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (type.isInstance(shown.get(i))) {
				return type.cast(shown.get(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** A tap: finger down and up on the view. */
	private static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		// Both events land at x=5, y=5 inside the view with one time stamp. The looper then runs
		// what the tap queued, such as showing a picker.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolling to the list's end, then a finger dragging it up past there and letting go. */
	private static void pullUp(Activity screen, int id) {
		PullToRefreshListView view = (PullToRefreshListView) screen.findViewById(id);
		// Count minus 2 is the last data row, skipping the extra row after it.
		view.getRefreshableView().setSelection(view.getRefreshableView().getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// Starts 5 px above the bottom with DOWN, then MOVEs every 20 px up while y >= 0, then UP
		// at 0. For a 400 px view that is 395, 375 and so on down to 15. The looper is not run
		// here, so callers wait through toast() or idleUntil.
		for (int y = view.getHeight() - 5, action = MotionEvent.ACTION_DOWN; y >= 0; y -= 20, action = MotionEvent.ACTION_MOVE) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
	}

	/** Turns a wheel one step on, as a swipe does. */
	private static void turn(WheelView wheel) {
		// The accessibility scroll-forward action moves the wheel one item. Ten 50 ms looper runs,
		// each followed by computeScroll, let its scroll finish so the wheel settles on the new
		// value.
		wheel.getAccessibilityNodeProvider().performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			wheel.computeScroll();
		}
	}

	/** The text of the toast the action leads to, once the backend has answered. */
	private static String toast(Runnable action) {
		// Counting toasts rather than comparing text lets a toast with the same text as the
		// previous one still count as the new answer.
		int before = ShadowToast.shownToastCount();
		action.run();
		TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void await(String expected, Supplier<String> actual) {
		try {
			// Waits until the text contains expected. If idleUntil gives up with an
			// AssertionError, assertEquals reports expected against the last actual text instead.
			TestSupport.idleUntil(() -> actual.get().contains(expected));
		} catch (AssertionError e) {
			assertEquals(expected, actual.get());
		}
	}
}
