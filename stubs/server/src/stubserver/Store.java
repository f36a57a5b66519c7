// Stand-in for the app's REST server (not the real one): the in-memory state, the seed data and the hooks
// tests use from Java (SMS codes, the operator's company review, a customer paying an order, replying or
// posting a request).
package stubserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Function;

public class Store {

	static final Map<String, List<Map<String, Object>>> T = new HashMap<>();
	static final Map<String, String> SMS = new HashMap<>();
	static final Map<String, Integer> SESSIONS = new HashMap<>();
	static final Map<String, byte[]> FILES = new HashMap<>();
	static final Random RND = new Random();
	static int seq = 1000;

	static List<Map<String, Object>> t(String table) { return T.computeIfAbsent(table, k -> new ArrayList<>()); }

	static int next() { return ++seq; }

	static Map<String, Object> find(String table, String key, Object value) {
		for (Map<String, Object> r : t(table)) if (String.valueOf(r.get(key)).equals(String.valueOf(value))) return r;
		return null;
	}

	static List<Map<String, Object>> all(String table, String key, Object value) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : t(table)) if (String.valueOf(r.get(key)).equals(String.valueOf(value))) out.add(r);
		return out;
	}

	static int I(Map<String, Object> r, String k) { Object v = r == null ? null : r.get(k); return v instanceof Number ? ((Number) v).intValue() : 0; }
	static long L(Map<String, Object> r, String k) { Object v = r == null ? null : r.get(k); return v instanceof Number ? ((Number) v).longValue() : 0; }
	static double D(Map<String, Object> r, String k) { Object v = r == null ? null : r.get(k); return v instanceof Number ? ((Number) v).doubleValue() : 0; }
	static String S(Map<String, Object> r, String k) { Object v = r == null ? null : r.get(k); return v == null ? "" : v.toString(); }

	/** Copy of some fields of a row. */
	static Map<String, Object> pick(Map<String, Object> r, String... keys) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (String k : keys) o.put(k, r.get(k) == null ? "" : r.get(k));
		return o;
	}

	static Map<String, Object> company(Map<String, Object> seller) { return find("company", "comid", I(seller, "comid")); }

	static Map<String, Object> session(String sid) {
		Integer id = SESSIONS.get(sid);
		return id == null ? null : find("seller", "slrid", id);
	}

	static byte[] file(String path) { synchronized (Store.class) { return FILES.get(path); } }

	/** Keeps an uploaded file; the path is what the app stores and puts after its hosts. */
	static String save(String kind, Server.Upload u) {
		String ext = u.filename.contains(".") ? u.filename.substring(u.filename.lastIndexOf('.')) : ".jpg";
		String path = "/upload/" + kind + "/" + next() + ext;
		FILES.put(path, u.bytes);
		return path;
	}

	/** Made-up SMS code, "sent" by printing it (the SMS gateway's stand-in). */
	static void sendSms(String mobile) {
		String code = "" + (100000 + RND.nextInt(900000));
		SMS.put(mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
	}

	// ---- seed: one line per row, table|key=value|key=value (numbers of up to 9 digits or with decimals are numbers) ----

	static void load() throws IOException {
		InputStream in;
		String path = System.getProperty("stubserver.seed");
		File f = new File(path != null ? path : "stubs/server/seed.txt");
		in = f.exists() ? new FileInputStream(f) : Store.class.getResourceAsStream("/seed.txt");
		if (in == null) throw new FileNotFoundException("stub server seed: " + f.getAbsolutePath());
		long now = System.currentTimeMillis();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] parts = line.split("\\|");
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i < parts.length; i++) {
					String[] kv = parts[i].split("=", 2);
					String v = kv.length > 1 ? kv[1] : "";
					row.put(kv[0], v.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(v) : v.matches("-?\\d+\\.\\d+") ? (Object) Double.valueOf(v) : v);
				}
				if (row.containsKey("ago")) row.put("t", now - I(row, "ago") * 60000L);
				if (parts[0].equals("file")) FILES.put(S(row, "path"), S(row, "text").getBytes(StandardCharsets.UTF_8));
				else t(parts[0]).add(row);
			}
		}
		// Hooks for tests in other class loaders (Robolectric sandboxes): JDK types only.
		Function<String, String> ctl = Store::ctl;
		System.getProperties().put("stubserver.ctl", ctl);
	}

	static synchronized String ctl(String cmd) {
		String[] a = cmd.split(" ", 3);
		switch (a[0]) {
		case "sms":
			return SMS.get(a[1]);
		case "version":
			t("version").get(0).put("code", Integer.valueOf(a[1]));
			t("version").get(0).put("name", a[2]);
			return "ok";
		case "expire":
			SESSIONS.clear();
			return "ok";
		case "review": {
			Map<String, Object> c = company(find("seller", "mobile", a[1]));
			if (c == null) return null;
			c.put("state", a[2].equals("true") ? 2 : 3);
			return "ok";
		}
		case "pay": {
			Map<String, Object> o = find("order", "orderNo", a[1]);
			if (o == null || I(o, "status") != 0) return null;
			o.put("status", 2);
			Map<String, Object> c = company(find("seller", "slrid", I(o, "slrid")));
			c.put("money", D(c, "money") + D(o, "totalFee"));
			Pay.balance(c, D(o, "totalFee"), 0, 1, "订单收入 " + a[1]);
			return "ok";
		}
		case "reply": {
			List<Map<String, Object>> gs = all("grab", "rqmid", a[1]);
			if (gs.isEmpty()) return null;
			Map<String, Object> g = gs.get(gs.size() - 1);
			Map<String, Object> x = Requests.message(g, 0, 1, a[2], "", "", System.currentTimeMillis());
			if (!Requests.push(find("seller", "slrid", g.get("slrid")), "chat", Requests.msg(x))) x.put("unread", 1);
			return "ok";
		}
		case "post": {
			Map<String, Object> root = find("category", "scid", a[1]), c = t("customer").get(0);
			while (root != null && I(root, "pid") != 0) root = find("category", "scid", root.get("pid"));
			if (root == null) return null;
			int rqmid = next();
			t("request").add(Server.m("rqmid", rqmid, "cusid", c.get("cusid"), "scid", Integer.valueOf(a[1]), "type", I(root, "type"),
				"province", "北京", "city", "北京", "district", "朝阳区", "locx", 39.9219, "locy", 116.4436, "limit", 3, "status", 0,
				"t", System.currentTimeMillis(), "content", a[2]));
			for (Map<String, Object> s : t("seller"))
				if (((List<?>) s.getOrDefault("scids", List.of())).contains(Integer.valueOf(a[1])))
					Requests.push(s, "request", Server.m("rqmid", rqmid, "content", a[2]));
			return "" + rqmid;
		}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static String call(String cmd) {
		Object f = System.getProperties().get("stubserver.ctl");
		return f == null ? null : ((Function<String, String>) f).apply(cmd);
	}

	/** The last SMS code "sent" to this mobile, or null. */
	public static String lastSms(String mobile) { return call("sms " + mobile); }

	/** The release that update_version offers: its version code and name. */
	public static void setRelease(int code, String name) { call("version " + code + " " + name); }

	/** Ends every session, so the next call needing one answers 502. */
	public static void expireSessions() { call("expire"); }

	/** The operator's review of the seller's company: approved (type 2) or rejected (type 3). */
	public static boolean review(String mobile, boolean approved) { return call("review " + mobile + " " + approved) != null; }

	/**
	 * The customer writes text in the chat of the seller who grabbed the request last: it is pushed to that
	 * seller while a device has the seller's alias, else get_unread answers it.
	 */
	public static boolean customerReplies(int rqmid, String text) { return call("reply " + rqmid + " " + text) != null; }

	/** A customer posts a request in category scid; it is pushed to the sellers whose categories take it. Returns its rqmid. */
	public static int customerPosts(int scid, String content) { return Integer.parseInt(call("post " + scid + " " + content)); }

	/** The customer pays an order made by add_order: the order turns paid and its fee goes to the company's income. */
	public static boolean customerPays(String orderNo) { return call("pay " + orderNo) != null; }
}
