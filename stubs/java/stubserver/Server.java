/*
 * Stand-in for the app's server (the lottery shop's HTTP API): a small
 * replacement with its state in memory, seeded from /stubserver/seed.json, served by NanoHTTPD.
 * Run on its own with `mvn -q compile exec:java` (port 8765, or args[0], or -Dport); tests call
 * Server.start(port) and stop().
 */
package stubserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers the app's HTTP calls from state held only in this object. start seeds a fresh instance
 * each time, so every start begins from the seed and stop throws all changes away. NanoHTTPD hands
 * each request to serve, which is synchronized and sets the sess and set_cookie fields before
 * handle reads them. The test accessors and buy take the same lock, so they never see a request
 * half done. Purchases from the app and from buy both go through order, add_bill and draw.
 */
public class Server {
	static final String HOST = "127.0.0.1";

	static class User { int id, balance, score; String username, password = "", head, mobile, last_sign = "", to = "", phone = "", tel = "", postNo = "", addr = ""; }
	static class Product { int id, total; String title, desc; boolean hot, banner, phone_card; Period cur; List<Period> periods = new ArrayList<>(); }
	static class Period { int id, issue, total, already, winner, luck; Product pr; List<Bill> bills = new ArrayList<>(); long full_time, open_time, sum; int cut; boolean sent; Show show; }
	static class Bill { int uid, count, first; Period pe; long time; String ip; }
	static class Show { int id, uid; Period pe; String content; long time; }
	static class Rec { int uid; long time; Map<String, Object> row; Rec(int u, long t, Map<String, Object> r) { uid = u; time = t; row = r; } }
	static class Sess { String id; int uid; String verified = ""; }

	final int port;
	public int open_secs;
	int page_size, sign_score;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final List<Product> products = new ArrayList<>();
	final Map<Integer, Period> periods = new HashMap<>();
	final List<Bill> bills = new ArrayList<>(); // site-wide, in time order
	final List<Show> shows = new ArrayList<>();
	final List<Rec> exchanges = new ArrayList<>(), incomes = new ArrayList<>(), recharges = new ArrayList<>();
	final Map<String, Integer> oauth = new HashMap<>(), reset_tokens = new HashMap<>();
	final Map<String, String> codes = new HashMap<>(), last_codes = new HashMap<>();
	final Map<String, Sess> sessions = new HashMap<>();
	final Map<String, Map<String, Object>> orders = new HashMap<>(); // out_trade_no: the order as made
	final Map<String, byte[]> uploads = new HashMap<>();
	final List<int[]> ex_coins = new ArrayList<>(), ex_alipay = new ArrayList<>(); // {score, money}
	final Random rnd = new Random();
	int next_id = 100;
	long last_time;
	NanoHTTPD http;
	// the request being answered (handling is serialised)
	Sess sess; boolean set_cookie;

	// ---------------------------------------------------------------- start, stop, test accessors
	public static void main(String[] args) throws Exception {
		Map<String, Object> seed = seed();
		int port = args.length > 0 ? Integer.parseInt(args[0]) : setting(seed, "port", 8765);
		start(port);
		System.out.println("[stubserver] listening on http://" + HOST + ":" + port);
		Thread.currentThread().join();
	}

