// Stand-in for the app's REST server (not the real one): a company's products with their uploaded images.
package stubserver;

import java.util.*;

import static stubserver.Server.*;
import static stubserver.Store.*;

class Products {

	static void routes(Map<String, Api> m) {
		m.put("get_product", q -> {
			List<Map<String, Object>> ps = all("product", "comid", q.i("comid", 0) > 0 ? q.i("comid", 0) : I(q.me, "comid"));
			Collections.reverse(ps);
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> p : page(ps, q.i("page", 1))) out.add(pick(p, "id", "comid", "scid", "title", "price", "content", "fileUrl", "createtime"));
			return ok(out);
		});
		m.put("add_product", q -> {
			if (!q.has("title") || !q.has("price")) return no("商品信息不完整");
			Map<String, Object> p = m("id", next(), "comid", q.me.get("comid"), "slrid", q.myId(), "scid", q.i("scid", 0), "title", q.s("title"),
				"price", q.s("price"), "content", q.s("content", ""), "fileUrl", Misc.paths("product", q), "createtime", date(System.currentTimeMillis()));
			t("product").add(p);
			return ok(m("id", "" + p.get("id")));
		});
		m.put("update_product", q -> {
			Map<String, Object> p = mine(q);
			if (p == null) return no("商品不存在");
			if (q.i("scid", 0) > 0) p.put("scid", q.i("scid", 0));
			for (String k : new String[] {"title", "content", "price"}) if (q.has(k)) p.put(k, q.s(k));
			if (!q.files.isEmpty()) p.put("fileUrl", Misc.paths("product", q));
			return ok(null);
		});
		m.put("del_product", q -> {
			Map<String, Object> p = mine(q);
			if (p == null) return no("商品不存在");
			t("product").remove(p);
			return ok(null);
		});
	}

	static Map<String, Object> mine(Req q) {
		Map<String, Object> p = find("product", "id", q.s("id"));
		return p != null && I(p, "comid") == I(q.me, "comid") ? p : null;
	}
}
