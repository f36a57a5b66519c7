// Stand-in for the app's REST server (not the real one): notices, customers' comments and complaints (with the
// seller's appeal), feedback, company profile, cities, news and the version check.
package stubserver;

import java.util.*;

import static stubserver.Server.*;
import static stubserver.Store.*;

class Misc {

	static void routes(Map<String, Api> m) {
		m.put("get_notices", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> n : page(t("notice"), q.i("page", 1))) out.add(pick(n, "title", "content"));
			return ok(out);
		});
		m.put("get_comments", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> c : page(mine("seller_comment", q), q.i("page", 1))) {
				Map<String, Object> o = pick(customer(c), "nick", "mobile");
				o.put("content", S(c, "content"));
				o.put("createtime", date(L(c, "t")));
				o.put("fileUrl", S(c, "fileUrl"));
				o.put("stars", D(c, "stars"));
				o.put("portrait", S(customer(c), "portrait"));
				out.add(o);
			}
			return ok(out);
		});
		m.put("get_complaints", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> c : page(mine("seller_complaint", q), q.i("page", 1)))
				out.add(m("content", S(c, "content"), "cdate", date(L(c, "t")), "status", I(c, "status"), "mobile", S(customer(c), "mobile"),
					"fileUrl", S(c, "fileUrl"), "pid", c.get("pid"), "portrait", S(customer(c), "portrait")));
			return ok(out);
		});
		m.put("add_complaint", q -> {
			Map<String, Object> c = find("seller_complaint", "pid", q.s("id"));
			if (c == null || I(c, "slrid") != q.myId()) return no("投诉不存在");
			if (I(c, "status") != 0) return no("已经申诉过了");
			if (!q.has("content")) return no("申诉内容不能为空");
			c.put("status", 1);
			c.put("appeal", q.s("content"));
			c.put("appealFiles", paths("complaint", q));
			return ok(null);
		});
		m.put("feedback", q -> {
			if (!q.has("content")) return no("内容不能为空");
			t("feedback").add(m("slrid", q.myId(), "content", q.s("content"), "fileUrl", paths("feedback", q), "t", System.currentTimeMillis()));
			return ok(null);
		});
		m.put("get_company_info", q -> ok(Accounts.info(q.me)));
		m.put("update_summary", q -> {
			q.com().put("profile", q.s("profile", ""));
			return ok(null);
		});
		m.put("get_citys", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> c : t("city")) out.add(pick(c, "cityid", "cityname", "initial"));
			return ok(out);
		});
		m.put("add_news", q -> {
			if (!q.has("title") || !q.has("content")) return no("标题和内容不能为空");
			if (find("city", "cityid", q.s("cityid")) == null) return no("城市不存在");
			t("news").add(m("slrid", q.myId(), "scid", q.i("scid", 0), "cityid", q.i("cityid", 0), "title", q.s("title"),
				"content", q.s("content"), "t", System.currentTimeMillis()));
			return ok(null);
		});
		m.put("update_version", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> v : t("version")) out.add(pick(v, "flag", "code", "name", "fileUrl", "content"));
			return ok(out);
		});
	}

	/** Rows of slrid (default: the caller), newest first. */
	static List<Map<String, Object>> mine(String table, Req q) {
		List<Map<String, Object>> rs = all(table, "slrid", q.i("slrid", q.myId()));
		rs.sort((a, b) -> Long.compare(L(b, "t"), L(a, "t")));
		return rs;
	}

	static Map<String, Object> customer(Map<String, Object> row) {
		return find("customer", "cusid", find("request", "rqmid", row.get("rqmid")).get("cusid"));
	}

	static String paths(String kind, Req q) {
		StringJoiner j = new StringJoiner(",");
		for (Upload u : q.files) j.add(save(kind, u));
		return j.toString();
	}
}
