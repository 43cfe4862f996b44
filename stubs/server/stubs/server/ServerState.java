/*
 * Stand-in for the app's backend (HTTP, port 35000) and chat server (port 5222): the state both
 * keep in memory (users, SMS codes, orders, washers, top-up codes, feedback), seeded from seed.json
 * beside this class, and the commands of the backend's userAction.php and of the order messages.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ServerState {
	/* the values the app compares service_status, settle_status and comment_type with */
	public static final String SERVICE_WAIT = "SERVICE_WAIT";
	public static final String SERVICE_TAKEN = "SERVICE_TAKEN";
	public static final String SERVICE_ING = "SERVICE_ING";
	public static final String SERVICE_FINISHED = "SERVICE_FINISHED";
	public static final String SETTLE_UNFINISHED = "SETTLE_UNFINISHED";
	public static final String SETTLE_FINISHED = "SETTLE_FINISHED";
	public static final String COMMENT_NONE = "0";
	public static final String COMMENT_GOOD = "1";
	public static final String COMMENT_BAD = "-1";

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> codes = new HashMap<String, String>();
	final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
	final Map<String, Washer> washers = new LinkedHashMap<String, Washer>();
	final Map<String, Double> topupCodes = new LinkedHashMap<String, Double>();
	final Set<String> usedTopupCodes = new HashSet<String>();
	final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	final double price;
	final JsonObject version;
	final String topupDescription;
	final Map<String, String> pages = new HashMap<String, String>();
	private int nextUserId = 1;
	private int nextOrderId = 1;
	private int nextTrade = 1;
	private final Random random = new Random();

	ServerState() {
		JsonObject seed = JsonParser.parseString(resource("seed.json")).getAsJsonObject();
		price = Double.parseDouble(seed.get("price").getAsString());
		for (JsonElement e : seed.getAsJsonArray("washers")) {
			Washer w = GSON.fromJson(e, Washer.class);
			washers.put(w.server_id, w);
		}
		for (JsonElement e : seed.getAsJsonArray("topup_codes")) {
			JsonObject o = e.getAsJsonObject();
			topupCodes.put(o.get("code").getAsString(), Double.valueOf(o.get("amount").getAsString()));
		}
		version = seed.getAsJsonObject("version");
		topupDescription = seed.get("topup_description").getAsString();
		for (String page : new String[] { "agreement.html", "price.html", "news.html", "notice.html" })
			pages.put(page, resource(page));
	}

	private static String resource(String name) {
		try {
			InputStream in = ServerState.class.getResourceAsStream(name);
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("server data file " + name, e);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String amount(double d) {
		return String.valueOf(d);
	}

	synchronized User addUser(String mobile, String pwd) {
		User u = new User();
		u.mobile = mobile;
		u.pwd = pwd;
		u.user_id = String.valueOf(nextUserId++);
		u.uname = mobile;
		users.put(mobile, u);
		return u;
	}

	User userById(String id) {
		for (User u : users.values())
			if (u.user_id.equals(id))
				return u;
		return null;
	}

	Washer washerByMobile(String mobile) {
		for (Washer w : washers.values())
			if (w.mobile.equals(mobile))
				return w;
		return null;
	}

	Map<String, Object> order(String id) {
		for (Map<String, Object> o : orders)
			if (o.get("service_id").equals(id))
				return o;
		return null;
	}

	private static JsonObject answer(int code, Object message) {
		JsonObject a = new JsonObject();
		a.addProperty("code", code);
		a.add("message", GSON.toJsonTree(message));
		return a;
	}

	private static String str(JsonObject d, String key) {
		JsonElement e = d.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int intOr(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** distance in km between two points (haversine) */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** One userAction.php command: data is the JSON of the form field "data"; host is the address served on. */
	synchronized JsonObject command(JsonObject d, String host) {
		String type = str(d, "type");
		String mobile = str(d, "mobile");
		User user = mobile == null ? null : users.get(mobile);
		if ("getToken".equals(type)) {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			return answer(1, code);
		} else if ("register".equals(type)) {
			if (mobile == null || mobile.isEmpty())
				return answer(0, "手机号不能为空");
			if (user != null)
				return answer(0, "该手机号已注册");
			if (codes.get(mobile) == null || !codes.get(mobile).equals(str(d, "token")))
				return answer(0, "验证码错误");
			addUser(mobile, str(d, "pwd")).online = true;
			return answer(1, "注册成功");
		} else if ("login_pwd".equals(type)) {
			if (user == null || !user.pwd.equals(str(d, "pwd")))
				return answer(0, "手机号或密码错误");
			user.online = true;
			return answer(1, "登录成功");
		} else if ("login".equals(type)) {
			if (user == null)
				return answer(0, "该手机号未注册");
			if (codes.get(mobile) == null || !codes.get(mobile).equals(str(d, "token")))
				return answer(0, "验证码错误");
			user.online = true;
			return answer(1, "登录成功");
		} else if ("query".equals(type)) {
			if (user == null)
				return answer(0, "用户不存在");
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("user_id", user.user_id);
			m.put("uname", user.uname);
			m.put("plate", user.plates);
			m.put("balance", amount(user.balance));
			m.put("virtual_balance", amount(user.virtual_balance));
			m.put("grade", user.grade);
			return answer(1, m);
		} else if ("getNearby".equals(type)) {
			double lat, lon;
			try {
				lat = Double.parseDouble(str(d, "latitude"));
				lon = Double.parseDouble(str(d, "longitude"));
			} catch (RuntimeException e) {
				return answer(0, "位置错误");
			}
			List<Map<String, String>> near = new ArrayList<Map<String, String>>();
			for (Washer w : washers.values()) {
				if (distance(lat, lon, w.latitude, w.longitude) <= 5) {
					Map<String, String> m = new LinkedHashMap<String, String>();
					m.put("server_id", w.server_id);
					m.put("server_name", w.name);
					m.put("latitude", String.valueOf(w.latitude));
					m.put("longitude", String.valueOf(w.longitude));
					near.add(m);
				}
			}
			return answer(1, near);
		} else if ("getServer".equals(type)) {
			Washer w = washers.get(str(d, "sid"));
			if (w == null)
				return answer(0, "没有该服务人员");
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("latitude", String.valueOf(w.latitude));
			m.put("longitude", String.valueOf(w.longitude));
			return answer(1, m);
		} else if ("comment".equals(type)) {
			return comment(order(str(d, "service_id")), str(d, "comment_type"));
		} else if ("new_pay".equals(type)) {
			Map<String, Object> o = order(str(d, "order_id"));
			if (o == null)
				return answer(0, "订单不存在");
			if (!SERVICE_FINISHED.equals(o.get("service_status")))
				return answer(0, "服务尚未完成");
			if (SETTLE_FINISHED.equals(o.get("settle_status")))
				return answer(0, "订单已支付");
			o.put("settle_status", SETTLE_FINISHED);
			o.put("pay_time", now());
			return answer(1, "支付成功");
		} else if ("topup".equals(type)) {
			return topup(d, host);
		} else if ("upgrade".equals(type)) {
			JsonObject v = version.deepCopy();
			v.addProperty("url", "http://" + host + ":35000" + version.get("url").getAsString());
			return answer(1, v);
		} else if ("faq".equals(type)) {
			String content = str(d, "content");
			if (content == null || content.trim().isEmpty())
				return answer(0, "反馈内容不能为空");
			Map<String, String> f = new LinkedHashMap<String, String>();
			f.put("uid", str(d, "uid"));
			f.put("title", str(d, "title"));
			f.put("content", content);
			feedback.add(f);
			return answer(1, "感谢您的反馈");
		} else if ("topupDes".equals(type)) {
			return answer(1, topupDescription);
		} else if (type == null || !type.matches("logout|modifyPwd|modify|addPlate|deletePlate|refresh|history")) {
			return answer(0, "未知的请求");
		}
		/* the commands on an existing user */
		if (user == null)
			return answer(0, "用户不存在");
		if ("logout".equals(type)) {
			user.online = false;
			return answer(1, "已退出登录");
		} else if ("modifyPwd".equals(type)) {
			if (!user.pwd.equals(str(d, "oldPwd")))
				return answer(0, "原密码错误");
			user.pwd = str(d, "newPwd");
			return answer(1, "密码修改成功");
		} else if ("modify".equals(type)) {
			user.uname = str(d, "uname");
			String email = str(d, "email");
			if (email != null && !email.isEmpty())
				user.email = email;
			return answer(1, "修改成功");
		} else if ("addPlate".equals(type)) {
			String plate = str(d, "pnumber");
			if (plate == null || plate.isEmpty())
				return answer(0, "车牌号不能为空");
			if (user.plates.contains(plate))
				return answer(0, "该车牌已添加");
			user.plates.add(plate);
			return answer(1, "添加成功");
		} else if ("deletePlate".equals(type)) {
			if (!user.plates.remove(str(d, "pnumber")))
				return answer(0, "没有该车牌");
			return answer(1, "删除成功");
		} else if ("refresh".equals(type)) {
			user.location = str(d, "location");
			user.longitude = str(d, "longitude");
			user.latitude = str(d, "latitude");
			return answer(1, "位置已更新");
		} else {
			List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
			for (int i = orders.size() - 1; i >= 0; i--)
				if (mobile.equals(orders.get(i).get("user_mobile")))
					mine.add(orders.get(i));
			if (mine.isEmpty())
				return answer(-1, "没有记录");
			int page = intOr(str(d, "pageIndex"), 1);
			int size = intOr(str(d, "pageSize"), 10);
			int from = Math.min(Math.max(page - 1, 0) * size, mine.size());
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("totalCount", mine.size());
			m.put("data", mine.subList(from, Math.min(from + size, mine.size())));
			return answer(1, m);
		}
	}

	private JsonObject comment(Map<String, Object> o, String type) {
		if (o == null)
			return answer(0, "订单不存在");
		if (!COMMENT_GOOD.equals(type) && !COMMENT_BAD.equals(type))
			return answer(0, "评价类型错误");
		if (!SERVICE_FINISHED.equals(o.get("service_status")))
			return answer(0, "服务尚未完成");
		if (!COMMENT_NONE.equals(o.get("comment_type")))
			return answer(0, "订单已评价");
		o.put("comment_type", type);
		Washer w = washers.get(o.get("server_id"));
		if (w != null) {
			if (COMMENT_GOOD.equals(type))
				w.good++;
			else
				w.bad++;
		}
		return answer(1, "评价成功");
	}

	private JsonObject topup(JsonObject d, String host) {
		User user = userById(str(d, "uid"));
		if (user == null)
			return answer(0, "用户不存在");
		if ("topup_code".equals(str(d, "topup_type"))) {
			String code = str(d, "topup_code");
			Double amount = topupCodes.get(code);
			if (amount == null)
				return answer(0, "充值码无效");
			if (usedTopupCodes.contains(code))
				return answer(0, "充值码已使用");
			usedTopupCodes.add(code);
			user.balance += amount;
			return answer(1, "充值成功，充值金额" + amount(amount) + "元");
		} else if ("alipay".equals(str(d, "topup_type"))) {
			double amount;
			try {
				amount = Double.parseDouble(str(d, "amount"));
			} catch (RuntimeException e) {
				amount = 0;
			}
			if (!(amount > 0))
				return answer(0, "充值金额错误");
			String tradeNo = String.format("KJ%08d", nextTrade++);
			return answer(1, "out_trade_no=\"" + tradeNo + "\"&total_fee=\"" + amount(amount)
					+ "\"&notify_url=\"http://" + host + ":35000/QuickTyre/alipay/topup_notify_url.php\"");
		}
		return answer(0, "充值方式错误");
	}

	/**
	 * An order message from the user with this mobile (ChatCommand.sendOrder / confirmOrder JSON);
	 * returns the JSON body to send back to that user, or null for none.
	 */
	synchronized JsonObject orderMessage(String mobile, JsonObject d) {
		String action = str(d, "action");
		JsonObject a = new JsonObject();
		if ("now".equals(action) || "preview".equals(action)) {
			User user = users.get(mobile);
			if (user == null)
				return null;
			String plate = str(d, "pnumber");
			for (Map<String, Object> o : orders) {
				if (o.get("pnumber").equals(plate) && !SERVICE_FINISHED.equals(o.get("service_status"))) {
					a.addProperty("action", "sent");
					a.addProperty("order_id", "0");
					return a;
				}
			}
			if (user.balance + user.virtual_balance < price) {
				a.addProperty("action", "failed");
				a.addProperty("description", "余额不足，请先充值");
				return a;
			}
			double virtualAmount = Math.min(user.virtual_balance, price);
			double actualAmount = price - virtualAmount;
			user.virtual_balance -= virtualAmount;
			user.balance -= actualAmount;
			String time = str(d, "time");
			String id = String.valueOf(nextOrderId++);
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("service_id", id);
			if ("now".equals(action)) {
				o.put("service_type", 1);
				o.put("order_time", time == null || time.isEmpty() ? now() : time);
			} else {
				o.put("service_type", 2);
				o.put("order_time", now());
				o.put("appoint_time", time);
			}
			o.put("address", str(d, "address"));
			o.put("longitude", Double.valueOf(str(d, "longitude")));
			o.put("latitude", Double.valueOf(str(d, "latitude")));
			o.put("pnumber", plate);
			o.put("fee", price);
			o.put("actual_amount", actualAmount);
			o.put("virtual_amount", virtualAmount);
			o.put("service_status", SERVICE_WAIT);
			o.put("settle_status", SETTLE_UNFINISHED);
			o.put("comment_type", COMMENT_NONE);
			o.put("user_mobile", mobile);
			o.put("user_id", user.user_id);
			orders.add(o);
			a.addProperty("action", "sent");
			a.addProperty("order_id", id);
			a.addProperty("actual_amount", amount(actualAmount));
			a.addProperty("virtual_amount", amount(virtualAmount));
			a.addProperty("actual_balance", amount(user.balance));
			a.addProperty("virtual_balance", amount(user.virtual_balance));
			return a;
		} else if ("cancel".equals(action)) {
			Map<String, Object> o = order(str(d, "order_id"));
			if (o == null || SERVICE_FINISHED.equals(o.get("service_status")))
				return null;
			User user = users.get(o.get("user_mobile"));
			user.balance += (Double) o.get("actual_amount");
			user.virtual_balance += (Double) o.get("virtual_amount");
			orders.remove(o);
			a.addProperty("action", "cancel");
			a.addProperty("order_id", (String) o.get("service_id"));
			a.addProperty("actual_balance", amount(user.balance));
			a.addProperty("virtual_balance", amount(user.virtual_balance));
			return a;
		}
		return null;
	}

	/** JSON text with every character beyond ASCII written as a \\uXXXX escape, as the backend sends it */
	static String asciiJson(JsonElement e) {
		String s = GSON.toJson(e);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
