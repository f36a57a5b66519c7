// Stand-in for the app's REST server (not the real one): customers' requests, grabs, chats and the orders
// sellers make in a chat; the push service's side (push: a device polls with its alias).
package stubserver;

import java.util.*;

import static stubserver.Server.*;
import static stubserver.Store.*;

class Requests {

	static void routes(Map<String, Api> m) {
		m.put("get_requests", q -> {
			if (q.has("rqmid")) return ok(one(q));
			Set<String> scids = set(q.s("scids", ""));
			String city = q.s("city", "").replaceAll("市$", "");
			int type = q.i("type", 0);
			List<Map<String, Object>> rs = new ArrayList<>();
			for (Map<String, Object> r : t("request"))
				if ((scids.isEmpty() || scids.contains(S(r, "scid"))) && (city.isEmpty() || S(r, "city").replaceAll("市$", "").equals(city))
					&& (type <= 1 || I(r, "type") == type)) rs.add(r);
			rs.sort((a, b) -> Long.compare(L(b, "t"), L(a, "t")));
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> r : page(rs, q.i("page", 1))) out.add(item(r, q.me, q.d("locx", 0), q.d("locy", 0)));
			return ok(out);
		});
		m.put("grab_request", q -> {
			Map<String, Object> r = find("request", "rqmid", q.s("rqmid")), c = q.com();
			if (I(c, "state") != 2) return new Reply(502, "limit: 公司信息还没通过验证", null);
			if (r == null) return no("需求不存在");
			if (grab(q.myId(), I(r, "rqmid")) != null) return no("不能重复抢单");
			if (I(q.me, "quota") <= 0) return new Reply(1001, "抢单次数不足，请充值", null);
			if (I(r, "limit") - all("grab", "rqmid", r.get("rqmid")).size() <= 0) return no("该需求已被抢完");
			q.me.put("quota", I(q.me, "quota") - 1);
			int chatid = next();
			long now = System.currentTimeMillis();
			Map<String, Object> g = m("id", chatid, "slrid", q.myId(), "comid", q.me.get("comid"), "rqmid", r.get("rqmid"), "t", now,
				"distance", q.d("distance", 0));
			t("grab").add(g);
			message(g, 0, 1, S(r, "content"), "", "", now);
			// What customers wrote about this request now reaches this seller.
			for (String tb : new String[] {"comment", "complaint"})
				for (Map<String, Object> x : all(tb, "rqmid", r.get("rqmid"))) {
					Map<String, Object> copy = new LinkedHashMap<>(x);
					copy.put("pid", next()); copy.put("slrid", q.myId()); copy.putIfAbsent("status", 0);
					t("seller_" + tb).add(copy);
				}
			return ok("" + chatid);
		});
		m.put("get_chat_one", q -> {
			for (Map<String, Object> x : all("message", "chatid", q.s("chatid"))) return ok(msg(x));
			return no("会话不存在");
		});
		m.put("chat", q -> {
			Map<String, Object> g = grab(q.myId(), q.i("rqmid", 0));
			if (g == null) return no("没有抢这个需求");
			int type = q.i("type", 1);
			String file = q.files.isEmpty() ? "" : save("chat", q.files.get(0));
			if ((type == 2 || type == 3) && file.isEmpty()) return no("没有上传文件");
			return ok(msg(message(g, q.i("target", 1), type, type == 4 ? "" : q.s("content", ""), file,
				type == 4 ? q.s("content", "") : "", System.currentTimeMillis())));
		});
		m.put("get_unread", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> x : all("message", "slrid", q.myId())) if (x.remove("unread") != null) out.add(msg(x));
			return ok(out);
		});
		m.put("push", q -> {
			DEVICES.put(q.s("device", ""), q.s("alias", ""));
			List<Object> out = PUSHES.remove(q.s("alias", ""));
			return ok(out == null ? List.of() : out);
		});
		m.put("get_chat_record", q -> {
			Map<String, Object> g = grab(q.i("slrid", q.myId()), q.i("rqmid", 0));
			List<Object> out = new ArrayList<>();
			List<Map<String, Object>> ms = g == null ? new ArrayList<>() : all("message", "chatid", g.get("id"));
			ms.sort((a, b) -> Long.compare(L(b, "t"), L(a, "t")));  // newest first: the record puts each page above the last
			for (Map<String, Object> x : page(ms, q.i("page", 1))) out.add(msg(x));
			return ok(out);
		});
		m.put("rqmslr", q -> {
			if (q.has("rqmid")) return ok(one(q));
			int slrid = q.i("slrid", q.myId());
			Set<String> scids = set(q.s("scids", ""));
			int type = q.i("type", 0);
			boolean chats = !q.p.containsKey("scids") && !q.p.containsKey("page");
			long end = parseDate(q.s("dateEnd", ""), Long.MAX_VALUE);
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> g : all("grab", "slrid", slrid)) {
				Map<String, Object> r = find("request", "rqmid", g.get("rqmid")), row = item(r, find("seller", "slrid", slrid), 0, 0);
				List<Map<String, Object>> msgs = all("message", "chatid", g.get("id"));
				long last = L(msgs.get(msgs.size() - 1), "t");
				row.put("slrid", slrid); row.put("distance", g.get("distance"));
				row.put("createtime", date(L(g, "t"))); row.put("lastchattime", date(last)); row.put("sort", chats ? last : L(g, "t"));
				if ((scids.isEmpty() || scids.contains(S(r, "scid"))) && (type <= 1 || I(r, "type") == type) && L(row, "sort") < end)
					rows.add(row);
			}
			rows.sort((a, b) -> Long.compare(L(b, "sort"), L(a, "sort")));
			rows = page(rows, q.i("page", 1));
			for (Map<String, Object> row : rows) row.remove("sort");
			return ok(rows);
		});
		m.put("add_order", q -> {
			Map<String, Object> r = find("request", "rqmid", q.s("rqmid"));
			if (r == null || grab(q.myId(), I(r, "rqmid")) == null) return no("没有抢这个需求");
			if (!q.has("orderName") || q.d("totalFee", -1) < 0) return no("订单信息不完整");
			Map<String, Object> c = find("customer", "cusid", r.get("cusid"));
			String no = "" + System.currentTimeMillis() + next();
			t("order").add(m("orderNo", no, "orderName", q.s("orderName"), "orderBody", q.s("orderBody", ""), "rqmid", r.get("rqmid"),
				"createdate", date(System.currentTimeMillis()), "cusPortrait", S(c, "portrait"), "scid", S(r, "scid"),
				"rqmType", S(r, "type"), "cusNick", S(c, "nick"), "cusaddr", S(r, "province") + S(r, "city") + S(r, "district"),
				"distance", D(grab(q.myId(), I(r, "rqmid")), "distance"), "status", 0, "redsFee", 0.0, "totalFee", q.d("totalFee", 0),
				"stytle", q.i("stytle", 1), "slrid", q.myId()));
			return ok(no);
		});
		m.put("get_pay_order", q -> {
			List<Map<String, Object>> os = q.has("orderNo") ? all("order", "orderNo", q.s("orderNo")) : all("order", "slrid", q.i("slrid", q.myId()));
			Collections.reverse(os);
			return ok(q.has("orderNo") ? os : page(os, q.i("page", 1)));
		});
		m.put("delete_order", q -> {
			Map<String, Object> o = find("order", "orderNo", q.s("orderNo"));
			if (o == null || I(o, "slrid") != q.myId()) return no("订单不存在");
			if (I(o, "status") != 0) return no("订单已支付，不能删除");
			t("order").remove(o);
			return ok(null);
		});
	}

	/** Device -> its alias now, and the pushes held for an alias until a device with it polls. */
	static final Map<String, String> DEVICES = new HashMap<>();
	static final Map<String, List<Object>> PUSHES = new HashMap<>();

	/**
	 * Holds a push (type "chat" or "request", the message as JSON text) for the seller's alias, only while a
	 * device has that alias (online messages); false when none has it.
	 */
	static boolean push(Map<String, Object> seller, String type, Object message) {
		String alias = "seller_" + S(seller, "mobile");
		if (!DEVICES.containsValue(alias)) return false;
		PUSHES.computeIfAbsent(alias, k -> new ArrayList<>()).add(m("type", type, "message", json(message)));
		return true;
	}

	static Set<String> set(String csv) {
		Set<String> s = new HashSet<>();
		for (String x : csv.split(",")) if (!x.trim().isEmpty()) s.add(x.trim());
		return s;
	}

	static Map<String, Object> grab(int slrid, int rqmid) {
		for (Map<String, Object> g : all("grab", "rqmid", rqmid)) if (I(g, "slrid") == slrid) return g;
		return null;
	}

	static List<Object> one(Req q) {
		Map<String, Object> r = find("request", "rqmid", q.s("rqmid"));
		return r == null ? List.of() : List.of(item(r, q.me, q.d("locx", 0), q.d("locy", 0)));
	}

	/** A request as OrderItem reads it, for this seller. */
	static Map<String, Object> item(Map<String, Object> r, Map<String, Object> me, double x, double y) {
		Map<String, Object> c = find("customer", "cusid", r.get("cusid")), g = grab(I(me, "slrid"), I(r, "rqmid"));
		Map<String, Object> o = pick(c, "portrait", "nick");
		o.putAll(pick(r, "province", "city", "district"));
		o.put("createtime", date(L(r, "t")));
		o.putAll(pick(r, "cusid", "limit", "locx", "locy"));
		o.put("quota", Math.max(0, I(r, "limit") - all("grab", "rqmid", r.get("rqmid")).size()));
		o.putAll(pick(r, "rqmid", "scid", "status", "type"));
		o.put("mobile", S(c, "mobile"));
		o.put("mold", g == null ? 0 : 1);
		o.put("distance", x == 0 && y == 0 ? D(g, "distance") : distance(x, y, D(r, "locx"), D(r, "locy")));
		return o;
	}

	/** Metres between two points (latitude, longitude). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)) * 10) / 10.0;
	}

	/** A new message in the chat of grab g (target 0: from the customer), kept in the message table. */
	static Map<String, Object> message(Map<String, Object> g, int target, int type, String content, String fileUrl, String orderNo, long t) {
		Map<String, Object> x = m("id", "m" + next(), "chatid", g.get("id"), "rqmid", g.get("rqmid"), "slrid", g.get("slrid"),
			"target", target, "type", type, "content", content, "fileUrl", fileUrl, "orderNo", orderNo, "t", t);
		t("message").add(x);
		return x;
	}

	/** A chat message as Message(JSONObject) reads it. */
	static Map<String, Object> msg(Map<String, Object> x) {
		Map<String, Object> o = pick(x, "id", "rqmid", "target", "type", "content", "fileUrl", "orderNo");
		if (I(x, "type") == 2 && S(x, "content").matches("\\d{1,9}")) o.put("content", Integer.valueOf(S(x, "content")));
		o.put("createtime", date(L(x, "t")));
		return o;
	}
}
