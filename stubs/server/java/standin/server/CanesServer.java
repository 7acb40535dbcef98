/*
 * Stand-in for the app's own HTTP server (Constants.DEFAULT_URL), which can't be had: a small working
 * replacement on loopback. State lives in memory, seeded from seed.json beside this class; answers are
 * computed from it. Calls are POSTs to /canes/<call> with a form field (or multipart part) "json",
 * plus a part "uploadFile" for pictures; stored pictures are served back under /canes/pic/<name>.
 */
package standin.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CanesServer {

	public static final int DEFAULT_PORT = 18080;
	static final int PAGE_SIZE = 10;
	/** Calls that need no logged-in user; every other call checks the token. */
	static final Set<String> OPEN = Set.of("interface_user_login", "interface_worker_regist", "api_home_worker",
			"api_area_all_city", "api_skill_list", "api_get_version", "interface_user_devicetoken", "api_advertise_list");
	static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private static CanesServer shared;

	private final HttpServer http;
	private final int port;
	private JsonObject state;
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, byte[]> pictures = new HashMap<>();

	public CanesServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.port = http.getAddress().getPort();
		http.createContext("/canes/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "canes-server");
			t.setDaemon(true);
			return t;
		}));
		reset();
		http.start();
	}

	/** Starts the server once per JVM on port canes.port (default 18080) and returns it. */
	public static synchronized CanesServer startShared() {
		if (shared == null) {
			// Robolectric may load this class again in another sandbox: the server of the earlier
			// one is closed so that this one can take the port.
			Object earlier = System.getProperties().get(CanesServer.class.getName());
			if (earlier instanceof Runnable) {
				((Runnable) earlier).run();
			}
			try {
				shared = new CanesServer(Integer.getInteger("canes.port", DEFAULT_PORT));
				Runnable stop = shared::stop;
				System.getProperties().put(CanesServer.class.getName(), stop);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return shared;
	}

	public static void main(String[] args) throws InterruptedException {
		CanesServer server = startShared();
		JsonObject demo = server.state.getAsJsonArray("workers").get(0).getAsJsonObject();
		System.out.println("Canes server stand-in listening at " + server.url(""));
		System.out.println("Demo worker login: " + str(demo, "phone") + " (or " + str(demo, "userName") + "), password "
				+ str(demo, "password"));
		Thread.currentThread().join();
	}

	/** Drops all changes: state, logins and uploaded pictures start again from the data file. */
	public synchronized void reset() {
		try (Reader in = new InputStreamReader(CanesServer.class.getResourceAsStream("seed.json"), UTF_8)) {
			state = JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sessions.clear();
		pictures.clear();
		for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("pictures").entrySet()) {
			pictures.put(e.getKey(), png(Integer.parseInt(e.getValue().getAsString().substring(1), 16)));
		}
	}

	/** The live state (tests may change it, e.g. version.versionSequ to offer an update). */
	public synchronized JsonObject state() {
		return state;
	}

	public void stop() {
		http.stop(0);
		synchronized (CanesServer.class) {
			if (shared == this) {
				shared = null;
			}
		}
	}

	/** The full address of a path under /canes/. */
	public String url(String path) {
		return "http://127.0.0.1:" + port + "/canes/" + path;
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			String call = ex.getRequestURI().getPath().substring("/canes/".length());
			if (call.startsWith("pic/")) {
				synchronized (this) {
					if ("POST".equals(ex.getRequestMethod())) {
						// A file sent as the whole body (WebUtility.httpPostUploadFile) is kept under that name.
						pictures.put(call.substring(4), ex.getRequestBody().readAllBytes());
					}
					out = pictures.get(call.substring(4));
				}
				type = URLConnection.guessContentTypeFromName(call);
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
			} else {
				Map<String, byte[]> parts = parse(ex.getRequestHeaders().getFirst("Content-Type"),
						ex.getRequestBody().readAllBytes());
				JsonObject req = parts.containsKey("json")
						? JsonParser.parseString(new String(parts.get("json"), UTF_8)).getAsJsonObject() : new JsonObject();
				String fileName = new String(parts.getOrDefault("uploadFile.name", new byte[0]), UTF_8);
				synchronized (this) {
					JsonElement answer = answer(call, req, parts.get("uploadFile"), fileName);
					out = answer == null ? new byte[0] : ascii(answer.toString()).getBytes(UTF_8);
					code = answer == null ? 404 : 200;
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			type = "text/plain";
			out = String.valueOf(e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Form fields of a urlencoded or multipart body; a file part's name is kept as "<part>.name". */
	static Map<String, byte[]> parse(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		String text = new String(body, ISO_8859_1);
		if (contentType != null && contentType.startsWith("multipart/")) {
			String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : text.split(Pattern.quote("--" + boundary))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
				if (name.find()) {
					parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1));
					Matcher file = FILE_NAME.matcher(part.substring(0, split));
					if (file.find()) {
						parts.put(name.group(1) + ".name", file.group(1).getBytes(ISO_8859_1));
					}
				}
			}
		} else {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					parts.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8).getBytes(UTF_8));
				}
			}
		}
		return parts;
	}

	/** The answer to one call, or null for a call this server does not know. */
	private JsonElement answer(String call, JsonObject req, byte[] file, String fileName) {
		Integer uid = sessions.get(str(req, "token"));
		JsonObject user = uid == null ? null : find("workers", w -> w.get("id").getAsInt() == uid);
		if (user == null && !OPEN.contains(call)) {
			JsonObject error = new JsonObject();
			error.addProperty("status", 500);
			error.addProperty("msg", "token invalid or missing, please log in again");
			return error;
		}
		JsonObject a = new JsonObject();
		a.addProperty("status", "200");
		switch (call) {
		case "interface_user_login": {
			String name = str(req, "loginName");
			JsonObject w = find("workers", x -> (name.equals(str(x, "phone")) || name.equals(str(x, "userName")))
					&& str(x, "password").equals(str(req, "password")));
			if (w == null) {
				return fail("用户名或密码错误");
			}
			String token = UUID.randomUUID().toString();
			sessions.put(token, w.get("id").getAsInt());
			w.addProperty("devicetoken", str(req, "devicetoken"));
			a.addProperty("token", token);
			a.add("user", mobileUser(w));
			return a;
		}
		case "interface_worker_regist": {
			String phone = str(req, "telphone");
			String name = str(req, "loginName");
			if (phone.isEmpty() || name.isEmpty() || str(req, "pwd").isEmpty()) {
				return fail("请填写手机号、用户名和密码");
			}
			if (find("workers", x -> phone.equals(str(x, "phone")) || name.equals(str(x, "userName"))) != null) {
				return fail("该手机号或用户名已注册");
			}
			JsonObject w = new JsonObject();
			w.addProperty("id", nextId("workers"));
			w.addProperty("ssid", UUID.randomUUID().toString().replace("-", ""));
			w.addProperty("phone", phone);
			w.addProperty("password", str(req, "pwd"));
			w.addProperty("userName", name);
			for (String k : new String[] {"remark", "icon"}) {
				w.addProperty(k, "");
			}
			for (String k : new String[] {"status", "idCardState", "bankCardState", "busystate"}) {
				w.addProperty(k, 0);
			}
			w.addProperty("workerType", Integer.parseInt(str(req, "workerType")));
			for (String k : new String[] {"address", "gender", "idNO", "city"}) {
				w.addProperty(k, str(req, k));
			}
			w.addProperty("lat", req.has("lat") ? req.get("lat").getAsDouble() : 0);
			w.addProperty("lng", req.has("lng") ? req.get("lng").getAsDouble() : 0);
			JsonArray skills = new JsonArray();
			JsonArray skillIds = req.has("skill") ? req.getAsJsonArray("skill") : new JsonArray();
			for (int i = 0; i < skillIds.size(); i++) {
				JsonObject s = new JsonObject();
				s.addProperty("skill", skillIds.get(i).getAsInt());
				s.addProperty("level", req.getAsJsonArray("level").get(i).getAsInt());
				skills.add(s);
			}
			w.add("skills", skills);
			w.add("datum", new JsonObject());
			w.add("way", new JsonArray());
			state.getAsJsonArray("workers").add(w);
			a.addProperty("reason", "注册成功");
			return a;
		}
		case "api_home_worker":
			a.add("result", state.get("workerTypes"));
			return a;
		case "api_area_all_city":
			return state.get("areas");
		case "api_skill_list":
			a.add("result", state.get("skills"));
			return a;
		case "api_get_version":
			a.add("version", state.get("version"));
			return a;
		case "api_advertise_list":
			a.add("data", state.get("adverts"));
			return a;
		case "interface_user_devicetoken":
			// Bound to the logged-in worker the request names.
			if (user != null && str(req, "userid").equals(str(user, "id"))) {
				user.addProperty("devicetoken", str(req, "devicetoken"));
			}
			return a;
		case "api_user_regpwd":
			if (!str(user, "password").equals(str(req, "oldpwd"))) {
				return fail("原密码错误");
			}
			if (str(req, "newpwd").isEmpty()) {
				return fail("请输入新密码");
			}
			user.addProperty("password", str(req, "newpwd"));
			a.addProperty("reason", "密码修改成功");
			return a;
		case "api_user_save": {
			String name = str(req, "username");
			if (find("workers", x -> x != user && name.equals(str(x, "userName"))) != null) {
				return fail("该用户名已被使用");
			}
			user.addProperty("userName", name);
			user.addProperty("remark", str(req, "remark"));
			a.addProperty("reason", "保存成功");
			return a;
		}
		case "api_file_upload":
			if (file == null) {
				return fail("请选择图片");
			}
			user.addProperty("icon", storePicture(file, fileName));
			a.addProperty("path", url("pic/" + str(user, "icon")));
			return a;
		case "api_userdatum_save": {
			JsonObject datum = user.getAsJsonObject("datum");
			for (String k : new String[] {"idCardPositive", "idCardOtherSide", "bankCard"}) {
				if (req.has(k) && file != null) {
					datum.addProperty(k, storePicture(file, fileName));
					user.addProperty("idCardState", datum.has("idCardPositive") && datum.has("idCardOtherSide") ? 1 : 0);
					user.addProperty("bankCardState", datum.has("bankCard") ? 1 : 0);
					a.add("data", datum(user));
					a.addProperty("reason", "上传成功");
					return a;
				}
			}
			return fail("请选择图片");
		}
		case "api_userdatum_load":
			a.add("data", datum(user));
			return a;
		case "api_user_checkorders":
			if (!req.has("state")) {
				return fail("状态无效");
			}
			user.addProperty("busystate", req.get("state").getAsInt());
			a.addProperty("reason", "设置成功");
			return a;
		case "api_user_latlng":
			user.addProperty("address", str(req, "address"));
			user.addProperty("lat", req.get("lat").getAsDouble());
			user.addProperty("lng", req.get("lng").getAsDouble());
			a.addProperty("reason", "设置成功");
			return a;
		case "api_worker_location":
			if (req.has("locations")) {
				user.getAsJsonArray("way").addAll(req.getAsJsonArray("locations"));
			}
			return a;
		case "api_message_num": {
			int unread = 0;
			for (JsonObject m : mine("messages", user)) {
				unread += m.get("state").getAsInt() == 0 ? 1 : 0;
			}
			a.addProperty("num", unread);
			return a;
		}
		case "api_message_list": {
			List<JsonObject> messages = mine("messages", user);
			messages.sort((x, y) -> y.get("id").getAsInt() - x.get("id").getAsInt());
			int page = req.has("pageIndex") ? req.get("pageIndex").getAsInt() : 1;
			a.add("lst", page(messages, page));
			a.addProperty("pageIndex", page * PAGE_SIZE < messages.size() ? page + 1 : 0);
			return a;
		}
		case "api_message_info": {
			JsonObject m = find("messages", x -> x.get("uid").getAsInt() == user.get("id").getAsInt()
					&& str(x, "id").equals(str(req, "id")));
			if (m == null) {
				return fail("消息不存在");
			}
			m.addProperty("state", 1);
			a.add("obj", m);
			return a;
		}
		case "api_worker_history_order_list": {
			List<JsonObject> orders = new ArrayList<>();
			for (JsonObject o : mine("orders", user)) {
				if (str(o, "status").equals(str(req, "status"))) {
					orders.add(o);
				}
			}
			// Latest first: done orders by finish time, so a just finished order leads its list.
			orders.sort(Comparator.comparing((JsonObject o) -> str(o, "showfinishTime")).thenComparingInt(o -> o.get("id").getAsInt()).reversed());
			a.add("orders", page(orders, req.has("pageNo") ? req.get("pageNo").getAsInt() : 1));
			a.addProperty("totalPage", (orders.size() + PAGE_SIZE - 1) / PAGE_SIZE);
			return a;
		}
		case "api_order_detail": {
			JsonObject o = order(user, str(req, "orderId"));
			if (o == null) {
				return fail("订单不存在");
			}
			JsonObject order = o.deepCopy();
			JsonArray workers = new JsonArray();
			for (JsonElement id : o.getAsJsonArray("workers")) {
				workers.add(orderWorker(find("workers", w -> w.get("id").getAsInt() == id.getAsInt())));
			}
			order.add("workers", workers);
			a.add("order", order);
			return a;
		}
		case "api_order_finish": {
			JsonObject o = order(user, str(req, "orderId"));
			if (o == null || !"1".equals(str(o, "status"))) {
				return fail("订单不存在或已完工");
			}
			o.addProperty("status", "2");
			o.addProperty("statusName", "已完工");
			o.addProperty("showfinishTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
			a.addProperty("msg", "操作成功");
			return a;
		}
		default:
			return null;
		}
	}

	private static JsonObject fail(String reason) {
		JsonObject a = new JsonObject();
		a.addProperty("status", "400");
		a.addProperty("reason", reason);
		a.addProperty("msg", reason);
		return a;
	}

	/** The fields the app's MobileUser reads; the icon as a full address. */
	private JsonObject mobileUser(JsonObject w) {
		JsonObject u = new JsonObject();
		for (String k : new String[] {"id", "ssid", "userName", "remark", "status", "idCardState", "bankCardState",
				"busystate", "workerType", "address", "lat", "lng"}) {
			u.add(k, w.get(k));
		}
		u.addProperty("icon", str(w, "icon").isEmpty() ? "" : url("pic/" + str(w, "icon")));
		return u;
	}

	/** A worker's uploaded papers: picture names relative to PIC_URL, "" when not uploaded. */
	private static JsonObject datum(JsonObject user) {
		JsonObject d = new JsonObject();
		d.add("id", user.get("id"));
		for (String k : new String[] {"idCardPositive", "idCardOtherSide", "bankCard"}) {
			d.addProperty(k, str(user.getAsJsonObject("datum"), k));
		}
		return d;
	}

	/** A worker as an order's detail lists them: age from the ID number, skills and levels by name. */
	private JsonObject orderWorker(JsonObject w) {
		JsonObject ow = new JsonObject();
		ow.addProperty("workerName", str(w, "userName"));
		ow.addProperty("gender", str(w, "gender"));
		String idNo = str(w, "idNO");
		ow.addProperty("age", idNo.length() < 14 ? "" : String.valueOf(Period.between(
				LocalDate.parse(idNo.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now()).getYears()));
		List<String> skills = new ArrayList<>();
		List<String> levels = new ArrayList<>();
		for (JsonElement e : w.getAsJsonArray("skills")) {
			JsonObject skill = find("skills", s -> s.get("id").getAsInt() == e.getAsJsonObject().get("skill").getAsInt());
			for (JsonElement level : skill == null ? new JsonArray() : skill.getAsJsonArray("list")) {
				if (level.getAsJsonObject().get("id").getAsInt() == e.getAsJsonObject().get("level").getAsInt()) {
					skills.add(str(skill, "skillName"));
					levels.add(str(level.getAsJsonObject(), "skillName"));
				}
			}
		}
		ow.addProperty("skillstring", String.join("、", skills));
		ow.addProperty("levelstring", String.join("、", levels));
		return ow;
	}

	/** One of the user's orders by id, or null. */
	private JsonObject order(JsonObject user, String id) {
		for (JsonObject o : mine("orders", user)) {
			if (str(o, "id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	/** The user's rows of a list: messages by uid, orders by the workers they name. */
	private List<JsonObject> mine(String list, JsonObject user) {
		List<JsonObject> rows = new ArrayList<>();
		JsonElement id = user.get("id");
		for (JsonElement e : state.getAsJsonArray(list)) {
			JsonObject row = e.getAsJsonObject();
			if (row.has("uid") ? row.get("uid").equals(id) : row.getAsJsonArray("workers").contains(id)) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static JsonArray page(List<JsonObject> rows, int page) {
		JsonArray slice = new JsonArray();
		for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
			slice.add(rows.get(i));
		}
		return slice;
	}

	private JsonObject find(String list, Predicate<JsonObject> test) {
		for (JsonElement e : state.getAsJsonArray(list)) {
			if (test.test(e.getAsJsonObject())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private int nextId(String list) {
		int max = 0;
		for (JsonElement e : state.getAsJsonArray(list)) {
			max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
		}
		return max + 1;
	}

	/** Keeps an uploaded picture under a new name and returns that name. */
	private String storePicture(byte[] bytes, String fileName) {
		int dot = fileName.lastIndexOf('.');
		String name = UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? ".jpg" : fileName.substring(dot));
		pictures.put(name, bytes);
		return name;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** JSON with every non-ASCII character escaped: the client decodes answers with its default charset. */
	static String ascii(String json) {
		StringBuilder b = new StringBuilder(json.length());
		for (char c : json.toCharArray()) {
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	/** A small plain PNG picture of one colour (the seeded adverts and head picture). */
	static byte[] png(int rgb) {
		BufferedImage image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
