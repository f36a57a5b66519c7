// Stand-in for the app's REST server (not the real one): statistics computed from the stored grabs per
// seller (dept 1) or per the seller's company (dept 0) and period.
package stubserver;

import java.util.*;

import static stubserver.Server.*;
import static stubserver.Store.*;

class Stats {

	static void routes(Map<String, Api> m) {
		m.put("get_order_trend", q -> {
			long start = q.l("startTime", 0), end = q.l("endTime", System.currentTimeMillis());
			int n = Math.max(1, q.i("section", 12));
			int[] counts = new int[n];
			for (Map<String, Object> g : grabs(q, start, end)) counts[(int) Math.min(n - 1, (L(g, "t") - start) * n / Math.max(1, end - start))]++;
			Map<String, Object> out = new LinkedHashMap<>();
			for (int i = 0; i < n; i++) out.put("data" + i, counts[i]);
			return ok(out);
		});
		m.put("get_slr_cake", q -> {
			Map<String, Integer> byType = new TreeMap<>();
			List<Map<String, Object>> gs = grabs(q, q.l("startTime", 0), q.l("endTime", System.currentTimeMillis()));
			for (Map<String, Object> g : gs) byType.merge(S(find("request", "rqmid", g.get("rqmid")), "type"), 1, Integer::sum);
			List<Object> cake = new ArrayList<>();
			for (Map.Entry<String, Integer> e : byType.entrySet()) cake.add(m("type", e.getKey(), "slrTotal", e.getValue()));
			return ok(m("total", gs.size(), "cake", cake));
		});
		m.put("get_best_seller", q -> {
			long start = q.l("startTime", 0), end = q.l("endTime", System.currentTimeMillis());
			List<Map<String, Object>> sellers = all("seller", "comid", q.me.get("comid"));
			Map<Map<String, Object>, Integer> count = new IdentityHashMap<>();
			for (Map<String, Object> s : sellers) count.put(s, within(all("grab", "slrid", s.get("slrid")), start, end).size());
			sellers.sort((a, b) -> count.get(b) - count.get(a));
			Map<String, Object> out = new LinkedHashMap<>();
			for (int i = 0; i < sellers.size(); i++) {
				out.put("seller" + i, S(sellers.get(i), "nick").isEmpty() ? S(sellers.get(i), "mobile") : S(sellers.get(i), "nick"));
				out.put("count" + i, count.get(sellers.get(i)));
			}
			return ok(out);
		});
	}

	/** dept 1: the grabs of slrid; otherwise those of slrid's company. */
	static List<Map<String, Object>> grabs(Req q, long start, long end) {
		Map<String, Object> s = find("seller", "slrid", q.i("slrid", q.myId()));
		if (s == null) s = q.me;
		return within(q.i("dept", 0) == 1 ? all("grab", "slrid", s.get("slrid")) : all("grab", "comid", s.get("comid")), start, end);
	}

	static List<Map<String, Object>> within(List<Map<String, Object>> gs, long start, long end) {
		gs.removeIf(g -> L(g, "t") < start || L(g, "t") >= end);
		return gs;
	}
}
