// Stand-in for the app's REST server (not the real one): accounts — SMS codes, register, login, password reset,
// nickname, avatar, company info, service categories and sub-accounts.
package stubserver;

import java.util.*;

import static stubserver.Server.*;
import static stubserver.Store.*;

class Accounts {

	static void routes(Map<String, Api> m) {
		m.put("register_send_sms", q -> {
			if (find("seller", "mobile", q.s("mobile")) != null) return no("该手机号已注册");
			sendSms(q.s("mobile", ""));
			return ok(null);
		});
		m.put("reset_password_send_sms", q -> {
			if (find("seller", "mobile", q.s("mobile")) == null) return no("该手机号未注册");
			sendSms(q.s("mobile"));
			return ok(null);
		});
		m.put("register", q -> register(q, null));
		m.put("sale_register", q -> {
			Map<String, Object> c = q.has("licence") ? find("company", "licence", q.s("licence")) : null;
			return c == null ? no("没有该营业执照号的公司") : register(q, c);
		});
		m.put("reset_password", q -> {
			Map<String, Object> s = find("seller", "mobile", q.s("mobile"));
			if (s == null) return no("该手机号未注册");
			if (!q.s("code", "").equals(SMS.get(q.s("mobile")))) return no("验证码错误");
			if (!q.has("password")) return no("密码不能为空");
			SMS.remove(q.s("mobile"));
			s.put("password", q.s("password"));
			return ok(null);
		});
		m.put("login", q -> {
			Map<String, Object> s = find("seller", "mobile", q.s("mobile"));
			if (s == null) return no("账号不存在");
			if (!S(s, "password").equals(q.s("password"))) return no("密码错误");
			s.put("locx", q.d("locx", 0)); s.put("locy", q.d("locy", 0)); s.put("loginCity", q.s("loginCity", ""));
			String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			SESSIONS.put(sid, I(s, "slrid"));
			Reply r = ok(info(s));
			r.cookie = sid;
			return r;
		});
		m.put("set_company_info", q -> {
			Map<String, Object> c = q.com();
			for (String k : new String[] {"comname", "licence", "province", "city", "district", "addr"}) c.put(k, q.s(k, ""));
			for (Upload u : q.files) c.put("licenceurl", url(save("licence", u)));
			c.put("state", 1);
			return ok(null);
		});
		m.put("upload_avatar", q -> {
			if (q.files.isEmpty()) return no("没有上传文件");
			q.me.put("portrait", url(save("portrait", q.files.get(0))));
			return ok(q.me.get("portrait"));
		});
		m.put("change_nickname", q -> {
			if (!q.has("nick")) return no("昵称不能为空");
			q.me.put("nick", q.s("nick"));
			return ok(null);
		});
		m.put("get_slr_service", q -> {
			List<Object> out = new ArrayList<>();
			for (Object id : (List<?>) q.me.getOrDefault("scids", List.of()))
				out.add(pick(find("category", "scid", id), "cnname", "pid", "level", "engname", "scid"));
			return ok(out);
		});
		m.put("get_main_tab", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> c : all("category", "pid", 0)) out.add(pick(c, "cnname", "pid", "level", "scid", "type"));
			return ok(out);
		});
		m.put("save_categorys", q -> {
			Set<Integer> ids = new LinkedHashSet<>();
			for (String s : q.s("scids", "").split(","))
				if (s.trim().matches("\\d+") && find("category", "scid", s.trim()) != null) ids.add(Integer.valueOf(s.trim()));
			q.me.put("scids", new ArrayList<>(ids));
			return ok(null);
		});
		m.put("get_slr_account", q -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> s : all("seller", "comid", q.me.get("comid"))) {
				Map<String, Object> a = pick(s, "nick", "mobile", "slrid", "quota");
				// ChildAccountActivity puts the upload folder before it: the path under that folder
				a.put("portrait", S(s, "portrait").replace(url(""), ""));
				out.add(a);
			}
			return ok(out);
		});
	}

	/** A company admin (new company, type 0) or, with a company, a salesperson of it. */
	static Reply register(Req q, Map<String, Object> c) {
		String mobile = q.s("mobile", "");
		if (!mobile.matches("\\d{11}")) return no("手机号格式不正确");
		if (find("seller", "mobile", mobile) != null) return no("该手机号已注册");
		if (!q.s("code", "").equals(SMS.get(mobile))) return no("验证码错误");
		if (!q.has("password")) return no("密码不能为空");
		SMS.remove(mobile);
		if (c == null) {
			c = m("comid", next(), "comname", "", "licence", "", "licenceurl", "", "province", "", "city", "", "district", "",
				"addr", "", "deposit", 0.0, "profile", "", "state", 0, "money", 0.0);
			t("company").add(c);
		}
		t("seller").add(m("slrid", next(), "mobile", mobile, "password", q.s("password"), "realname", q.s("realname", ""),
			"nick", q.s("nick", ""), "portrait", "", "quota", 0, "comid", c.get("comid"), "comadmin", c.containsKey("admin") ? "0" : "1",
			"enabled", 1, "rank", 5.0));
		c.put("admin", mobile);
		return ok(null);
	}

	/** Login (and company info) data: seller and company, as UserInfo.fromLogin and CompanyInfoFragment read them. */
	static Map<String, Object> info(Map<String, Object> s) {
		Map<String, Object> c = company(s);
		Map<String, Object> seller = pick(s, "mobile", "realname", "nick", "portrait", "slrid", "quota");
		seller.put("comdeposit", D(c, "deposit"));
		seller.putAll(pick(s, "enabled", "comadmin", "rank"));
		seller.put("type", I(c, "state"));
		Map<String, Object> com = pick(c, "province", "city", "district", "licence", "licenceurl", "comname", "comid", "deposit", "addr", "profile");
		return m("seller", seller, "company", com);
	}

	/** The app shows a seller's portrait and licence image from the URL as it comes. */
	static String url(String path) {
		return "http://" + System.getProperty("cls.domain", "127.0.0.1") + ":" + Integer.getInteger("stubserver.port", 9091) + Server.CONTEXT + path;
	}
}
