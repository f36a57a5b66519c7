// Stand-in for the app's REST server (not the real one): quota packs and deposit (order types, pay numbers,
// charge, pay from balance, pay records), the company's income, withdrawals, pay password and Alipay account.
package stubserver;

import java.util.*;

import static stubserver.Server.*;
import static stubserver.Store.*;

class Pay {

	static void routes(Map<String, Api> m) {
		m.put("get_order_type", q -> ok(t("ordertype")));
		m.put("get_pay_number", q -> {
			int type = q.i("type", -1);
			if (type != 0 && type != 1 || q.d("payFreel", 0) <= 0 || type == 0 && q.i("times", 0) <= 0) return no("充值信息不正确");
			String no = "P" + System.currentTimeMillis() + next();
			t("paynumber").add(m("number", no, "type", type, "payFreel", q.d("payFreel", 0), "times", q.i("times", 0),
				"slrid", q.i("slrid", 0) > 0 ? q.i("slrid", 0) : q.myId(), "payer", q.myId(), "paid", 0));
			return ok(no);
		});
		m.put("charge", q -> {
			Map<String, Object> n = find("paynumber", "number", q.s("orderNo"));
			if (n == null) return no("订单不存在");
			if (I(n, "paid") == 1) return no("该订单已充值");
			n.put("paid", 1);
			credit(n);
			return ok(null);
		});
		m.put("pay_from_balance", q -> {
			Map<String, Object> c = q.com();
			double fee = q.d("payFreel", 0);
			int type = q.i("type", -1);
			String bad = pwd(c, q.s("pwd"));
			if (bad != null) return no(bad);
			if (type != 0 && type != 1 || fee <= 0 || type == 0 && q.i("times", 0) <= 0) return no("充值信息不正确");
			if (fee > D(c, "money")) return no("余额不足");
			c.put("money", D(c, "money") - fee);
			balance(c, fee, 1, 1, type == 0 ? "购买抢单次数" : "缴纳保证金");
			credit(m("type", type, "payFreel", fee, "times", q.i("times", 0), "slrid", q.i("slrid", 0) > 0 ? q.i("slrid", 0) : q.myId(),
				"payer", q.myId()));
			return ok(null);
		});
		m.put("get_pay_record", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> r : t("payrecord"))
				if (I(r, "type") == q.i("type", 0) && (I(r, "slrid") == q.myId() || I(r, "payer") == q.myId()))
					out.add(0, m("createtime", date(L(r, "t")), "payFreel", r.get("payFreel"), "times", r.get("times")));
			return ok(page(out, q.i("page", 1)));
		});
		m.put("get_income", q -> ok(m("money", D(q.com(), "money"))));
		m.put("get_balance_record", q -> {
			List<Map<String, Object>> out = all("balance", "comid", q.me.get("comid"));
			Collections.reverse(out);
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> r : page(out, q.i("page", 1))) rows.add(pick(r, "date", "money", "record", "status", "type"));
			return ok(rows);
		});
		m.put("draw", q -> {
			Map<String, Object> c = q.com();
			double money = q.d("money", 0);
			String bad = pwd(c, q.s("pwd"));
			if (bad != null) return no(bad);
			if (S(c, "alipay").isEmpty()) return no("请先绑定支付宝");
			if (money <= 0 || money > D(c, "money")) return no("余额不足");
			c.put("money", D(c, "money") - money);
			balance(c, money, 2, 0, "提现到支付宝 " + S(c, "alipay"));
			return new Reply(200, "提现申请已提交", null);
		});
		m.put("exist_pay_password", q -> S(q.com(), "paypwd").isEmpty() ? no("未设置支付密码") : ok(null));
		m.put("validate_password", q -> {
			String bad = pwd(q.com(), q.s("password"));
			return bad == null ? ok(null) : no(bad);
		});
		m.put("update_pay", q -> {
			if (q.has("password")) q.com().put("paypwd", q.s("password"));
			else if (q.has("alipayNo")) q.com().put("alipay", q.s("alipayNo"));
			else return no("没有要修改的内容");
			return ok(null);
		});
		m.put("bind_alipay", q -> {
			Map<String, Object> c = q.com();
			if (!q.has("alipayNo")) return no("支付宝账号不能为空");
			if (S(c, "paypwd").isEmpty() && q.has("password")) c.put("paypwd", q.s("password"));
			String bad = pwd(c, q.s("password"));
			if (bad != null) return no(bad);
			c.put("alipay", q.s("alipayNo"));
			return ok(null);
		});
		m.put("query_alipay", q -> S(q.com(), "alipay").isEmpty() ? no("未绑定支付宝") : ok(S(q.com(), "alipay")));
	}

	static String pwd(Map<String, Object> c, String given) {
		if (S(c, "paypwd").isEmpty()) return "未设置支付密码";
		return S(c, "paypwd").equals(given) ? null : "支付密码错误";
	}

	/** Type 0 adds times to the seller's quota, type 1 adds the fee to the company's deposit. */
	static void credit(Map<String, Object> n) {
		Map<String, Object> s = find("seller", "slrid", n.get("slrid"));
		if (I(n, "type") == 0) s.put("quota", I(s, "quota") + I(n, "times"));
		else company(s).put("deposit", D(company(s), "deposit") + D(n, "payFreel"));
		t("payrecord").add(m("type", n.get("type"), "slrid", n.get("slrid"), "payer", n.get("payer"), "t", System.currentTimeMillis(),
			"payFreel", D(n, "payFreel"), "times", I(n, "times")));
	}

	/** A row of the company's balance record: status 0 income, 1 expense, 2 withdrawal; type 0 requested, 1 done. */
	static void balance(Map<String, Object> c, double money, int status, int type, String record) {
		t("balance").add(m("comid", c.get("comid"), "date", date(System.currentTimeMillis()), "money", money, "record", record,
			"status", status, "type", type));
	}
}
