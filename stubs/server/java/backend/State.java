/*
 * Stand-in for the shop backend's data, which can't be had here: the in-memory state that the
 * backend stand-in (Backend) works on, and its seed (places, service packages, recharge cards, ads,
 * providers, the app's latest version, one known user with a balance and a history). Field names are
 * the JSON names the app reads; transient fields stay on the server.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class State {

	public static final String SEED_PHONE = "13800138000";
	public static final String SEED_PASSWORD = "123456";
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	public static class User {
		public String user_sn, user_name;
		public double account_remain;
		public transient String pwd;
	}

	public static class Place {
		public String provice_city_sn, name;
		public List<Place> childList;
		public transient Place parent;
	}

	public static class Base {
		public String service_base_sn, service_name;
	}

	public static class Review {
		public String content, datetime, userName, score;
	}

	public static class Pkg {
		public String service_package_sn, pkg_name, pkg_content, pkg_tips, pkg_img, eval_times, service_times, sort_order;
		public int pkg_price;
		public List<Base> serviceBaseList = new ArrayList<>();
		public transient List<Review> reviews = new ArrayList<>();
		public transient int sold;
	}

	/** A SysConfig row: a recharge card, an ad or the app's latest version. */
	public static class Config {
		public String config_sn, config_name, config_value, config_type, config_state, remarks;
	}

	public static class Charge {
		public String charge_sn, charge_state, charge_time, busi_name, pay_type;
		public int charge_fee;
		public transient String user_sn;
	}

	public static class Detail {
		public String serv_detail_sn, user_sn, service_name, serv_state, eval_score, date, city_name, user_add, user_name, user_tel;
		public transient Pkg pkg;
	}

	public static class UserPkg {
		public String pkg_detail_sn, user_sn, charge_sn, pkg_state, create_time, pkg_img, service_package_name, pkg_tips;
		public int service_package_sn, pkg_fee;
		public List<Detail> userHomeRecordDetailVoList = new ArrayList<>();
	}

	public static class Provider {
		public String user_sn, pro_real_name, pro_add, pro_pic, service_times, eval_times, average_score;
		public transient double lat, lng;
		public transient Place town;
		public transient int evals, scoreSum;
	}

	public static class Booking {
		public String book_sn, user_sn, provider_name, provider_add, book_time, book_state, evaluate, pro_pic;
		public transient Provider provider;
		public transient String tel, name;
	}

	public final List<User> users = new ArrayList<>();
	public final List<Place> places = new ArrayList<>();
	public final Map<String, Place> placeIndex = new HashMap<>();
	public final List<Pkg> pkgs = new ArrayList<>();
	public final List<Config> cards = new ArrayList<>(), ads = new ArrayList<>();
	/** The latest app version for type USER: versionCode, and the SysConfig the update check answers. */
	public int versionCode;
	public Config version;
	/** Newest first. */
	public final List<Charge> charges = new ArrayList<>();
	public final List<UserPkg> userPkgs = new ArrayList<>();
	public final List<Provider> providers = new ArrayList<>();
	public final List<Booking> bookings = new ArrayList<>();
	/** Phone number -> the SMS code last sent to it for a forgotten password. */
	public final Map<String, String> smsCodes = new HashMap<>();
	public String lastCaptcha;
	private int seq = 10000;

	String next() {
		return "" + ++seq;
	}

	static String fmt(long t, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	static String minute(long t) {
		return fmt(t, "yyyy-MM-dd HH:mm");
	}

	static String second(long t) {
		return fmt(t, "yyyy-MM-dd HH:mm:ss");
	}

	/** A booking time as the app's time picker writes it; -1 when it is not one. */
	static long time(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			f.setLenient(false);
			return f.parse(s).getTime();
		} catch (Exception e) {
			return -1;
		}
	}

	public User user(String phone) {
		for (User u : users) if (u.user_name.equals(phone)) return u;
		return null;
	}

	public User userBySn(String sn) {
		for (User u : users) if (u.user_sn.equals(sn)) return u;
		return null;
	}

	public Pkg pkg(String sn) {
		for (Pkg p : pkgs) if (p.service_package_sn.equals(sn)) return p;
		return null;
	}

	public Charge charge(String sn) {
		for (Charge c : charges) if (c.charge_sn.equals(sn)) return c;
		return null;
	}

	public Detail detail(String sn) {
		for (UserPkg p : userPkgs) for (Detail d : p.userHomeRecordDetailVoList) if (d.serv_detail_sn.equals(sn)) return d;
		return null;
	}

	public Booking booking(String sn) {
		for (Booking b : bookings) if (b.book_sn.equals(sn)) return b;
		return null;
	}

	/** "province city town" for a town id, null when the id is no town. */
	public String areaName(String townSn) {
		Place t = placeIndex.get(townSn);
		if (t == null || t.parent == null || t.parent.parent == null) return null;
		return t.parent.parent.name + " " + t.parent.name + " " + t.name;
	}

	User addUser(String phone, String pwd, double balance) {
		User u = new User();
		u.user_sn = next();
		u.user_name = phone;
		u.pwd = pwd;
		u.account_remain = balance;
		users.add(u);
		return u;
	}

	Charge addCharge(String userSn, int fee, String state, String busi, String payType, long t) {
		Charge c = new Charge();
		c.charge_sn = next();
		c.user_sn = userSn;
		c.charge_fee = fee;
		c.charge_state = state;
		c.busi_name = busi;
		c.pay_type = payType;
		c.charge_time = second(t);
		charges.add(0, c);
		return c;
	}

	/** A bought package: one home visit in state PAYED per base service of the package. */
	UserPkg addUserPkg(String userSn, Pkg p, String chargeSn, long t) {
		UserPkg u = new UserPkg();
		u.pkg_detail_sn = next();
		u.user_sn = userSn;
		u.charge_sn = chargeSn;
		u.service_package_sn = Integer.parseInt(p.service_package_sn);
		u.pkg_fee = p.pkg_price;
		u.create_time = second(t);
		u.pkg_img = p.pkg_img;
		u.service_package_name = p.pkg_name;
		u.pkg_tips = p.pkg_tips;
		for (Base b : p.serviceBaseList) {
			Detail d = new Detail();
			d.serv_detail_sn = next();
			d.user_sn = userSn;
			d.service_name = b.service_name;
			d.serv_state = "PAYED";
			d.pkg = p;
			u.userHomeRecordDetailVoList.add(d);
		}
		p.sold++;
		userPkgs.add(0, u);
		return u;
	}

	Review addReview(Pkg p, String content, long t, String userName, int score) {
		Review r = new Review();
		r.content = content;
		r.datetime = minute(t);
		r.userName = userName;
		r.score = "" + score;
		p.reviews.add(0, r);
		return r;
	}

	Booking addBooking(String userSn, Provider p, String time, String tel, String name) {
		Booking b = new Booking();
		b.book_sn = next();
		b.user_sn = userSn;
		b.provider = p;
		b.provider_name = p.pro_real_name;
		b.provider_add = p.pro_add;
		b.pro_pic = p.pro_pic;
		b.book_time = time;
		b.book_state = "BOOKING";
		b.tel = tel;
		b.name = name;
		bookings.add(0, b);
		return b;
	}

	/** Brings time-dependent states and counters up to date: passed bookings read as done. */
	void touch() {
		long now = System.currentTimeMillis();
		for (UserPkg u : userPkgs) {
			boolean over = true;
			for (Detail d : u.userHomeRecordDetailVoList) {
				if ("BOOKING".equals(d.serv_state) && time(d.date) < now) d.serv_state = "OVER";
				over &= "OVER".equals(d.serv_state);
			}
			u.pkg_state = over ? "OVER" : "PAYED";
		}
		for (Booking b : bookings) if ("BOOKING".equals(b.book_state) && time(b.book_time) < now) b.book_state = "DONE";
		for (Pkg p : pkgs) {
			p.eval_times = "" + p.reviews.size();
			p.service_times = "" + p.sold;
		}
		for (Provider p : providers) {
			p.eval_times = "" + p.evals;
			p.average_score = p.evals == 0 ? "" : String.format("%.1f", (double) p.scoreSum / p.evals);
		}
	}

	private Place place(String sn, String name, Place... children) {
		Place p = new Place();
		p.provice_city_sn = sn;
		p.name = name;
		if (children.length > 0) p.childList = new ArrayList<>(Arrays.asList(children));
		for (Place c : children) c.parent = p;
		placeIndex.put(sn, p);
		return p;
	}

	private Pkg pkg(String sn, String name, int price, String sort, int sold, String content, String tips, String... bases) {
		Pkg p = new Pkg();
		p.service_package_sn = sn;
		p.pkg_name = name;
		p.pkg_price = price;
		p.sort_order = sort;
		p.sold = sold;
		p.pkg_content = content;
		p.pkg_tips = tips;
		p.pkg_img = "img/pkg" + sn + ".png";
		for (int i = 0; i < bases.length; i++) {
			Base b = new Base();
			b.service_base_sn = sn + "0" + (i + 1);
			b.service_name = bases[i];
			p.serviceBaseList.add(b);
		}
		pkgs.add(p);
		return p;
	}

	private Config config(List<Config> to, String sn, String type, String name, String value) {
		Config c = new Config();
		c.config_sn = sn;
		c.config_type = type;
		c.config_name = name;
		c.config_value = value;
		c.config_state = "YES";
		if (to != null) to.add(c);
		return c;
	}

	private void provider(String sn, String name, String add, int pic, String town, double lat, double lng, int served, int evals, int sum) {
		Provider p = new Provider();
		p.user_sn = sn;
		p.pro_real_name = name;
		p.pro_add = add;
		p.pro_pic = "/img/shop" + pic + ".png";
		p.town = placeIndex.get(town);
		p.lat = lat;
		p.lng = lng;
		p.service_times = "" + served;
		p.evals = evals;
		p.scoreSum = sum;
		providers.add(p);
	}

	public static State seed() {
		State s = new State();
		long now = System.currentTimeMillis();
		s.places.add(s.place("1", "广东省", s.place("11", "广州市", s.place("111", "天河区"), s.place("112", "越秀区")),
				s.place("12", "深圳市", s.place("121", "南山区"), s.place("122", "福田区"))));
		s.places.add(s.place("2", "浙江省", s.place("21", "杭州市", s.place("211", "西湖区"), s.place("212", "拱墅区")),
				s.place("22", "宁波市", s.place("221", "海曙区"), s.place("222", "鄞州区"))));
		// listed out of sort order on purpose: the app sorts the grid by sort_order
		Pkg spa = s.pkg("1", "精油SPA套餐", 298, "2", 36, "专业美容师上门, 全身精油舒缓护理, 每次约90分钟。", "请提前一天预约",
				"肩颈舒缓", "背部精油", "足底按摩");
		s.pkg("2", "面部补水护理", 98, "1", 58, "深层清洁加补水面膜, 约60分钟。", "敏感肌请提前告知", "面部补水");
		s.pkg("3", "美甲护理套餐", 168, "4", 21, "手足护理加单色美甲。", "甲油颜色可现场挑选", "手部护理", "足部护理");
		s.pkg("4", "产后修复疗程", 598, "3", 9, "产后形体恢复, 四次一个疗程。", "产后42天后方可预约",
				"腹部修复", "盆底护理", "腰背舒缓", "全身放松");
		String[] says = { "手法专业, 很舒服。", "准时上门, 服务细致。", "效果不错, 会再来。" };
		for (Pkg p : s.pkgs) {
			int n = p == spa ? 11 : 2; // eleven reviews make two pages for the first package
			for (int k = n - 1; k >= 0; k--) s.addReview(p, says[k % 3], now - (k + 2) * DAY, "139****" + (1000 + k), 5 - k % 3);
		}
		String[][] cards = { { "6", "2000", "400" }, { "7", "1000", "150" }, { "8", "500", "50" }, { "9", "200", "10" } };
		for (String[] c : cards) s.config(s.cards, c[0], "CARD", c[1], c[2]);
		for (int i = 1; i <= 4; i++) s.config(s.ads, "" + i, "AD", "广告" + i, "/img/ad" + i + ".png");
		s.versionCode = 2;
		s.version = s.config(null, "1", "1.1", "/download/shopapp-1.1.apk", "2");
		s.version.config_state = "NO";
		s.version.remarks = "1. 新增下店预约\r\n2. 修复已知问题";
		s.provider("2001", "丽人美容院", "广州市天河区体育西路1号", 1, "111", 23.137, 113.321, 35, 4, 18);
		s.provider("2002", "雅致美甲", "广州市越秀区北京路2号", 2, "112", 23.125, 113.269, 12, 2, 9);
		s.provider("2003", "悦颜养生馆", "深圳市南山区科技园3号", 3, "121", 22.540, 113.934, 20, 0, 0);
		s.provider("2004", "西子美容中心", "杭州市西湖区文三路4号", 4, "211", 30.277, 120.127, 8, 1, 5);

		User u = s.addUser(SEED_PHONE, SEED_PASSWORD, 500);
		// twelve paid records, the newest first, so the history has two pages
		Charge newest = null;
		for (int i = 11; i >= 0; i--) {
			boolean card = i % 3 == 2;
			Charge c = s.addCharge(u.user_sn, card ? 200 : s.pkgs.get(i % 4).pkg_price, "PAYED", card ? "RECHARGE" : "PAY_BOOK",
					card || i % 2 == 1 ? "ZFB" : "ACCT", now - (i + 1) * DAY);
			newest = c;
		}
		newest.charge_fee = spa.pkg_price;
		UserPkg bought = s.addUserPkg(u.user_sn, spa, newest.charge_sn, now - DAY);
		long[] when = { now - 12 * HOUR, now + 2 * DAY };
		for (int i = 0; i < when.length; i++) { // a past visit and a coming one; the third is not booked yet
			Detail d = bought.userHomeRecordDetailVoList.get(i);
			d.serv_state = "BOOKING";
			d.date = minute(when[i]);
			d.city_name = s.areaName("111");
			d.user_add = "体育西路100号";
			d.user_name = "张女士";
			d.user_tel = SEED_PHONE;
		}
		s.addBooking(u.user_sn, s.providers.get(0), minute(now - 2 * DAY), SEED_PHONE, "张女士"); // its time has passed
		s.touch();
		return s;
	}
}
