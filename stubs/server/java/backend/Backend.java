/*
 * Stand-in for the shop's HTTP backend (the www.*.example hosts the app posts to), which can't be
 * had here. A com.sun.net.httpserver server on 127.0.0.1:80 and, for the https URLs (the ones that
 * carry a password: doLogin.do, doReg.do, editUserPwd.do), on 127.0.0.1:443 with a self-signed
 * certificate that keytool makes into target/stub-tls.jks when it is missing; a password sent over
 * plain http is refused. It answers every URL the app uses from its in-memory State (see State for
 * the seed), and serves the placeholder images in stubs/server/img and the update APK. The host
 * names reach it through the hosts file stubs/server/hosts (-Djdk.net.hosts.file). Tests and the
 * start share one running stand-in per JVM through ensureStarted().
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {

	public static final String SEED_PHONE = State.SEED_PHONE;
	public static final String SEED_PASSWORD = State.SEED_PASSWORD;
	static final String TLS_HOST = "www.booking-service.example", KEYSTORE = "target/stub-tls.jks", PASS = "changeit";
	static final String TLS_NAMES = "dns:" + TLS_HOST + ",dns:www.shopapp.example,dns:www.service.example";
	static final int PAGE = 10;
	private static Backend running;

	/** The stand-in's data. Requests work on it under synchronized (this backend); so should a test that changes it. */
	public volatile State state = State.seed();
	/** While set, every request is answered with HTTP 500. */
	public volatile boolean refuse;
	/** While set, every request is answered with this body in place of its own (a page that is no JSON, say). */
	public volatile String answerWith;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private HttpServer http, https;
	private ExecutorService pool;

	/**
	 * Starts the stand-in once and returns it. Each Robolectric sandbox loads its own copy of this
	 * class; when another copy already runs one, that one is stopped and this copy starts afresh
	 * from the seed, so that one stand-in runs per JVM.
	 */
	public static synchronized Backend ensureStarted() {
		if (running != null) return running;
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		synchronized (mbs) {
			Backend b = new Backend();
			try {
				ObjectName name = new ObjectName("backend:type=StandIn");
				if (mbs.isRegistered(name)) {
					mbs.invoke(name, "run", null, null);
					mbs.unregisterMBean(name);
				}
				b.start();
				mbs.registerMBean(new StandardMBean((Runnable) b::stop, Runnable.class), name);
			} catch (Exception e) {
				b.stop();
				throw new IllegalStateException("backend stand-in could not start on 127.0.0.1:80/443", e);
			}
			return running = b;
		}
	}

	/** The code of the captcha last handed out. */
	public String lastCaptcha() {
		return state.lastCaptcha;
	}

	/** The SMS code waiting for that phone number (forgotten password), null when none. */
	public String smsCode(String phone) {
		synchronized (this) {
			return state.smsCodes.get(phone);
		}
	}

	/** Drops every change: back to the seed. */
	public synchronized void reset() {
		state = State.seed();
		refuse = false;
		answerWith = null;
	}

	public static void main(String[] args) {
		ensureStarted();
		System.out.println("backend stand-in on 127.0.0.1:80 and :443, seed user " + SEED_PHONE + " / " + SEED_PASSWORD);
	}

	private void start() throws Exception {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https = s;
		for (HttpServer h : new HttpServer[] { http, https }) {
			h.createContext("/", this::handle);
			h.setExecutor(pool);
			h.start();
		}
	}

	private void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	/** The server's key, made with keytool when missing (the app JVM trusts that same store: javax.net.ssl.trustStore). */
	private static SSLContext tls() throws Exception {
		File file = new File(KEYSTORE);
		KeyStore ks = KeyStore.getInstance("JKS");
		if (!file.exists()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "backend",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + TLS_HOST, "-ext", "SAN=" + TLS_NAMES,
					"-keystore", KEYSTORE, "-storepass", PASS, "-keypass", PASS, "-storetype", "JKS")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0) throw new IOException("keytool could not make " + KEYSTORE);
		}
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json;charset=UTF-8";
		int code = 200;
		byte[] body;
		try {
			Map<String, String> params = params(ex);
			Object answer;
			if (refuse) {
				throw new IllegalStateException("refusing (test switch)");
			} else if (!(ex instanceof HttpsExchange) && (params.containsKey("userPwd") || params.containsKey("pwd"))) {
				throw new IllegalArgumentException("a password is taken over https only");
			} else if (answerWith != null) {
				answer = answerWith;
			} else if (path.matches("/img/\\w+\\.png")) {
				Path file = Paths.get("stubs/server" + path);
				answer = Files.exists(file) ? Files.readAllBytes(file) : null;
				type = "image/png";
			} else {
				synchronized (this) {
					answer = path.equals(state.version.config_name) ? apk(state.version.config_type) : route(state, path, params);
				}
				if (answer instanceof byte[]) type = "application/vnd.android.package-archive";
			}
			if (answer == null) {
				code = 404;
				body = "no such URL".getBytes(UTF_8);
			} else {
				body = answer instanceof byte[] ? (byte[]) answer : (answer instanceof String ? (String) answer : json(answer)).getBytes(UTF_8);
			}
		} catch (IllegalArgumentException e) {
			code = 400;
			body = String.valueOf(e.getMessage()).getBytes(UTF_8);
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", code == 200 ? type : "text/plain;charset=UTF-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** Query and url-encoded form parameters (the app posts RequestParams as a UTF-8 form). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : all.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) params.putIfAbsent(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		return params;
	}

	/** JSON in plain ASCII (\\u escapes), so that any default charset of the reading JVM decodes it. */
	private String json(Object o) {
		StringBuilder sb = new StringBuilder();
		for (char c : gson.toJson(o).toCharArray()) {
			sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/** The update download: a small archive made on request; it is no APK, so the app's signature check refuses it. */
	private static byte[] apk(String versionName) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(versionName.getBytes(UTF_8));
		}
		return out.toByteArray();
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static Map<String, Object> flag(boolean ok) {
		return obj("flag", ok);
	}

	private static Map<String, Object> account(State.User u, String msg) {
		return obj("user_main", u, "resultMsg", msg, "resultState", u != null);
	}

	private static <T> T known(T o) {
		if (o == null) throw new IllegalArgumentException("unknown sn");
		return o;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private static boolean phone(String s) {
		return s != null && s.matches("\\d{11}");
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String mask(String phone) {
		return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	/** Page n (from 1, PAGE rows each); past the end it is empty, which is how the app's lists stop. */
	private static <T> List<T> page(Stream<T> rows, String n) {
		long no = Math.max(1, (long) num(n));
		return rows.skip((no - 1) * PAGE).limit(PAGE).collect(Collectors.toList());
	}

	private static boolean in(State.Place place, String sn) {
		return sn == null || sn.isEmpty() || place.provice_city_sn.equals(sn);
	}

	/** Books or re-books a home visit; the time must lie ahead and the town, phone, address and name be given. */
	private static boolean book(State s, State.Detail d, String date, String town, String add, String tel, String name, long now) {
		String area = s.areaName(town);
		if (area == null || State.time(date) <= now || !phone(tel) || blank(add) || blank(name)) return false;
		d.serv_state = "BOOKING";
		d.date = date;
		d.city_name = area;
		d.user_add = add;
		d.user_tel = tel;
		d.user_name = name;
		return true;
	}

	/** Rates an in-shop booking of that user once (1-5), unless it was cancelled. */
	private static boolean rate(State.Booking b, String user, int score) {
		if (b == null || !b.user_sn.equals(user) || score < 1 || score > 5 || b.evaluate != null || "CANCEL".equals(b.book_state)) return false;
		b.evaluate = "" + score;
		b.book_state = "EVAL";
		b.provider.evals++;
		b.provider.scoreSum += score;
		return true;
	}

	private Object route(State s, String path, Map<String, String> p) {
		s.touch();
		long now = System.currentTimeMillis();
		switch (path) {
		case "/captcha.do":
			s.lastCaptcha = String.format("%04d", random.nextInt(10000));
			return obj("src", "/img/captcha.png", "code", s.lastCaptcha);
		case "/phone/checkVersion.do":
			return "USER".equals(p.get("type")) && num(p.get("version")) < s.versionCode ? s.version : "";
		case "/phone/doLogin.do": {
			State.User u = s.user(p.get("userName"));
			if (u == null) return account(null, "该手机号未注册");
			return u.pwd.equals(p.get("userPwd")) ? account(u, "登录成功") : account(null, "密码错误");
		}
		case "/phone/doReg.do": {
			String tel = p.get("telNo");
			if (!phone(tel)) return account(null, "手机号格式不正确");
			if (blank(p.get("userPwd"))) return account(null, "请输入密码");
			if (s.user(tel) != null) return account(null, "该手机号已注册");
			return account(s.addUser(tel, p.get("userPwd"), 0), "注册成功");
		}
		case "/phone/editUserName.do": {
			State.User u = s.userBySn(p.get("userSn")), other = s.user(p.get("userName"));
			if (u == null) return account(null, "用户不存在");
			if (!phone(p.get("userName"))) return account(null, "手机号码格式不正确");
			if (other != null && other != u) return account(null, "该手机号已被使用");
			u.user_name = p.get("userName");
			return account(u, "修改成功");
		}
		case "/phone/editUserPwd.do": {
			State.User u = s.userBySn(p.get("userSn"));
			if (u == null) return account(null, "用户不存在");
			if (blank(p.get("pwd"))) return account(null, "请输入密码");
			u.pwd = p.get("pwd");
			return account(u, "修改成功");
		}
		case "/phone/sendMsgForForgetPwd.do": {
			String tel = p.get("userTel");
			if (s.user(tel) == null) return obj("resultState", false, "resultMsg", "该手机号未注册");
			String code = String.format("%04d", random.nextInt(10000));
			s.smsCodes.put(tel, code);
			System.out.println("[backend stand-in] SMS to " + tel + ": verification code " + code);
			return obj("resultState", true, "resultMsg", "验证码已发送");
		}
		case "/phone/chkForgetCode.do": {
			String tel = p.get("userTel"), code = s.smsCodes.get(tel);
			if (code == null || !code.equals(p.get("chkCode"))) return obj("resultState", false, "resultMsg", "验证码错误");
			s.smsCodes.remove(tel);
			return obj("resultState", true, "resultMsg", "验证成功", "data", s.user(tel));
		}
		case "/phone/getPkgList.do":
			return obj("pkgConfigList", obj("list", s.pkgs));
		case "/phone/getPkgDetail.do":
			return obj("ServicePackageConfigVo", known(s.pkg(p.get("service_package_sn"))));
		case "/phone/getPkgDetailEva.do":
			return obj("data", page(known(s.pkg(p.get("service_package_sn"))).reviews.stream(), p.get("pageNum")));
		case "/phone/adFour.do":
			return obj("data", s.ads);
		case "/phone/getCardList.do":
			return obj("cardList", s.cards);
		case "/phone/getUserAccount.do":
			return obj("user_sim", known(s.userBySn(p.get("user_sn"))));
		case "/phone/bookPkg.do": {
			State.User u = known(s.userBySn(p.get("userSn")));
			Map<State.Pkg, Integer> cart = new LinkedHashMap<>();
			int total = 0;
			for (String item : String.valueOf(p.get("pkgs")).split("-")) {
				String[] snCount = item.split(":");
				State.Pkg k = known(snCount.length == 2 ? s.pkg(snCount[0]) : null);
				int n = (int) num(snCount[1]);
				if (n < 1) throw new IllegalArgumentException("bad count " + item);
				cart.merge(k, n, Integer::sum);
				total += k.pkg_price * n;
			}
			double third = num(p.get("thridFee")), acct = num(p.get("acctFee"));
			if (!(third >= 0 && acct >= 0 && acct <= u.account_remain + 0.005 && Math.abs(third + acct - total) < 0.005)) {
				return obj("charge_record", obj("charge_state", "FAIL", "charge_fee", total));
			}
			if (third >= 0.005) { // the pay SDK's part is due first: nothing is bought yet
				return obj("charge_record", s.addCharge(u.user_sn, total, "NOPAY", "PAY_BOOK", p.get("thridPayType"), now));
			}
			u.account_remain -= total;
			State.Charge c = s.addCharge(u.user_sn, total, "PAYED", "PAY_BOOK", "ACCT", now);
			for (Map.Entry<State.Pkg, Integer> e : cart.entrySet()) {
				for (int i = 0; i < e.getValue(); i++) s.addUserPkg(u.user_sn, e.getKey(), c.charge_sn, now);
			}
			s.touch();
			return obj("charge_record", c);
		}
		case "/phone/selectCard.do": {
			State.Config card = s.cards.stream().filter(c -> c.config_sn.equals(p.get("card_sn"))).findFirst().orElse(null);
			State.User u = known(s.userBySn(p.get("user_sn")));
			return obj("charge_record", s.addCharge(u.user_sn, Integer.parseInt(known(card).config_name), "NOPAY", "RECHARGE", "ZFB", now));
		}
		case "/phone/cancelChargeRecord.do": {
			State.Charge c = s.charge(p.get("charge_sn"));
			boolean ok = c != null && "NOPAY".equals(c.charge_state);
			if (ok) c.charge_state = "CANCEL";
			return flag(ok);
		}
		case "/phone/getMyChargeList.do":
			return obj("data", page(s.charges.stream().filter(c -> c.user_sn.equals(p.get("user_sn")) && "PAYED".equals(c.charge_state)),
					p.get("page_no")));
		case "/phone/getMyPkgList.do":
			return obj("data", page(s.userPkgs.stream().filter(u -> u.user_sn.equals(p.get("user_sn"))), p.get("pageNum")));
		case "/phone/getUserHomeDetailVoByPkgSn.do":
			for (State.UserPkg u : s.userPkgs) {
				if (u.pkg_detail_sn.equals(p.get("pkgDetailSn"))) return obj("data", u.userHomeRecordDetailVoList);
			}
			return obj();
		case "/phone/getCityTree.do":
			return obj("providerList", s.places);
		case "/phone/orderHomeAfterPayed.do": {
			State.Detail d = s.detail(p.get("homeRecordDetailSn"));
			State.Place town = s.placeIndex.get(p.get("area"));
			return flag(d != null && "PAYED".equals(d.serv_state) && town != null && town.parent != null
					&& town.parent.provice_city_sn.equals(p.get("city"))
					&& book(s, d, p.get("dateTime"), p.get("area"), p.get("add"), p.get("userTel"), p.get("userName"), now));
		}
		case "/phone/editHomeService.do": {
			State.Detail d = s.detail(p.get("detailSn"));
			return flag(d != null && "BOOKING".equals(d.serv_state)
					&& book(s, d, p.get("dateTime"), p.get("areaId"), p.get("userAdd"), p.get("userTel"), p.get("userName"), now));
		}
		case "/phone/doEvaluation.do": {
			String sn = p.get("homeDetailSn"), user = p.get("userSn");
			int score = (int) num(p.get("score"));
			if ("PRO".equals(p.get("type"))) return flag(rate(s.booking(sn), user, score));
			State.Detail d = "BEA".equals(p.get("type")) ? s.detail(sn) : null;
			boolean ok = d != null && d.user_sn.equals(user) && score >= 1 && score <= 5 && d.eval_score == null && !"PAYED".equals(d.serv_state);
			if (ok) {
				d.eval_score = "" + score;
				s.addReview(d.pkg, blank(p.get("evaContent")) ? "" : p.get("evaContent"), now, mask(s.userBySn(user).user_name), score);
			}
			return flag(ok);
		}
		case "/phone/near_me.do": {
			double lat = num(p.get("Lat")), lng = num(p.get("lng"));
			return obj("data", page(s.providers.stream()
					.filter(v -> in(v.town, p.get("area")) && in(v.town.parent, p.get("City")) && in(v.town.parent.parent, p.get("Provice")))
					.sorted(Comparator.comparingDouble(v -> Math.pow(v.lat - lat, 2) + Math.pow((v.lng - lng) * Math.cos(Math.toRadians(lat)), 2))),
					p.get("page_no")));
		}
		case "/phone/innReservation.do": {
			State.User u = s.userBySn(p.get("user_sn"));
			State.Provider v = s.providers.stream().filter(x -> x.user_sn.equals(p.get("provider_sn"))).findFirst().orElse(null);
			boolean ok = u != null && v != null && State.time(p.get("date")) > now && phone(p.get("tel_no")) && !blank(p.get("user_name"));
			if (ok) s.addBooking(u.user_sn, v, p.get("date"), p.get("tel_no"), p.get("user_name"));
			return flag(ok);
		}
		case "/phone/getMyBookList.do":
			return obj("data", page(s.bookings.stream().filter(b -> b.user_sn.equals(p.get("user_sn"))), p.get("page_no")));
		case "/phone/cancelBook.do": {
			State.Booking b = s.booking(p.get("book_sn"));
			boolean ok = b != null && "BOOKING".equals(b.book_state);
			if (ok) b.book_state = "CANCEL";
			return flag(ok);
		}
		case "/phone/scoreService.do":
			return flag(rate(s.booking(p.get("detail_sn")), p.get("user_sn"), (int) num(p.get("score"))));
		default:
			return null;
		}
	}
}
