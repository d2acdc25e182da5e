/*
 * Stand-in for the app's PHP backend, which can't be had here (contract: BACKEND.md in shared/).
 * One in-process HTTP server on loopback, with an in-memory store seeded from
 * stubs/backend-data.json; every answer is computed from that store. It also answers as the JVM's
 * HTTP proxy for the reverse-geocoder URL that MessageAddControlActivity names. Built as test
 * sources, for the tests and the start example.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	/** A 4x4 grey PNG, served for every image name the store knows. */
	private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAD0lEQVR42mOYhwQYiOMAAAKhHaGGL91BAAAAAElFTkSuQmCC");

	private static HttpServer server;
	/** The store: tests may read it, or change it to set up a case. */
	public static JSONObject store;
	/** While a test sets it, every request waits for it to open: a request held in flight. */
	public static volatile CountDownLatch gate;
	/** How many requests have waited at the gate since the store was seeded. */
	public static volatile int held;

	/**
	 * Starts the server once, points URLSetting.url2 (read at its class load) and the HTTP proxy at
	 * it, lets a held request go, and seeds the store anew.
	 */
	public static synchronized void start() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Backend::handle);
			server.start();
			String port = String.valueOf(server.getAddress().getPort());
			System.setProperty("mommyjob.url2", "http://127.0.0.1:" + port + "/");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		}
		if (gate != null) {
			gate.countDown();
			gate = null;
		}
		held = 0;
		store = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8));
	}

	private static void handle(HttpExchange ex) {
		try {
			CountDownLatch waitFor = gate;
			if (waitFor != null) {
				held++;
				waitFor.await();
			}
			Map<String, List<String>> params = parse(ex.getRequestURI().getRawQuery());
			params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				String[] parts = path.split("/");
				boolean known = containsString(store, parts[parts.length - 1]);
				send(ex, known ? 200 : 404, "image/png", known ? PLACEHOLDER_PNG : new byte[0]);
				return;
			}
			if (path.equals("/maps/api/geocode/json")) {
				send(ex, 200, "application/json", geocode(first(params, "latlng")).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			Object answer;
			synchronized (Backend.class) {
				answer = answer(name, params);
			}
			if (answer == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
						answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", new byte[0]);
			} catch (Exception ignored) {
			}
		}
	}

	private static Object answer(String name, Map<String, List<String>> p) throws JSONException {
		switch (name) {
		case "get_all_class.php":
			return ok("1").put("class", store.getJSONArray("classes"));
		case "get_products_by_class.php": {
			JSONArray products = new JSONArray();
			for (JSONObject g : rows("goods")) {
				if (g.optString("item_id").equals(first(p, "item_id"))) {
					products.put(pick(g, "goods_id", "goods_name", "goods_img", "goods_spec"));
				}
			}
			return products.length() == 0 ? ok("0") : ok("1").put("products", products);
		}
		case "showcontent.php": {
			JSONObject g = find("goods", "goods_id", first(p, "goods_id"));
			return g == null ? null : "<html><body><h1>" + g.getString("goods_name") + "</h1><p>"
					+ g.getString("goods_desc") + "</p><p>" + g.getString("goods_spec") + "</p></body></html>";
		}
		case "get_message.php": {
			JSONArray list = new JSONArray();
			List<JSONObject> messages = rows("messages");
			for (int i = messages.size() - 1; i >= 0; i--) {
				JSONObject m = messages.get(i);
				list.put(pick(m, "msg_no", "msg_send", "msg_send_date", "msg_location", "msg_img")
						.put("mem_nickname", nickname(m)));
			}
			return ok("1").put("message", list);
		}
		case "get_subMessage.php": {
			JSONArray list = new JSONArray();
			for (JSONObject r : rows("replies")) {
				if (r.getString("msg_no").equals(first(p, "msg_no"))) {
					list.put(pick(r, "msg_send", "sub_msg_date", "msg_img").put("mem_nickname", nickname(r)));
				}
			}
			return list.length() == 0 ? ok("0") : ok("1").put("message", list);
		}
		case "add_message.php":
			if (find("members", "mem_id", first(p, "mem_id")) == null || first(p, "msg_send").isEmpty()) {
				return ok(0);
			}
			store.getJSONArray("messages").put(new JSONObject().put("msg_no", String.valueOf(nextNo("messages", "msg_no")))
					.put("mem_id", first(p, "mem_id")).put("msg_send", first(p, "msg_send")).put("msg_send_date", now())
					.put("msg_location", first(p, "msg_location")).put("msg_img", ""));
			return ok(1);
		case "add_subMessage.php":
			if (find("members", "mem_id", first(p, "mem_id")) == null || find("messages", "msg_no", first(p, "msg_no")) == null
					|| first(p, "msg_send").isEmpty()) {
				return ok(0);
			}
			store.getJSONArray("replies").put(new JSONObject().put("msg_no", first(p, "msg_no")).put("mem_id", first(p, "mem_id"))
					.put("msg_send", first(p, "msg_send")).put("sub_msg_date", now()).put("msg_img", ""));
			return ok(1);
		case "login.php": {
			JSONObject m = find("members", "mem_id", first(p, "mem_id"));
			if (m == null || !m.getString("mem_pass").equals(first(p, "mem_pass"))) {
				return ok(0);
			}
			return ok(1).put("member", new JSONArray().put(
					pick(m, "mem_id", "mem_name", "mem_nickname", "mem_phone", "mem_mail", "mem_add", "mem_kou")));
		}
		case "register.php":
			if (find("members", "mem_id", first(p, "mem_id")) != null) {
				return ok(0);
			}
			if (find("members", "mem_nickname", first(p, "mem_nickname")) != null) {
				return ok(1);
			}
			store.getJSONArray("members").put(new JSONObject().put("mem_id", first(p, "mem_id")).put("mem_pass", first(p, "mem_pass"))
					.put("mem_name", "").put("mem_nickname", first(p, "mem_nickname")).put("mem_phone", "")
					.put("mem_mail", first(p, "mem_id")).put("mem_add", "").put("mem_kou", "10"));
			return ok(2);
		case "member.php": {
			JSONObject m = find("members", "mem_id", first(p, "id"));
			if (m == null || !m.getString("mem_pass").equals(first(p, "oldPwd"))) {
				return ok("0");
			}
			m.put("mem_pass", first(p, "newPwd"));
			return ok("1");
		}
		case "get_all_products.php": {
			JSONArray level1 = new JSONArray();
			for (JSONObject l1 : rows("shop")) {
				JSONArray level2 = new JSONArray();
				JSONArray l2s = l1.getJSONArray("Level2");
				for (int i = 0; i < l2s.length(); i++) {
					JSONObject l2 = l2s.getJSONObject(i);
					JSONArray ids = l2.getJSONArray("product");
					JSONArray products = new JSONArray();
					for (int j = 0; j < ids.length(); j++) {
						products.put(pick(find("goods", "goods_id", ids.getString(j)),
								"goods_id", "goods_name", "goods_price", "goods_desc", "goods_spec", "goods_img"));
					}
					level2.put(new JSONObject().put("Level2Name", l2.getString("Level2Name"))
							.put("ProductLength", String.valueOf(products.length()))
							.put("Level2Image", l2.getString("Level2Image")).put("product", products));
				}
				level1.put(new JSONObject().put("Level1Name", l1.getString("Level1Name")).put("Level2", level2));
			}
			return ok(1).put("Level1", level1);
		}
		case "get_goodImg.php": {
			JSONObject g = find("goods", "goods_id", first(p, "goods_id"));
			JSONArray images = new JSONArray();
			for (int i = 0; g != null && i < g.getJSONArray("images").length(); i++) {
				images.put(new JSONObject().put("img_no", String.valueOf(i + 1)).put("img_name", g.getJSONArray("images").getString(i)));
			}
			return images.length() == 0 ? ok(0) : ok(1).put("images", images);
		}
		case "add_item_to_shopcart.php": {
			JSONObject carts = store.optJSONObject("carts");
			if (carts == null) {
				carts = new JSONObject();
				store.put("carts", carts);
			}
			JSONObject cart = carts.optJSONObject(first(p, "ord_id"));
			if (cart == null) {
				cart = new JSONObject();
				carts.put(first(p, "ord_id"), cart);
			}
			JSONObject line = cart.optJSONObject(first(p, "goods_id"));
			if (line == null) {
				line = new JSONObject().put("goods_name", first(p, "goods_name")).put("goods_price", first(p, "goods_price"))
						.put("goods_img", first(p, "goods_img")).put("num", 0);
				cart.put(first(p, "goods_id"), line);
			}
			line.put("num", line.getInt("num") + 1);
			return ok(1);
		}
		case "get_pei.php":
			return ok(1).put("message", store.getJSONArray("pei"));
		case "add_order.php":
			return addOrder(p);
		case "get_shop_record.php": {
			JSONArray list = new JSONArray();
			for (JSONObject o : rows("orders")) {
				if (o.getString("mem_id").equals(first(p, "mem_id"))) {
					list.put(pick(o, "OrderNum", "OrderTime", "OrderSum"));
				}
			}
			return ok(1).put("order", list);
		}
		case "get_shop_detail.php": {
			JSONObject o = find("orders", "OrderNum", first(p, "ord_id"));
			if (o == null || !o.getString("mem_id").equals(first(p, "mem_id"))) {
				return ok(0);
			}
			return ok(1).put("order", o.getJSONArray("items"));
		}
		case "get_news.php":
			return store.getJSONArray("news").length() == 0 ? ok(0) : ok(1).put("news", store.getJSONArray("news"));
		case "get_seo.php":
			return store.getJSONArray("seo").length() == 0 ? ok(0) : ok(1).put("news", store.getJSONArray("seo"));
		default:
			return null;
		}
	}

	/**
	 * Each line is the catalogue price times its count with the member's discount (in tenths),
	 * truncated as the app's cart computes it; the shipping fee is added once.
	 */
	private static JSONObject addOrder(Map<String, List<String>> p) throws JSONException {
		JSONObject member = find("members", "mem_id", first(p, "mem_id"));
		List<String> ids = p.getOrDefault("productID[]", new ArrayList<String>());
		List<String> nums = p.getOrDefault("num[]", new ArrayList<String>());
		if (member == null || ids.isEmpty() || ids.size() != nums.size()) {
			return ok("0");
		}
		int kou = Integer.parseInt(member.getString("mem_kou"));
		int sum = Integer.parseInt(first(p, "fei").isEmpty() ? "0" : first(p, "fei"));
		JSONArray items = new JSONArray();
		for (int i = 0; i < ids.size(); i++) {
			JSONObject g = find("goods", "goods_id", ids.get(i));
			if (g == null) {
				return ok("0");
			}
			int num = Integer.parseInt(nums.get(i));
			sum += g.getInt("goods_price") * num * kou / 10;
			items.put(new JSONObject().put("name", g.getString("goods_name")).put("price", String.valueOf(g.getInt("goods_price")))
					.put("unit", String.valueOf(num)).put("img", g.getString("goods_img")));
		}
		store.getJSONArray("orders").put(new JSONObject().put("OrderNum", String.valueOf(nextNo("orders", "OrderNum")))
				.put("mem_id", member.getString("mem_id")).put("OrderTime", now()).put("OrderSum", String.valueOf(sum))
				.put("ord_name", first(p, "ord_name")).put("ord_tel", first(p, "ord_tel")).put("ord_email", first(p, "ord_email"))
				.put("ord_msg", first(p, "ord_msg")).put("items", items));
		return ok("1");
	}

	/** The nearest city of the table within half a degree, as the first result's address_components. */
	private static JSONObject geocode(String latlng) throws JSONException {
		// Only latlng is read here, and the other query parameters, such as key or language, are
		// ignored, whereas Google's Geocoding API requires a key and localises names by language;
		// a missing or malformed latlng makes the parse throw and the request end in a 500, where
		// that API answers with status INVALID_REQUEST.
		String[] ll = latlng.split(",");
		double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
		JSONObject nearest = null;
		double best = 0.5 * 0.5;
		for (JSONObject c : rows("cities")) {
			double d = Math.pow(c.getDouble("lat") - lat, 2) + Math.pow(c.getDouble("lng") - lng, 2);
			if (d <= best) {
				best = d;
				nearest = c;
			}
		}
		// Google's reverse geocoding usually returns several results, each with many address
		// components (locality, country and so on), plus geometry, place_id and types; this stub
		// gives at most one result, with a single administrative_area_level_1 component and only
		// the city name as formatted_address.
		JSONArray results = new JSONArray();
		if (nearest != null) {
			JSONObject component = new JSONObject().put("long_name", nearest.getString("name"))
					.put("short_name", nearest.getString("name"))
					.put("types", new JSONArray().put("administrative_area_level_1").put("political"));
			results.put(new JSONObject().put("address_components", new JSONArray().put(component))
					.put("formatted_address", nearest.getString("name")));
		}
		return new JSONObject().put("results", results).put("status", nearest == null ? "ZERO_RESULTS" : "OK");
	}

	private static JSONObject ok(Object success) throws JSONException {
		return new JSONObject().put("success", success);
	}

	private static List<JSONObject> rows(String table) throws JSONException {
		JSONArray a = store.getJSONArray(table);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject find(String table, String key, String value) throws JSONException {
		for (JSONObject row : rows(table)) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private static JSONObject pick(JSONObject row, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : keys) {
			out.putOpt(k, row.opt(k));
		}
		return out;
	}

	private static String nickname(JSONObject row) throws JSONException {
		JSONObject m = find("members", "mem_id", row.getString("mem_id"));
		return m == null ? "" : m.getString("mem_nickname");
	}

	private static int nextNo(String table, String key) throws JSONException {
		int max = 0;
		for (JSONObject row : rows(table)) {
			max = Math.max(max, Integer.parseInt(row.getString(key)));
		}
		return max + 1;
	}

	private static boolean containsString(Object node, String s) throws JSONException {
		if (node instanceof JSONObject) {
			JSONArray names = ((JSONObject) node).names();
			for (int i = 0; names != null && i < names.length(); i++) {
				if (containsString(((JSONObject) node).get(names.getString(i)), s)) {
					return true;
				}
			}
		} else if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++) {
				if (containsString(((JSONArray) node).get(i), s)) {
					return true;
				}
			}
		}
		return s.equals(node);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String first(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null ? "" : v.get(0);
	}

	private static Map<String, List<String>> parse(String form) throws Exception {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		if (form == null || form.isEmpty()) {
			return map;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			map.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
