// Stand-in for the app's REST server (not the real one): start/stop, routing, sessions, request parsing,
// JSON writing and the uploaded files. Plain JDK (com.sun.net.httpserver).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class Server {

	public static final String CONTEXT = "/cls-web-interface";
	/** API name -> path, as in the app's Common.initAPIs(). */
	static final String[] PATHS = {
		"register_send_sms", "/rest/signin/vldsms.rest", "register", "/rest/signin/slr.rest",
		"reset_password_send_sms", "/rest/signin/vldsmsUnlimited.rest", "reset_password", "/rest/signin/slrPwd.rest",
		"set_company_info", "/rest/signin/com.rest", "login", "/rest/login/slr.rest", "upload_avatar", "/rest/upload/portrait.rest",
		"get_requests", "/rest/rqm/query.rest", "grab_request", "/rest/rqm/scramble.rest", "chat", "/rest/chat/chat.rest",
		"get_notices", "/rest/notice/queryNotice.rest", "get_chat_one", "/rest/chat/queryOne.rest",
		"get_comments", "/rest/comment/query.rest", "feedback", "/rest/feedback/add.rest", "save_categorys", "/rest/sc/save.rest",
		"get_complaints", "/rest/complaint/query.rest", "add_complaint", "/rest/complaint/add.rest", "rqmslr", "/rest/rqm/rqmslr.rest",
		"get_slr_service", "/rest/sc/slrService.rest", "get_company_info", "/rest/slr/sellerinfo.rest",
		"update_summary", "/rest/slr/comProfile.rest", "get_product", "/rest/slrpro/query.rest", "add_product", "/rest/slrpro/addPros.rest",
		"update_product", "/rest/slrpro/add.rest", "del_product", "/rest/slrpro/delete.rest",
		"get_order_trend", "/rest/slr/rqmslrTotal.rest", "get_slr_cake", "/rest/slr/slrCake.rest", "get_best_seller", "/rest/slr/bestseller.rest",
		"get_chat_record", "/rest/chat/querySlrChat.rest", "get_slr_account", "/rest/slr/dept.rest", "sale_register", "/rest/signin/slrSale.rest",
		"add_order", "/rest/payOrder/addOrder.rest", "get_pay_order", "/rest/payOrder/query.rest", "delete_order", "/rest/payOrder/delete.rest",
		"get_order_type", "/rest/orderType/query.rest", "charge", "/rest/orderType/recharge.rest", "get_pay_number", "/rest/orderType/addPay.rest",
		"get_pay_record", "/rest/orderType/queryPayRecord.rest", "update_version", "/rest/version/query.rest",
		"change_nickname", "/rest/signin/slrNick.rest", "get_income", "/rest/balance/query.rest", "get_balance_record", "/rest/balance/record.rest",
		"draw", "/rest/balance/withdraw.rest", "bind_alipay", "/rest/comAlipay/add.rest", "query_alipay", "/rest/comAlipay/query.rest",
		"update_pay", "/rest/comAlipay/update.rest", "exist_pay_password", "/rest/comAlipay/isExist.rest",
		"validate_password", "/rest/comAlipay/pay.rest", "pay_from_balance", "/rest/orderType/addPayByBalance.rest",
		"get_citys", "/rest/city/query.rest", "add_news", "/rest/news/add.rest", "get_main_tab", "/rest/sc/queryFirst.rest",
		"get_unread", "/rest/chat/queryUnread.rest", "push", "/push"};
	/** Calls the app makes before a login, answered without a session. */
	static final Set<String> OPEN = new HashSet<>(Arrays.asList("register_send_sms", "register", "sale_register",
		"reset_password_send_sms", "reset_password", "login", "update_version", "get_citys", "get_notices", "push"));

	interface Api { Reply call(Req q) throws Exception; }

	static class Reply {
		int code; String msg; Object data; String cookie;
		Reply(int code, String msg, Object data) { this.code = code; this.msg = msg; this.data = data; }
	}

	static Reply ok(Object data) { return new Reply(200, "ok", data); }
	static Reply no(String msg) { return new Reply(500, msg, null); }

	static class Upload { String name, filename; byte[] bytes; }

	static class Req {
		Map<String, List<String>> p = new HashMap<>();
		List<Upload> files = new ArrayList<>();
		Map<String, Object> me;
		String s(String k) { List<String> v = p.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
		String s(String k, String def) { String v = s(k); return v == null ? def : v; }
		boolean has(String k) { String v = s(k); return v != null && !v.isEmpty(); }
		int i(String k, int def) { try { return Integer.parseInt(s(k).trim()); } catch (Exception e) { return def; } }
		long l(String k, long def) { try { return Long.parseLong(s(k).trim()); } catch (Exception e) { return def; } }
		double d(String k, double def) { try { return Double.parseDouble(s(k).trim()); } catch (Exception e) { return def; } }
		int myId() { return Store.I(me, "slrid"); }
		Map<String, Object> com() { return Store.company(me); }
	}

	static final Map<String, Api> APIS = new HashMap<>();
	static final Map<String, String> BY_PATH = new HashMap<>();
	private static HttpServer api, files;

	public static void main(String[] a) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Starts once per JVM (Robolectric sandboxes load this class again, so the guard is a System property). */
	public static synchronized void start() {
		if (System.getProperty("stubserver.running") != null) return;
		try {
			Store.load();
			Accounts.routes(APIS); Requests.routes(APIS); Products.routes(APIS); Pay.routes(APIS); Stats.routes(APIS); Misc.routes(APIS);
			for (int i = 0; i < PATHS.length; i += 2) BY_PATH.put(CONTEXT + PATHS[i + 1], PATHS[i]);
			int port = Integer.getInteger("stubserver.port", 9091), filePort = Integer.getInteger("stubserver.filePort", 80);
			String host = System.getProperty("cls.domain", "127.0.0.1");
			api = HttpServer.create(new InetSocketAddress(host, port), 50);
			api.createContext("/", Server::handle);
			api.start();
			System.out.println("stub server: API on http://" + host + ":" + port + CONTEXT);
			try {
				files = HttpServer.create(new InetSocketAddress(host, filePort), 50);
				files.createContext("/", Server::handle);
				files.start();
				System.out.println("stub server: files on http://" + host + ":" + filePort + "/opt/upload/...");
			} catch (IOException e) {
				System.out.println("stub server: WARNING cannot bind file port " + filePort + ": " + e);
			}
			System.setProperty("stubserver.running", "" + port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized void stop() {
		if (api != null) api.stop(0);
		if (files != null) files.stop(0);
		api = files = null;
		System.clearProperty("stubserver.running");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), name = BY_PATH.get(path);
			if (name == null || ex.getLocalAddress().getPort() != api.getAddress().getPort()) {
				serveFile(ex, path);
				return;
			}
			Req q = parse(ex);
			String sid = cookie(ex, "JSESSIONID");
			Reply r;
			synchronized (Store.class) {
				q.me = sid == null ? null : Store.session(sid);
				r = q.me == null && !OPEN.contains(name) ? new Reply(502, "session", null) : APIS.get(name).call(q);
			}
			if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.cookie + "; Path=/");
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("code", r.code); body.put("msg", r.msg); body.put("data", r.data);
			send(ex, 200, "application/json; charset=UTF-8", json(body).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, "text/plain", ("error: " + t).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void serveFile(HttpExchange ex, String path) throws IOException {
		for (String pre : new String[] {CONTEXT, "/opt/upload/chat", "/opt/upload/image/cls", ""}) {
			byte[] b = path.startsWith(pre) ? Store.file(path.substring(pre.length())) : null;
			if (b != null) {
				String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
				send(ex, 200, ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
					: "application/octet-stream", b);
				return;
			}
		}
		send(ex, 404, "text/plain", "not found".getBytes());
	}

	static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(b); }
	}

	static String cookie(HttpExchange ex, String name) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
		return null;
	}

	// ---- request parsing: query string, url-encoded form, multipart/form-data ----

	static Req parse(HttpExchange ex) throws IOException {
		Req q = new Req();
		form(q, ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/")) multipart(q, body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		else form(q, new String(body, StandardCharsets.UTF_8));
		return q;
	}

	static void put(Req q, String k, String v) {
		q.p.computeIfAbsent(k.replaceAll("\\[\\d*\\]$", ""), x -> new ArrayList<>()).add(v);
	}

	static void form(Req q, String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			String[] a = kv.split("=", 2);
			put(q, URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
		}
	}

	static void multipart(Req q, byte[] b, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(b, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
			int head = indexOf(b, "\r\n\r\n".getBytes(), start), next = indexOf(b, delim, start);
			if (head < 0 || next < 0) break;
			String h = new String(b, start, head - start, StandardCharsets.UTF_8);
			byte[] part = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
			String name = h.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (h.contains("filename=")) {
				Upload u = new Upload();
				u.name = name.replaceAll("\\[\\d*\\]$", "");
				u.filename = h.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				u.bytes = part;
				q.files.add(u);
			} else put(q, name, new String(part, StandardCharsets.UTF_8));
			at = next;
		}
	}

	static int indexOf(byte[] b, byte[] x, int from) {
		outer:
		for (int i = from; i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		in.transferTo(o);
		return o.toByteArray();
	}

	// ---- helpers for the handlers ----

	static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

	static long parseDate(String s, long def) {
		try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime(); } catch (Exception e) { return def; }
	}

	/** Page p (from 1) of 10. */
	static <T> List<T> page(List<T> all, int p) {
		int from = Math.max(0, (p - 1) * 10);
		return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + 10)));
	}

	/** Ordered map from key/value pairs. */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	static void json(StringBuilder sb, Object o) {
		if (o == null) sb.append("null");
		else if (o instanceof Number || o instanceof Boolean) sb.append(o);
		else if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep); sep = ",";
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object x : (Collection<?>) o) { sb.append(sep); sep = ","; json(sb, x); }
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}
}