	public static Server start(int port) {
		Server s = new Server(port, seed());
		s.http = new NanoHTTPD(HOST, port) {
			@Override public Response serve(IHTTPSession r) { return s.serve(r); }
		};
		try { s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true); } catch (Exception e) { throw new RuntimeException(e); }
		return s;
	}

	public void stop() { http.stop(); }
	/** The last code /send_code made for this mobile (null if none). */
	public synchronized String last_code(String mobile) { return last_codes.get(mobile); }
	public synchronized int balance(String mobile) { User u = by_name(mobile); return u == null ? -1 : u.balance; }
	public synchronized int score(String mobile) { User u = by_name(mobile); return u == null ? -1 : u.score; }
	/** Period id of the product's selling period. */
	public synchronized int current_period(int product_id) { return product(product_id).cur.id; }
	public synchronized int remaining(int period_id) { Period p = periods.get(period_id); return p.total - p.already; }
	/** luck_num of a filled period ("" while selling). */
	public synchronized String luck_num(int period_id) { Period p = periods.get(period_id); return p.full_time > 0 ? "" + p.luck : ""; }
	/** Mobile of the winner of a filled period ("" while selling). */
	public synchronized String winner(int period_id) { Period p = periods.get(period_id); return p.full_time > 0 ? users.get(p.winner).username : ""; }
	/** Buys count participations of a period for a user with the balance, as /create_bill_order does; null or the error text. */
	public synchronized String buy(String mobile, int period_id, int count) {
		Object r = order(by_name(mobile), periods.get(period_id), count, 0, HOST);
		return r instanceof String ? (String) r : null;
	}

	static int setting(Map<String, Object> seed, String k, int def) {
		String v = System.getProperty(k);
		if (v != null) return Integer.parseInt(v);
		Object o = ((Map<?, ?>) seed.get("settings")).get(k);
		return o == null ? def : ((Number) o).intValue();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> seed() {
		try (InputStream in = Server.class.getResourceAsStream("/stubserver/seed.json")) {
			return (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) { throw new RuntimeException("stubserver: cannot read /stubserver/seed.json", e); }
	}

	// ---------------------------------------------------------------- seeding
	@SuppressWarnings("unchecked")
	Server(int port, Map<String, Object> seed) {
		this.port = port;
		open_secs = setting(seed, "open_secs", 3);
		page_size = setting(seed, "page_size", 10);
		sign_score = setting(seed, "sign_score", 10);
		Map<String, Object> ex = (Map<String, Object>) seed.get("exchange");
		for (Object o : (List<Object>) ex.get("coins")) ex_coins.add(ints(o));
		for (Object o : (List<Object>) ex.get("alipay")) ex_alipay.add(ints(o));
		// seeded purchases happen yesterday from 10:00 on, at fixed steps, so the seeded draws come out the same each run
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1); c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		long t = c.getTimeInMillis(), day = 86400000L;
		for (Object o : (List<Object>) seed.get("users")) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = new User();
			u.id = num(m, "id"); u.username = (String) m.get("username"); u.password = (String) m.get("password");
			u.balance = num(m, "balance"); u.score = num(m, "score");
			u.head = img("head_" + u.id); u.mobile = u.username;
			users.put(u.id, u);
			Map<String, Object> oa = (Map<String, Object>) m.get("oauth");
			if (oa != null) for (Map.Entry<String, Object> e : oa.entrySet()) oauth.put(e.getKey() + ":" + e.getValue(), u.id);
			for (Object r : (List<Object>) m.getOrDefault("exchanges", List.of())) {
				Map<String, Object> x = (Map<String, Object>) r;
				exchanges.add(new Rec(u.id, t - num(x, "days_ago") * day, map("type", num(x, "type"), "money", x.get("money"), "status", x.get("status"))));
			}
			for (Object r : (List<Object>) m.getOrDefault("incomes", List.of())) {
				Map<String, Object> x = (Map<String, Object>) r;
				incomes.add(new Rec(u.id, t - num(x, "days_ago") * day, map("type", num(x, "type"), "ID", "" + x.get("ID"), "score", num(x, "score"))));
			}
			for (Object r : (List<Object>) m.getOrDefault("recharges", List.of())) {
				Map<String, Object> x = (Map<String, Object>) r;
				recharges.add(new Rec(u.id, t - num(x, "days_ago") * day, map("thumb", img("recharge"), "title", x.get("title"), "isSend", x.get("isSend"))));
			}
		}
		for (Object o : (List<Object>) seed.get("products")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Product p = new Product();
			p.id = num(m, "id"); p.title = (String) m.get("title"); p.desc = (String) m.get("desc"); p.total = num(m, "total");
			p.hot = Boolean.TRUE.equals(m.get("hot")); p.banner = Boolean.TRUE.equals(m.get("banner")); p.phone_card = Boolean.TRUE.equals(m.get("phone_card"));
			products.add(p);
			new_period(p, 1);
			for (Object b : (List<Object>) m.get("bills")) {
				int[] uc = ints(b);
				for (int left = uc[1]; left > 0; ) {
					int n = Math.min(left, p.cur.total - p.cur.already);
					// For user 3 buying 5 the step is 433457 + (23757 + 523645) % 60000 = 440859
					// ms, and the made-up IP ends in 3 * 37 % 250 = 111.
					t += 433457 + (uc[0] * 7919L + n * 104729L) % 60000;
					add_bill(users.get(uc[0]), p.cur, n, "113.88.12." + (uc[0] * 37 % 250), t);
					left -= n;
				}
			}
		}
		// Seeded filled periods count as already sent. Periods filled at run time stay unsent,
		// since nothing else sets sent, so /logistics_status shows 未发货 and /recharge_records shows
		// 充值中 for them.
		for (Period p : periods.values()) p.sent = p.full_time > 0;
		for (Object o : (List<Object>) seed.get("shows")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Period pe = product(num(m, "product")).periods.get(num(m, "issue") - 1);
			Show s = new Show();
			s.id = ++next_id; s.uid = pe.winner; s.pe = pe; s.content = (String) m.get("content"); s.time = pe.open_time + 3600000L;
			pe.show = s; shows.add(s);
		}
		last_time = System.currentTimeMillis();
	}

	static int num(Map<String, Object> m, String k) { Object o = m.get(k); return o == null ? 0 : ((Number) o).intValue(); }
	static int[] ints(Object o) { List<?> l = (List<?>) o; int[] a = new int[l.size()]; for (int i = 0; i < a.length; i++) a[i] = ((Number) l.get(i)).intValue(); return a; }

	// ---------------------------------------------------------------- lottery rules
	Period new_period(Product pr, int issue) {
		Period p = new Period();
		p.id = ++next_id; p.issue = issue; p.total = pr.total; p.pr = pr;
		pr.cur = p; pr.periods.add(p); periods.put(p.id, p);
		return p;
	}

	/**
	 * Each call returns a time at least 1 ms past the last one, so two bills made in the same
	 * millisecond still get distinct times.
	 */
	long now() { return last_time = Math.max(System.currentTimeMillis(), last_time + 1); }

	Bill add_bill(User u, Period p, int n, String ip, long time) {
		Bill b = new Bill();
		b.uid = u.id; b.pe = p; b.count = n; b.first = 10000001 + p.already; b.time = time; b.ip = ip;
		p.already += n; p.bills.add(b); bills.add(b);
		if (p.already >= p.total) draw(p, b);
		return b;
	}

	static long hms(long t) { return Long.parseLong(fmt(t, "HHmmssSSS")); }

	/** The rule LotteryCalculations shows: sum of the last 50 purchase times site-wide up to the filling one, mod total, + 10000001. */
	void draw(Period p, Bill last) {
		// The winner is fixed as soon as the period fills, so luck_num and winner report it at
		// once. drawn, the win lists, bill_status and /create_showbill wait until open_secs
		// seconds after full_time.
		p.full_time = last.time; p.open_time = last.time + open_secs * 1000L;
		p.cut = bills.size() - 1;
		for (int i = Math.max(0, p.cut - 49); i <= p.cut; i++) p.sum += hms(bills.get(i).time);
		p.luck = 10000001 + (int) (p.sum % p.total);
		for (Bill b : p.bills) if (p.luck >= b.first && p.luck < b.first + b.count) p.winner = b.uid;
		System.out.println("[stubserver] " + p.pr.title + " issue " + p.issue + " filled: luck_num " + p.luck + ", winner " + users.get(p.winner).username);
		new_period(p.pr, p.issue + 1);
	}

	/** A purchase: a String is the refusal, a Bill the success. */
	Object order(User u, Period p, int n, int play_type, String ip) {
		if (u == null) return "请先登录！";
		if (p == null || p.full_time > 0) return "该期已经结束！";
		if (n < 1 || n > p.total - p.already) return "本期剩余" + (p.total - p.already) + "人次，请重新选择数量！";
		if (play_type != 0) return null;
		if (u.balance < n) return "余额不足！";
		u.balance -= n;
		return add_bill(u, p, n, ip, now());
	}

	boolean drawn(Period p) { return p.full_time > 0 && System.currentTimeMillis() >= p.open_time; }
	long open_secs(Period p) { return p.full_time == 0 ? 0 : Math.max(0, (p.open_time - System.currentTimeMillis() + 999) / 1000); }
	int count(Period p, int uid) { int n = 0; for (Bill b : p.bills) if (b.uid == uid) n += b.count; return n; }
	Bill luck_bill(Period p) { for (Bill b : p.bills) if (p.luck >= b.first && p.luck < b.first + b.count) return b; return null; }

	// ---------------------------------------------------------------- helpers
	String img(String name) { return "http://" + HOST + ":" + port + "/img/" + name + ".png"; }
	static String fmt(long t, String pattern) { return new SimpleDateFormat(pattern).format(new Date(t)); }
	static String time(long t) { return fmt(t, "yyyy-MM-dd HH:mm:ss"); }
	static String mask(String m) { return m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : m; }
	static boolean is_mobile(String s) { s = s == null ? "" : s.replaceAll("[ -]", ""); return s.matches("1[3578]\\d{9}"); }
	static String ptitle(Period p) { return "(第" + p.issue + "期)" + p.pr.title; }
	User by_name(String mobile) { for (User u : users.values()) if (u.username.equals(mobile)) return u; return null; }
	Product product(int id) { for (Product p : products) if (p.id == id) return p; return null; }
	Period period(Map<String, String> q) { return periods.get(to_int(q.get("id"))); }
	static int to_int(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
	static Map<String, Object> ok(Object msg) { return map("code", 0, "msg", msg); }
	static Map<String, Object> err(int code, String text) { return map("code", code, "msg", text, "s", text); }
	static final Map<String, Object> NOT_LOGGED_IN = err(1, "请先登录！");

	/** One page of rows: {leftCount, data}. */
	Map<String, Object> page(List<Map<String, Object>> rows, Map<String, String> q) {
		int no = Math.max(1, to_int(q.getOrDefault("pageNo", "1"))), from = Math.min(rows.size(), (no - 1) * page_size), to = Math.min(rows.size(), from + page_size);
		return map("leftCount", rows.size() - to, "data", new ArrayList<>(rows.subList(from, to)));
	}

	/** A user's records, the newest first, each row with its create_time. */
	static List<Map<String, Object>> recs(List<Rec> all, int uid) {
		List<Rec> mine = new ArrayList<>();
		for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).uid == uid) mine.add(all.get(i));
		mine.sort((a, b) -> Long.compare(b.time, a.time));
		List<Map<String, Object>> l = new ArrayList<>();
		for (Rec r : mine) { Map<String, Object> m = new LinkedHashMap<>(r.row); m.put("create_time", time(r.time)); l.add(m); }
		return l;
	}

	Map<String, Object> u_json(User u) {
		return map("id", u.id, "username", u.username, "balance", u.balance, "score", u.score, "head_picture", u.head, "is_sync_server", true);
	}

	void login(User u) {
		if (sess == null) { sess = new Sess(); sess.id = Long.toHexString(rnd.nextLong()) + Long.toHexString(System.nanoTime()); sessions.put(sess.id, sess); set_cookie = true; }
		if (u != null) sess.uid = u.id;
	}

	String detail(Period p) { return "/detail?id=" + p.id; }
	String lucks(Period p, int uid) { return "/search_luck_nums?id=" + p.id + "&uid=" + uid; }

	/** A selling period as the lists show it. */
	Map<String, Object> sell_row(Period p) {
		return map("thumb", img("p" + p.pr.id), "title", p.pr.title, "issue", p.issue, "total", p.total, "already", p.already, "remaining", p.total - p.already, "detail", detail(p));
	}

	/** A filled period with its winner. */
	Map<String, Object> closed_row(Period p) {
		User w = users.get(p.winner);
		return map("thumb", img("p" + p.pr.id), "title", ptitle(p), "username", mask(w.username), "uid", w.id,
				"head_picture", w.head, "luck_num", "" + p.luck, "num", count(p, w.id), "count", count(p, w.id), "open_secs", open_secs(p),
				"publish_time", time(p.open_time), "detail", detail(p), "next_isssue", detail(p));
	}

	/** A period as one user took part in it (buy records, user centre). */
	Map<String, Object> part_row(Period p, int uid) {
		boolean closed = p.full_time > 0;
		Map<String, Object> r = map("thumb", img("p" + p.pr.id), "title", ptitle(p), "status", closed ? 0 : 1, "total", p.total, "has", p.already,
				"remaining", p.total - p.already, "num", count(p, uid), "count", count(p, uid), "search_luck_nums", lucks(p, uid),
				"publish_time", closed ? time(p.open_time) : "", "open_secs", open_secs(p), "bill_status", drawn(p) && p.winner == uid ? "中奖" : "", "detail", detail(p));
		if (!closed) r.put("to_pay", "/go_bill?id=" + p.id);
		else {
			User w = users.get(p.winner);
			r.put("winner", map("username", mask(w.username), "luck_num", "" + p.luck, "count", count(p, w.id), "publish_time", time(p.open_time)));
		}
		return r;
	}

	/** A drawn period as its winner won it (win records, user centre); create_showbill is "" once shown. */
	Map<String, Object> win_row(Period p) {
		return map("thumb", img("p" + p.pr.id), "title", ptitle(p), "total", p.total, "luck_num", "" + p.luck, "count", count(p, p.winner),
				"publish_time", time(p.open_time), "search_luck_nums", lucks(p, p.winner), "detail", detail(p), "to_product", detail(p),
				"create_showbill", p.show == null ? "/create_showbill?id=" + p.id : "");
	}

	List<Period> parts(int uid) {
		LinkedHashSet<Period> s = new LinkedHashSet<>();
		for (int i = bills.size() - 1; i >= 0; i--) if (bills.get(i).uid == uid) s.add(bills.get(i).pe);
		return new ArrayList<>(s);
	}

	List<Period> wins(int uid) {
		List<Period> l = new ArrayList<>();
		for (Period p : closed_periods()) if (p.winner == uid && drawn(p)) l.add(p);
		return l;
	}

	/** Filled periods, the newest first. */
	List<Period> closed_periods() {
		List<Period> l = new ArrayList<>();
		for (Period p : periods.values()) if (p.full_time > 0) l.add(p);
		l.sort((a, b) -> Long.compare(b.full_time, a.full_time));
		return l;
	}

	Map<String, Object> show_row(Show s) {
		return map("image", img("show_" + s.id), "first_title", ptitle(s.pe), "second_title", "幸运号码：" + s.pe.luck + "  " + mask(users.get(s.uid).username),
				"create_time", time(s.time), "content", s.content, "detail", "/showbill?id=" + s.id);
	}

	List<Map<String, Object>> show_rows(int product_id, int uid) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (int i = shows.size() - 1; i >= 0; i--) {
			Show s = shows.get(i);
			if ((product_id == 0 || s.pe.pr.id == product_id) && (uid == 0 || s.uid == uid)) l.add(show_row(s));
		}
		return l;
	}

	Map<String, Object> bos(Bill b) {
		return map("date", fmt(b.time, "yyyy-MM-dd"), "time", fmt(b.time, "HH:mm:ss.SSS"), "num", "" + hms(b.time), "uid", mask(users.get(b.uid).username));
	}

	// ---------------------------------------------------------------- HTTP
	synchronized NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession r) {
		Map<String, String> files = new HashMap<>(), q = new HashMap<>();
		String path = r.getUri(), method = r.getMethod().name();
		try {
			// the app's multipart says charset=US-ASCII (httpmime's default) or none; its text parts are UTF-8
			String ct = r.getHeaders().get("content-type");
			if (ct != null && ct.startsWith("multipart/")) r.getHeaders().put("content-type", ct.replaceAll("(?i);\\s*charset=[^;]*", "") + "; charset=UTF-8");
			if (r.getMethod() == NanoHTTPD.Method.POST) r.parseBody(files);
			for (Map.Entry<String, List<String>> e : r.getParameters().entrySet()) q.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
			// Any name that was not uploaded gets a generated PNG, so every image URL handed out
			// resolves: /img/p1.png is drawn from the name "p1.png", while uploads are kept under
			// names such as head_1_105.jpg.
			if (path.startsWith("/img/")) {
				String name = path.substring(5);
				byte[] up = uploads.get(name);
				byte[] b = up != null ? up : png(name);
				return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, up != null ? "image/jpeg" : "image/png", new ByteArrayInputStream(b), b.length);
			}
			if (path.equals("/wy_pay"))
				return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", wy_page(q));
			String sid = r.getCookies().read("sid");
			sess = sid == null ? null : sessions.get(sid);
			set_cookie = false;
			Object reply = handle(method, path, q, files, r.getRemoteIpAddress());
			NanoHTTPD.Response res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", Json.write(reply));
			if (set_cookie) res.addHeader("Set-Cookie", "sid=" + sess.id + "; Path=/");
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", Json.write(err(500, "服务器错误：" + e)));
		}
	}

	Object handle(String method, String path, Map<String, String> q, Map<String, String> files, String ip) throws Exception {
		User me = sess == null ? null : users.get(sess.uid);
		boolean post = method.equals("POST");
		switch (path) {
		// ---- users
		case "/send_code": {
			String m = q.getOrDefault("username", "").trim(), company = q.getOrDefault("company", "");
			if (!is_mobile(m)) return err(1, "手机号码不正确！");
			if (company.equals("find_pw") && by_name(m) == null) return err(1, "该手机号码尚未注册！");
			// No SMS goes out. The code is only printed and stored twice: in codes, which
			// check_code removes after one match, and in last_codes, which last_code reads for
			// tests.
			String code = String.format("%06d", rnd.nextInt(1000000));
			codes.put(m, code); last_codes.put(m, code);
			System.out.println("[stubserver] SMS to " + m + ": verification code " + code);
			return ok("验证码已发送到" + m + "，请注意查收");
		}
		case "/register": {
			String m = q.getOrDefault("username", "").trim();
			if (!check_code(m, q.get("auth_code"))) return err(1, "验证码不正确！");
			if (by_name(m) != null) return err(1, "该手机号码已经注册！");
			login(null);
			sess.verified = m;
			return ok("验证成功");
		}
		case "/register_2": {
			String m = q.getOrDefault("username", "").trim(), pw = q.getOrDefault("password", "");
			if (sess == null || !sess.verified.equals(m)) return err(1, "请先验证手机号码！");
			if (pw.length() < 6) return err(1, "密码至少6位！");
			if (by_name(m) != null) return err(1, "该手机号码已经注册！");
			User u = new_user(m);
			u.password = pw;
			sess.verified = "";
			login(u);
			return ok(u_json(u));
		}
		case "/my_oauth": {
			String openid = q.getOrDefault("openid", ""), company = q.getOrDefault("company", "");
			if (openid.isEmpty() || openid.equals("null") || company.isEmpty()) return err(1, "授权信息不完整");
			Integer uid = oauth.get(company + ":" + openid);
			if (uid == null) return ok(map("openid", openid, "company", company));
			login(users.get(uid));
			return map("code", 2, "msg", u_json(users.get(uid)));
		}
		case "/register_oauth": {
			String m = q.getOrDefault("phone", "").trim(), openid = q.getOrDefault("openid", ""), company = q.getOrDefault("company", "");
			if (!check_code(m, q.get("auth_code"))) return err(1, "验证码不正确！");
			if (openid.isEmpty() || openid.equals("null") || company.isEmpty()) return err(1, "授权信息不完整");
			User u = by_name(m);
			if (u == null) {
				u = new_user(m);
				if (!q.getOrDefault("head_picture", "").isEmpty()) u.head = q.get("head_picture");
			}
			oauth.put(company + ":" + openid, u.id);
			login(u);
			return ok(u_json(u));
		}
		case "/check_username":
			return by_name(q.getOrDefault("username", "").trim()) != null ? ok("用户存在") : err(1, "没有相关数据！");
		case "/find_password": {
			String m = q.getOrDefault("phone", "").trim();
			User u = by_name(m);
			if (u == null) return err(1, "该手机号码尚未注册！");
			if (!check_code(m, q.get("auth_code"))) return err(1, "验证码不正确！");
			String token = Long.toHexString(rnd.nextLong());
			reset_tokens.put(token, u.id);
			return ok(map("user_id", u.id, "auth_code", token));
		}
		case "/change_password": {
			Integer uid = reset_tokens.get(q.getOrDefault("auth_code", ""));
			if (uid == null || uid != to_int(q.getOrDefault("user_id", ""))) return err(1, "重置凭证无效！");
			if (q.getOrDefault("password", "").length() < 6) return err(1, "密码至少6位！");
			users.get(uid).password = q.get("password");
			reset_tokens.remove(q.get("auth_code"));
			return ok("密码重置成功！");
		}
		case "/login": {
			User u = by_name(q.getOrDefault("username", "").trim());
			if (u == null || u.password.isEmpty() || !u.password.equals(q.get("password"))) return err(1, "用户名或密码错误！");
			login(u);
			return ok(u_json(u));
		}
		case "/logout":
			if (sess != null) sess.uid = 0;
			return ok("已退出");
		case "/user_info": {
			if (me == null) return NOT_LOGGED_IN;
			Map<String, Object> r = u_json(me);
			r.put("code", 0);
			return r;
		}
		case "/setHeadImage": {
			if (me == null) return NOT_LOGGED_IN;
			if (files.get("image") == null) return err(1, "请选择图片！");
			String name = "head_" + me.id + "_" + (++next_id) + ".jpg";
			uploads.put(name, Files.readAllBytes(Paths.get(files.get("image"))));
			me.head = "http://" + HOST + ":" + port + "/img/" + name;
			return ok("头像上传成功");
		}
		// ---- products and periods
		case "/index": {
			List<Object> banners = new ArrayList<>(), announced = new ArrayList<>(), hot = new ArrayList<>();
			for (Product p : products) {
				if (p.banner) banners.add(map("thumb", img("banner_" + p.id), "detail", detail(p.cur)));
				if (p.hot) hot.add(sell_row(p.cur));
			}
			for (Period p : closed_periods()) if (announced.size() < 3) announced.add(closed_row(p));
			return ok(map("part_1", banners, "part_2", announced, "part_3", hot));
		}
		case "/products": {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Product p : products) l.add(sell_row(p.cur));
			return ok(page(l, q));
		}
		case "/new_publish": {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Period p : closed_periods()) l.add(closed_row(p));
			return ok(page(l, q));
		}
		case "/detail": {
			Period p = period(q);
			if (p == null) return err(1, "没有该商品！");
			Product pr = p.pr;
			List<Object> photos = new ArrayList<>();
			for (int i = 1; i <= 3; i++) photos.add(img("p" + pr.id + "_" + i));
			Period last = p.full_time > 0 ? p : p.issue > 1 ? pr.periods.get(p.issue - 2) : null;
			Map<String, Object> u = map("compute_version", 0); // no draw yet: nothing to calculate
			if (last != null) {
				User w = users.get(last.winner);
				u = map("head_picture", w.head, "uid", w.id, "username", mask(w.username), "count", count(last, w.id), "create_time", time(luck_bill(last).time),
						"publish_time", time(last.open_time), "open_secs", open_secs(last), "luck_num", "" + last.luck,
						"search_luck_nums", lucks(last, w.id), "show_compute_panel", "/compute_panel?id=" + last.id, "compute_version", 1);
			}
			int n = 0;
			for (Show s : shows) if (s.pe.pr == pr) n++;
			boolean current = pr.cur == p;
			return ok(map("product", map("photos", photos, "title", pr.title, "total", p.total, "already", p.already),
					"user", u, "showbill_count", n, "bills", "/bills?id=" + p.id, "bills_title", "第" + p.issue + "期 所有参与记录",
					"history_win_bills", "/history_win_bills?product=" + pr.id, "show_showbill", "/show_showbill?product=" + pr.id,
					"newest__issue__title", current ? "" : "第" + pr.cur.issue + "期正在进行中，立即前往", "newest_issue", current ? "" : detail(pr.cur),
					"go_bill", "/go_bill?id=" + pr.cur.id));
		}
		case "/go_bill": {
			Period p = period(q);
			if (me == null) return NOT_LOGGED_IN;
			if (p == null || p.full_time > 0) return err(2, "该产品已经结束！");
			return ok(map("title", p.pr.title, "thumb", img("p" + p.pr.id), "total", p.total, "remaining", p.total - p.already, "_id", p.id, "user_id", me.id, "balance", me.balance));
		}
		case "/create_bill_order": {
			if (me == null) return NOT_LOGGED_IN;
			if (q.containsKey("user_id") && to_int(q.get("user_id")) != me.id) return err(2, "登录用户不一致，请重新登录！");
			Period p = periods.get(to_int(q.getOrDefault("productid", "")));
			int n = to_int(q.getOrDefault("play_money", "")), type = to_int(q.getOrDefault("play_type", "0"));
			if (type != 0 && type != 1 && type != 4) return err(2, "不支持的支付方式！");
			Object r = order(me, p, n, type, ip);
			if (r instanceof String) return err(p == null || p.full_time > 0 ? 2 : 1, (String) r);
			if (type == 0) return ok(map("balance", me.balance, "total", p.total, "remaining", p.total - p.already));
			// Alipay (Pay) or the bank page: an unpaid order, nothing bought
			String no = fmt(now(), "yyyyMMddHHmmss") + me.id + (++next_id);
			Map<String, Object> o = map("out_trade_no", no, "subject", p.pr.title, "body", ptitle(p) + " " + n + "人次", "total_fee", n + ".00");
			if (type == 4) o.put("proxy_wy_url", "/proxy_wy");
			orders.put(no, o);
			return ok(o);
		}
		case "/proxy_wy": {
			if (me == null) return NOT_LOGGED_IN;
			String no = q.getOrDefault("tradeNum", "");
			if (!orders.containsKey(no)) return err(1, "订单不存在！");
			return map("code", 0, "wy_pay_url", "http://" + HOST + ":" + port + "/wy_pay", "post_data", "tradeNum=" + enc(no));
		}
		case "/bills": {
			Period p = period(q);
			if (p == null) return err(1, "没有该商品！");
			List<Map<String, Object>> l = new ArrayList<>();
			for (int i = p.bills.size() - 1; i >= 0; i--) {
				Bill b = p.bills.get(i);
				User u = users.get(b.uid);
				l.add(map("head_picture", u.head, "username", mask(u.username), "ip", b.ip, "count", b.count, "create_time", fmt(b.time, "yyyy-MM-dd HH:mm:ss.SSS"), "uid", u.id));
			}
			return ok(page(l, q));
		}
		case "/history_win_bills": {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Period p : closed_periods()) if (p.pr.id == to_int(q.getOrDefault("product", "")) && drawn(p)) l.add(closed_row(p));
			return ok(page(l, q));
		}
		case "/search_luck_nums": {
			Period p = period(q);
			if (p == null) return err(1, "数据获取失败");
			List<Object> l = new ArrayList<>();
			for (Bill b : p.bills) if (b.uid == to_int(q.getOrDefault("uid", ""))) for (int i = 0; i < b.count; i++) l.add(b.first + i);
			return ok(l);
		}
		case "/compute_panel": {
			Period p = period(q);
			if (p == null || p.full_time == 0) return err(1, "该期尚未揭晓！");
			List<Object> center = new ArrayList<>(), before = new ArrayList<>(), after = new ArrayList<>();
			int from = Math.max(0, p.cut - 49);
			for (int i = p.cut; i >= from; i--) center.add(bos(bills.get(i)));
			for (int i = from - 1; i >= Math.max(0, from - 10); i--) before.add(bos(bills.get(i)));
			for (int i = Math.min(bills.size() - 1, p.cut + 10); i > p.cut; i--) after.add(bos(bills.get(i)));
			return ok(map("sum", "" + p.sum, "price", p.total, "mod_num", p.luck - 10000001, "luck_num", "" + p.luck,
					"center_bos", center, "after_bos", after, "before_bos", before));
		}
		case "/show_bill_records": {
			// the session user's; every row, as the app asks for page 1 only
			if (me == null) return NOT_LOGGED_IN;
			boolean win = "1".equals(q.get("isWinner"));
			List<Object> l = new ArrayList<>();
			for (Period p : win ? wins(me.id) : parts(me.id)) l.add(win ? win_row(p) : part_row(p, me.id));
			return ok(map("data", l));
		}
		// ---- show orders
		case "/show_showbill":
			return ok(page(show_rows(to_int(q.getOrDefault("product", "")), 0), q));
		case "/showbill": {
			Show s = null;
			for (Show x : shows) if (x.id == to_int(q.getOrDefault("id", ""))) s = x;
			if (s == null) return err(1, "晒单不存在！");
			return ok(map("image", img("show_" + s.id), "first_title", ptitle(s.pe), "create_time", time(s.time), "content", s.content,
					"publish_time", time(s.pe.open_time), "product_desc", s.pe.pr.desc, "luck_num", "" + s.pe.luck));
		}
		case "/create_showbill": {
			if (me == null) return NOT_LOGGED_IN;
			Period p = period(q);
			if (p == null || !drawn(p) || p.winner != me.id) return err(1, "只有中奖者才能晒单！");
			if (p.show != null) return err(1, "该期已经晒过单了！");
			String content = q.getOrDefault("content", "").trim();
			if (content.isEmpty()) return err(1, "请填写晒单内容！");
			if (files.get("image") == null) return err(1, "请选择一张奖品图片！");
			Show s = new Show();
			s.id = ++next_id; s.uid = me.id; s.pe = p; s.content = content; s.time = now();
			uploads.put("show_" + s.id + ".png", Files.readAllBytes(Paths.get(files.get("image"))));
			p.show = s; shows.add(s);
			return ok("晒单成功");
		}
		// ---- another user's centre
		case "/other_user_center": {
			User u = users.get(to_int(q.getOrDefault("uid", "")));
			if (u == null) return err(1, "用户不存在！");
			return ok(map("username", mask(u.username), "head_picture", u.head, "bills_url", "/user_bills?uid=" + u.id,
					"winbills_url", "/user_winbills?uid=" + u.id, "showbill_url", "/user_showbills?uid=" + u.id));
		}
		case "/user_bills": case "/user_winbills": {
			int uid = to_int(q.getOrDefault("uid", ""));
			List<Map<String, Object>> l = new ArrayList<>();
			if (path.equals("/user_bills")) for (Period p : parts(uid)) l.add(part_row(p, uid));
			else for (Period p : wins(uid)) l.add(win_row(p));
			return ok(page(l, q));
		}
		case "/user_showbills":
			return ok(page(show_rows(0, to_int(q.getOrDefault("uid", ""))), q));
		}
		// ---- the rest is the signed-in user's own
		if (me == null) return NOT_LOGGED_IN;
		switch (path) {
		case "/logistics_setting":
			if (!post) return ok(map("to", me.to, "phone", me.phone, "tel", me.tel, "postNo", me.postNo, "addr", me.addr));
			String to = q.getOrDefault("to", "").trim(), phone = q.getOrDefault("phone", "").trim(), no = q.getOrDefault("postNo", "").trim(), addr = q.getOrDefault("addr", "").trim();
			if (to.isEmpty()) return err(1, "请填写收货人！");
			if (!is_mobile(phone)) return err(1, "手机号码不正确！");
			if (!no.matches("\\d{6}")) return err(1, "邮编为6位数字！");
			if (addr.isEmpty()) return err(1, "请填写收货地址！");
			me.to = to; me.phone = phone; me.tel = q.getOrDefault("tel", "").trim(); me.postNo = no; me.addr = addr;
			return ok("保存成功");
		case "/logistics_status": {
			List<Object> l = new ArrayList<>();
			for (Period p : wins(me.id)) l.add(map("thumb", img("p" + p.pr.id), "title", ptitle(p), "isSend", p.sent ? "已发货" : "未发货"));
			return ok(map("data", l));
		}
		case "/recharge_setting":
			if (!post) return ok(map("mobile", me.mobile));
			if (!is_mobile(q.getOrDefault("mobile", ""))) return err(1, "手机号码不正确！");
			me.mobile = q.get("mobile").replaceAll("[ -]", "");
			return ok("保存成功");
		case "/recharge_records": {
			// the top-ups of the phone-card prizes won and the recorded ones, the newest first; every row (the screen does not page)
			List<Rec> recs = new ArrayList<>(recharges);
			for (Period p : wins(me.id)) if (p.pr.phone_card)
				recs.add(new Rec(me.id, p.open_time, map("thumb", img("p" + p.pr.id), "title", ptitle(p), "isSend", p.sent ? "已充值" : "充值中")));
			return ok(map("data", recs(recs, me.id)));
		}
		case "/exchange_exp": {
			int type = to_int(q.getOrDefault("type", "0"));
			List<Object> l = new ArrayList<>();
			for (int[] o : type == 1 ? ex_alipay : ex_coins)
				l.add(type == 1 ? map("score", o[0], "money", o[1]) : map("score", o[0], "money", o[1], "url", "/exchange_virtual?money=" + o[1]));
			return ok(l);
		}
		case "/exchange_virtual": {
			int[] o = option(ex_coins, q.get("money"));
			if (o == null) return err(1, "没有该兑换项！");
			return ok(map("title", "积分兑换抢币", "desc", "用" + o[0] + "积分兑换" + o[1] + "抢币？（当前积分" + me.score + "）", "account", me.username));
		}
		case "/exchange_submit": {
			int type = to_int(q.getOrDefault("type", "0"));
			int[] o = option(type == 1 ? ex_alipay : ex_coins, q.get("money"));
			if (o == null) return err(1, "没有该兑换项！");
			String account = q.getOrDefault("account", "").trim();
			if (type == 1 && account.isEmpty()) return err(1, "请填写支付宝账号！");
			if (me.score < o[0]) return err(1, "积分不足，需要" + o[0] + "积分！");
			me.score -= o[0];
			if (type == 1) {
				exchanges.add(new Rec(me.id, now(), map("type", 1, "money", o[1] + "元", "status", "待审核")));
				return ok("提交成功，" + o[1] + "元将转入支付宝" + account + "，请等待审核");
			}
			me.balance += o[1];
			exchanges.add(new Rec(me.id, now(), map("type", 0, "money", o[1] + "抢币", "status", "成功")));
			return ok("兑换成功，获得" + o[1] + "抢币");
		}
		case "/exchange_records":
			return ok(recs(exchanges, me.id));
		case "/sign_in": {
			String today = fmt(System.currentTimeMillis(), "yyyy-MM-dd");
			if (today.equals(me.last_sign)) return err(1, "今天已经签到过了，明天再来吧！");
			me.last_sign = today;
			me.score += sign_score;
			return map("code", 0, "msg", "签到成功，积分+" + sign_score, "score", me.score);
		}
		case "/share":
			return ok(map("content", "我在我爱夺宝一元夺宝，1元就有机会赢大奖！注册填我的邀请码" + me.id + "，一起来抢吧！", "title", "我爱夺宝",
					"url", "http://" + HOST + ":" + port + "/reg?ref=" + me.id, "image", img("share")));
		case "/income": {
			int type = to_int(q.getOrDefault("type", "0")), reg = 0, rech = 0;
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> m : recs(incomes, me.id)) {
				int t = (Integer) m.remove("type"), s = (Integer) m.get("score");
				if (t == 0) reg += s; else rech += s;
				if (t == type) l.add(m);
			}
			Map<String, Object> m = page(l, q);
			m.put("register_socre", reg);
			m.put("recharge_score", rech);
			return ok(m);
		}
		}
		return err(404, "没有这个接口：" + path);
	}

	boolean check_code(String m, String code) {
		if (code == null || !code.trim().equals(codes.get(m))) return false;
		codes.remove(m);
		return true;
	}

	User new_user(String m) {
		User u = new User();
		u.id = 1;
		for (int id : users.keySet()) u.id = Math.max(u.id, id + 1);
		u.username = m; u.mobile = m; u.head = img("head_" + u.id);
		users.put(u.id, u);
		return u;
	}

	static int[] option(List<int[]> l, String money) { for (int[] o : l) if (("" + o[1]).equals(money)) return o; return null; }
	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

	/** The bank's pay page, stood in for: it shows the order and never reports the payment done. */
	String wy_page(Map<String, String> q) {
		Map<String, Object> o = orders.get(q.getOrDefault("tradeNum", ""));
		String name = o == null ? "（无此订单）" : o.get("subject") + "", fee = o == null ? "" : o.get("total_fee") + "";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>网银支付</title></head><body>"
				+ "<h3>网银支付（测试环境）</h3><p>订单号：" + q.getOrDefault("tradeNum", "") + "</p><p>商品：" + name + "</p><p>金额：" + fee + " 元</p>"
				+ "<p id=\"pay_status\" data-status=\"unpaid\">支付未完成：本测试环境不受理网银付款。</p></body></html>";
	}

	/** A small plain PNG, one colour per name. */
	static byte[] png(String name) throws Exception {
		int w = 120, h = 120, c = name.hashCode();
		byte[] raw = new byte[h * (w * 3 + 1)];
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			int i = y * (w * 3 + 1) + 1 + x * 3;
			raw[i] = (byte) (160 + (c & 63)); raw[i + 1] = (byte) (160 + ((c >> 6) & 63)); raw[i + 2] = (byte) (160 + ((c >> 12) & 63));
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream ih = new DataOutputStream(ihdr);
		ih.writeInt(w); ih.writeInt(h); ih.write(new byte[]{8, 2, 0, 0, 0});
		chunk(o, "IHDR", ihdr.toByteArray());
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(DataOutputStream o, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(data);
		o.writeInt(data.length); o.write(type.getBytes(StandardCharsets.US_ASCII)); o.write(data); o.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- JSON (the JDK has none)
	static class Json {
		final String s; int i;
		Json(String s) { this.s = s; }

		static String write(Object o) { StringBuilder b = new StringBuilder(); append(b, o); return b.toString(); }

		static void append(StringBuilder b, Object o) {
			if (o instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (!first) b.append(',');
					first = false;
					append(b, "" + e.getKey()); b.append(':'); append(b, e.getValue());
				}
				b.append('}');
			} else if (o instanceof List) {
				b.append('[');
				for (int k = 0; k < ((List<?>) o).size(); k++) { if (k > 0) b.append(','); append(b, ((List<?>) o).get(k)); }
				b.append(']');
			} else if (o instanceof Number || o instanceof Boolean) b.append(o);
			else if (o == null) b.append("null");
			else {
				b.append('"');
				for (char c : o.toString().toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			}
		}

		static Object parse(String s) { Json j = new Json(s); Object o = j.value(); j.ws(); if (j.i != s.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i); return o; }

		void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++; ws();
				if (s.charAt(i) == '}') { i++; return m; }
				while (true) {
					ws(); String k = (String) value(); ws(); expect(':');
					m.put(k, value()); ws();
					if (s.charAt(i++) == '}') return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++; ws();
				if (s.charAt(i) == ']') { i++; return l; }
				while (true) { l.add(value()); ws(); if (s.charAt(i++) == ']') return l; }
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
						else b.append(d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d);
					} else b.append(d);
				}
				i++;
				return b.toString();
			}
			if (s.startsWith("true", i)) { i += 4; return true; }
			if (s.startsWith("false", i)) { i += 5; return false; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(st, i);
			if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + st);
			return n.matches("-?\\d+") ? (Number) Long.parseLong(n) : (Number) Double.parseDouble(n);
		}

		void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + (i - 1)); }
	}
}
