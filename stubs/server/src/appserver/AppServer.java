/*
 * A replacement for the server of the cisl.ma app (context MICRO_AID), which can't be had here.
 * It serves the 20 paths the app calls (user, excel, task, group, notification, update):
 * POST form fields (UTF-8) to http://127.0.0.1:<port>/<context>/<dir>/<name>.action, where the context is
 * any single segment; each answer is one JSON object, UTF-8, status 200 (unknown path: 404).
 * State (users, tasks, groups, notifications, mission types, latest version, start scores) is read once from
 * a JSON data file and then kept in memory only; the file is never written. Its keys: latestVersion, startScores,
 * types [{id, taskType}], groups [{groupName, creator (phone), creatTime, members [phones]}] and optionally
 * users [{id, userName, password, nickName, gender, email, address, message, scores, excelIDs}],
 * tasks [{id, userID, recUserID, title, taskType, taskScores, startTime, endTime, status, description, address,
 * longitude, latitude, publicity}], notifications [{id, receiverID, taskID, title, taskGroup, time}].
 * Settings for main(): system properties server.port (default 8080) and server.data
 * (default stubs/server/data.json, relative to the working directory).
 * Tests: AppServer.start(0, file), port(), stop(); the public lists hold the state, guarded by the server object.
 */
package appserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	public final List<JSONObject> users = new ArrayList<>(), tasks = new ArrayList<>(),
			groups = new ArrayList<>(), notifications = new ArrayList<>();
	private final List<JSONObject> types = new ArrayList<>();
	private String latestVersion;
	private int startScores;
	private HttpServer http;

	private static final String[] USER_TEXT = {"userName", "password", "nickName", "gender", "email", "address",
			"message", "channelID", "deviceType"};
	private static final String[] TASK_TEXT = {"title", "taskType", "startTime", "endTime", "description", "address",
			"publicity"};
	private static final String[] TASK_INT = {"id", "userID", "recUserID", "taskScores", "status"};
	private static final String[] STATUS = {"未认领", "已认领", "已完成", "已取消"};

	public static AppServer start(int port, String dataFile) throws IOException {
		AppServer s = new AppServer();
		try {
			s.load(new JSONObject(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		try {
			AppServer s = start(Integer.getInteger("server.port", 8080),
					System.getProperty("server.data", "stubs/server/data.json"));
			System.out.println("AppServer: http://127.0.0.1:" + s.port() + "/MICRO_AID/");
		} catch (IOException e) {
			System.err.println("AppServer: " + e.getMessage());
			System.exit(1);
		}
	}

	private void load(JSONObject d) throws JSONException {
		latestVersion = d.optString("latestVersion", "1.0");
		startScores = d.optInt("startScores", 10);
		for (JSONObject t : list(d.optJSONArray("types")))
			types.add(new JSONObject().put("id", t.getInt("id")).put("taskType", t.getString("taskType")));
		for (JSONObject g : list(d.optJSONArray("groups")))
			groups.add(new JSONObject().put("groupName", g.getString("groupName")).put("creator", g.optString("creator"))
					.put("creatTime", g.optString("creatTime"))
					.put("members", g.has("members") ? g.getJSONArray("members") : new JSONArray()));
		for (JSONObject u : list(d.optJSONArray("users"))) {
			JSONObject n = new JSONObject().put("id", u.getInt("id")).put("scores", u.optInt("scores", startScores))
					.put("excelIDs", u.has("excelIDs") ? u.getJSONArray("excelIDs") : new JSONArray());
			for (String k : USER_TEXT)
				n.put(k, text(u, k));
			if (has(u, "picture"))
				n.put("picture", u.getString("picture"));
			users.add(n);
		}
		for (JSONObject t : list(d.optJSONArray("tasks")))
			tasks.add(setTask(newTask(), t));
		for (JSONObject n : list(d.optJSONArray("notifications")))
			notifications.add(new JSONObject().put("id", n.getInt("id")).put("receiverID", n.getInt("receiverID"))
					.put("taskID", n.getInt("taskID")).put("title", text(n, "title")).put("taskGroup", text(n, "taskGroup"))
					.put("time", text(n, "time")));
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		// Only the last two path segments pick the handler, so "/MICRO_AID/user/login.action"
		// splits into ["", "MICRO_AID", "user", "login.action"] and becomes "user/login.action".
		// Fewer than four pieces give "", which matches no case and ends as a 404.
		String[] seg = ex.getRequestURI().getPath().split("/");
		String path = seg.length >= 4 ? seg[seg.length - 2] + "/" + seg[seg.length - 1] : "";
		// The body is read and decoded before taking the lock, so a slow upload does not block
		// other requests or tests that lock on this object.
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject answer;
		// Every handler reads and changes the shared lists under this lock, which is the same
		// object tests synchronize on when they inspect or edit records.
		synchronized (this) {
			try {
				answer = answer(path, f, ex.getResponseHeaders());
			} catch (JSONException | RuntimeException e) {
				answer = new JSONObject();
				try {
					answer.put("flg", false).put("onError", true);
				} catch (JSONException impossible) {
				}
			}
		}
		// A null answer comes only from an unknown path; it gets status 404 with a minimal flg
		// false body.
		byte[] body = (answer == null ? "{\"flg\":false}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Splits an urlencoded body into fields. Empty pairs are skipped, a key without "=" gets "", a
	 * repeated key keeps its last value, and "+" decodes to a space.
	 */
	private static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return f;
	}

	/**
	 * The case strings must match the paths the app sends exactly, spelling included; anything
	 * else returns null for the 404.
	 */
	private JSONObject answer(String path, Map<String, String> f, Headers out) throws JSONException {
		switch (path) {
		case "user/login.action": return login(f, out);
		case "user/signup.action": return signup(f, out);
		case "user/updateUser.action": return updateUser(f);
		case "user/findUser.action": return findUser(f);
		case "user/findAllUser.action": return findAllUser(f);
		case "user/findPictuerByUserID.action": return findPicture(f);
		case "user/savePicture.action": return savePicture(f);
		case "excel/findAll.action": return ok().put("excelList", new JSONArray(types));
		case "task/createTask.action": return createTask(f);
		case "task/updateTask.action": return updateTask(f);
		case "task/getTaskByTaskID.action": return getTask(f);
		case "task/getTaskWithFilter.action": return filterTasks(f);
		case "group/getAllJoinedGroupName.action": return joinedGroupNames(f);
		case "group/getGroupByGroupName.action": return getGroup(f);
		case "group/getJoinedUser.action": return groupUsers(f, true, "joinedUser");
		case "group/getUnjoinedUser.action": return groupUsers(f, false, "unjoinedUser");
		case "group/recommendJoinGroup.action": return recommendJoin(f);
		case "group/leaveGroup.action": return leaveGroup(f);
		case "notification/findByUserID.action": return findNotifications(f);
		// isLatest is true when the client's version is at least latestVersion. For example, "1.2"
		// against "1.10" compares 2 with 10, so it is false.
		case "update/getversion.action": return ok().put("isLatest", compareVersions(str(f, "version"), latestVersion) >= 0);
		default: return null;
		}
	}

	// ---- user ----

	private JSONObject login(Map<String, String> f, Headers out) throws JSONException {
		// An unknown name or a wrong password fails with userID 0. On success the sent channelID
		// and deviceType are stored, as "" when absent, and a fresh session cookie is issued.
		JSONObject u = userByName(str(f, "userName"));
		if (u == null || !u.getString("password").equals(str(f, "password")))
			return fail().put("userID", 0);
		u.put("channelID", str(f, "channelID")).put("deviceType", str(f, "deviceType"));
		setCookie(out);
		return ok().put("userID", u.getInt("id")).put("user", publicUser(u));
	}

	private JSONObject signup(Map<String, String> f, Headers out) throws JSONException {
		// A new user needs a non-empty, unused userName. Its id is one above the current maximum,
		// and it starts with startScores.
		JSONObject po = new JSONObject(str(f, "userPOString"));
		String name = text(po, "userName");
		if (name.isEmpty() || userByName(name) != null)
			return fail().put("userID", 0);
		JSONObject u = new JSONObject().put("id", nextId(users)).put("scores", startScores);
		for (String k : USER_TEXT)
			u.put(k, text(po, k));
		JSONArray help = new JSONArray();
		// excelIDs come from userExcelString split on the separator field, "," by default, quoted
		// so that characters like "|" are literal. For example, "1, 3,,5" gives [1,3,5]. A
		// non-number throws before users.add, so nothing is stored.
		String sep = str(f, "separator").isEmpty() ? "," : str(f, "separator");
		for (String id : str(f, "userExcelString").split(Pattern.quote(sep)))
			if (!id.isBlank())
				help.put(Integer.parseInt(id.trim()));
		users.add(u.put("excelIDs", help));
		setCookie(out);
		return ok().put("userID", u.getInt("id")).put("user", publicUser(u));
	}

	/**
	 * A password change needs newPassword plus the current password in the PO; a mismatch fails
	 * before any other field changes. Only the listed keys are updated, and absent or null keys
	 * keep their values.
	 */
	private JSONObject updateUser(Map<String, String> f) throws JSONException {
		JSONObject po = new JSONObject(str(f, "userPOString"));
		JSONObject u = user(po.optInt("id"));
		if (u == null)
			return fail();
		String newPassword = str(f, "newPassword");
		if (!newPassword.isEmpty()) {
			if (!u.getString("password").equals(text(po, "password")))
				return fail();
			u.put("password", newPassword);
		}
		for (String k : new String[] {"nickName", "gender", "message", "address", "email", "channelID", "deviceType"})
			if (has(po, k))
				u.put(k, po.getString(k));
		return ok().put("user", publicUser(u));
	}

	private JSONObject findUser(Map<String, String> f) throws JSONException {
		JSONObject u = user(num(f, "userID", 0));
		return u == null ? fail() : ok().put("user", publicUser(u));
	}

	/**
	 * Ranks users by scores, highest first. The sort is stable, so equal scores keep list order.
	 * Paging happens after ranking.
	 */
	private JSONObject findAllUser(Map<String, String> f) throws JSONException {
		List<JSONObject> ranked = new ArrayList<>();
		for (JSONObject u : users)
			ranked.add(publicUser(u));
		ranked.sort(Comparator.comparingInt((JSONObject u) -> -u.optInt("scores")));
		return ok().put("users", page(ranked, f));
	}

	private JSONObject findPicture(Map<String, String> f) throws JSONException {
		JSONObject u = user(num(f, "userID", 0));
		String picture = u == null ? "" : u.optString("picture");
		// A missing or empty picture is answered as the text "null", not JSON null. An unknown
		// user also fails with that value.
		return (u == null ? fail() : ok()).put("picture", picture.isEmpty() ? "null" : picture);
	}

	private JSONObject savePicture(Map<String, String> f) throws JSONException {
		JSONObject po = new JSONObject(str(f, "picturePOString"));
		JSONObject u = user(po.optInt("userID"));
		if (u == null)
			return fail();
		// Pictures are kept apart from user answers: publicUser strips them, so only
		// findPictuerByUserID returns one.
		u.put("picture", text(po, "picture"));
		return ok();
	}

	// ---- task ----

	private JSONObject createTask(Map<String, String> f) throws JSONException {
		// The task fields sent are laid over newTask's defaults. The owner must exist and pay a
		// bonus between 0 and their scores. For example, with scores 10, a bonus of 4 leaves 6,
		// while 11 fails and stores nothing.
		JSONObject t = setTask(newTask(), new JSONObject(str(f, "taskPOString")));
		JSONObject owner = user(t.getInt("userID"));
		int bonus = t.getInt("taskScores");
		if (owner == null || bonus < 0 || bonus > owner.getInt("scores"))
			return fail();
		owner.put("scores", owner.getInt("scores") - bonus);
		// Any id sent in the PO is replaced by the next free id.
		tasks.add(t.put("id", nextId(tasks)));
		String publicity = t.getString("publicity");
		// A publicity equal to newTask's default is not looked up. Any other value is taken as a
		// group name, and if no group has that name, no notifications are made.
		JSONObject g = "公开".equals(publicity) ? null : group(publicity);
		if (g != null) {
			JSONArray members = g.getJSONArray("members");
			for (int i = 0; i < members.length(); i++) {
				JSONObject m = userByName(members.getString(i));
				// Members are stored as userNames. The owner is skipped by identity, which works
				// because both come from the same users list. nextId is called after each add, so
				// ids run consecutively.
				if (m != null && m != owner)
					notifications.add(new JSONObject().put("id", nextId(notifications)).put("receiverID", m.getInt("id"))
							.put("taskID", t.getInt("id")).put("title", "群组新任务").put("taskGroup", publicity)
							.put("time", now()));
			}
		}
		return ok();
	}

	/**
	 * The PO's id only selects the task and is removed first so it cannot be changed. Every other
	 * field present overwrites the stored one, with no change to anyone's scores.
	 */
	private JSONObject updateTask(Map<String, String> f) throws JSONException {
		JSONObject po = new JSONObject(str(f, "taskPOString"));
		JSONObject t = task(po.optInt("id"));
		if (t == null)
			return fail();
		po.remove("id");
		setTask(t, po);
		return ok();
	}

	private JSONObject getTask(Map<String, String> f) throws JSONException {
		JSONObject t = task(num(f, "taskID", 0));
		return t == null ? fail() : ok().put("task", taskInfo(t));
	}

	/**
	 * A blank filter string means no filters. A missing longitude, latitude or distance reads as
	 * NaN, so distance sorting and the distance limit apply only when both coordinates are given.
	 */
	private JSONObject filterTasks(Map<String, String> f) throws JSONException {
		String fs = str(f, "taskFilterString");
		JSONObject fl = fs.isBlank() ? new JSONObject() : new JSONObject(fs);
		double lon = fl.optDouble("longitude"), lat = fl.optDouble("latitude"), max = fl.optDouble("distance");
		boolean point = !Double.isNaN(lon) && !Double.isNaN(lat);
		JSONArray statuses = fl.optJSONArray("statusList"), types = fl.optJSONArray("taskType"),
				publicity = fl.optJSONArray("publicity");
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject t : tasks) {
			// Each condition applies only when its filter key is present. endTime keeps tasks
			// whose endTime string is not earlier than the filter's, which works as a time
			// comparison only when both use the same fixed-width format.
			if (statuses != null && !contains(statuses, t.getString("status"))
					|| types != null && !contains(types, t.getString("taskType"))
					|| publicity != null && !contains(publicity, t.getString("publicity"))
					|| has(fl, "taskScores") && fl.getInt("taskScores") != t.getInt("taskScores")
					|| has(fl, "endTime") && t.getString("endTime").compareTo(fl.getString("endTime")) < 0
					|| has(fl, "userID") && fl.getInt("userID") != t.getInt("userID")
					|| has(fl, "recUserID") && fl.getInt("recUserID") != t.getInt("recUserID"))
				continue;
			// Without a point every distance is 0 and tasks keep list order. With a point, for
			// example a distance of 1000 and a task 1500 m away, the task is dropped.
			double d = point ? distance(lat, lon, t.getDouble("latitude"), t.getDouble("longitude")) : 0;
			if (point && !Double.isNaN(max) && d > max)
				continue;
			hits.add(taskInfo(t).put("distance", d));
		}
		if (point)
			hits.sort(Comparator.comparingDouble((JSONObject t) -> t.optDouble("distance")));
		return ok().put("onError", false).put("taskInfoList", page(hits, f));
	}

	/**
	 * The defaults give status 0, the first STATUS label, coordinates 0 and publicity set to the
	 * non-group value.
	 */
	private static JSONObject newTask() throws JSONException {
		JSONObject t = new JSONObject().put("longitude", 0.0).put("latitude", 0.0);
		for (String k : TASK_TEXT)
			t.put(k, "");
		for (String k : TASK_INT)
			t.put(k, 0);
		return t.put("publicity", "公开");
	}

	/** Copies the task fields present in from into t. */
	private static JSONObject setTask(JSONObject t, JSONObject from) throws JSONException {
		for (String k : TASK_TEXT)
			if (has(from, k))
				t.put(k, from.getString(k));
		for (String k : TASK_INT)
			if (has(from, k))
				t.put(k, from.getInt(k));
		for (String k : new String[] {"longitude", "latitude"})
			if (has(from, k))
				t.put(k, from.getDouble(k));
		return t;
	}

	/**
	 * Works on a copy, so statusInfo and the distance added by filterTasks never reach the stored
	 * task.
	 */
	private static JSONObject taskInfo(JSONObject t) throws JSONException {
		return copy(t).put("statusInfo", statusText(t.getInt("status")));
	}

	private static String statusText(int status) {
		return status >= 0 && status < STATUS.length ? STATUS[status] : "";
	}

	/** Metres along the Earth's surface (haversine). */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		// 6371000 is the Earth's mean radius in metres. min(1, …) keeps rounding from pushing
		// asin's argument above 1. One degree of latitude comes to about 111195 m.
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// ---- group ----

	private JSONObject joinedGroupNames(Map<String, String> f) throws JSONException {
		// Membership is by userName. An unknown user gets an empty list that is still flg true.
		JSONObject u = user(num(f, "userID", 0));
		List<String> names = new ArrayList<>();
		for (JSONObject g : groups)
			if (u != null && contains(g.getJSONArray("members"), u.getString("userName")))
				names.add(g.getString("groupName"));
		return ok().put("onError", false).put("groupInfoList", page(names, f));
	}

	private JSONObject getGroup(Map<String, String> f) throws JSONException {
		JSONObject g = group(str(f, "groupName"));
		if (g == null)
			return fail();
		JSONObject creator = userByName(g.getString("creator"));
		return ok().put("group", new JSONObject().put("groupName", g.getString("groupName"))
				.put("creator", g.getString("creator")).put("creatorNickName", creator == null ? "" : creator.getString("nickName"))
				.put("creatTime", g.getString("creatTime")).put("size", g.getJSONArray("members").length()));
	}

	/**
	 * joined chooses between members and every other user. An unknown group still answers with an
	 * empty array under key, so the caller always finds that key.
	 */
	private JSONObject groupUsers(Map<String, String> f, boolean joined, String key) throws JSONException {
		JSONObject g = group(str(f, "groupName"));
		if (g == null)
			return fail().put(key, new JSONArray());
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject u : users)
			if (contains(g.getJSONArray("members"), u.getString("userName")) == joined)
				found.add(new JSONObject().put("id", u.getInt("id")).put("nickName", u.getString("nickName"))
						.put("userName", u.getString("userName")));
		return ok().put(key, page(found, f));
	}

	private JSONObject recommendJoin(Map<String, String> f) throws JSONException {
		JSONObject g = group(str(f, "groupName"));
		if (g == null)
			return fail();
		// userIDs must be a JSON array. Unknown ids and existing members are skipped, and the
		// stored members array is changed in place.
		JSONArray ids = new JSONArray(str(f, "userIDs"));
		JSONArray members = g.getJSONArray("members");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject u = user(ids.getInt(i));
			if (u != null && !contains(members, u.getString("userName")))
				members.put(u.getString("userName"));
		}
		return ok();
	}

	private JSONObject leaveGroup(Map<String, String> f) throws JSONException {
		JSONObject g = group(str(f, "groupName")), u = user(num(f, "userID", 0));
		if (g == null || u == null)
			return fail();
		JSONArray members = g.getJSONArray("members");
		// Removes the first matching name and returns at once, so the shifted indexes are never
		// used. A user who is not a member fails.
		for (int i = 0; i < members.length(); i++)
			if (members.getString(i).equals(u.getString("userName"))) {
				members.remove(i);
				return ok();
			}
		return fail();
	}

	// ---- notification ----

	private JSONObject findNotifications(Map<String, String> f) throws JSONException {
		// Each notification is joined with its task's title, owner id, status text and owner's
		// nickname, with blanks or 0 when the task is gone.
		int userID = num(f, "userID", 0);
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject n : notifications)
			if (n.getInt("receiverID") == userID) {
				JSONObject t = task(n.getInt("taskID"));
				JSONObject owner = t == null ? null : user(t.getInt("userID"));
				mine.add(copy(n).put("taskName", t == null ? "" : t.getString("title"))
						.put("userID", t == null ? 0 : t.getInt("userID"))
						.put("statusInfo", t == null ? "" : statusText(t.getInt("status")))
						.put("userNickName", owner == null ? "" : owner.getString("nickName")));
			}
		// Sorted newest first. Times from now() compare as strings in time order, and within the
		// same minute the higher id comes first.
		mine.sort(Comparator.comparing((JSONObject n) -> n.optString("time")).thenComparingInt(n -> n.optInt("id"))
				.reversed());
		return ok().put("notifications", page(mine, f));
	}

	// ---- helpers ----

	private JSONObject user(int id) {
		for (JSONObject u : users)
			if (u.optInt("id") == id)
				return u;
		return null;
	}

	private JSONObject userByName(String userName) {
		for (JSONObject u : users)
			if (u.optString("userName").equals(userName))
				return u;
		return null;
	}

	private JSONObject task(int id) {
		for (JSONObject t : tasks)
			if (t.optInt("id") == id)
				return t;
		return null;
	}

	private JSONObject group(String name) {
		for (JSONObject g : groups)
			if (g.optString("groupName").equals(name))
				return g;
		return null;
	}

	/** The user as answered: everything but password and picture. */
	private static JSONObject publicUser(JSONObject u) throws JSONException {
		JSONObject p = copy(u);
		p.remove("password");
		p.remove("picture");
		return p;
	}

	/**
	 * For example, ids 1, 2 and 7 give 8, and an empty list gives 1.
	 */
	private static int nextId(List<JSONObject> list) {
		int max = 0;
		for (JSONObject o : list)
			max = Math.max(max, o.optInt("id"));
		return max + 1;
	}

	/** Page pageNo (from 1) of pageSize items; no pageSize: all. */
	private static JSONArray page(List<?> list, Map<String, String> f) {
		// A missing or non-positive pageSize means the whole list, and pageNo below 1 counts as 1.
		// Longs keep no*size from overflowing. Of 25 items with pageSize 10, page 2 holds items
		// 10–19, page 3 holds 20–24 and page 4 is empty.
		long size = num(f, "pageSize", 0), no = Math.max(1, num(f, "pageNo", 1));
		if (size <= 0)
			size = list.size();
		JSONArray a = new JSONArray();
		for (long i = (no - 1) * size; i < Math.min(list.size(), no * size); i++)
			a.put(list.get((int) i));
		return a;
	}

	/**
	 * Parts are compared numerically and a missing part counts as 0, so "1" equals "1.0" and
	 * "1.10" is above "1.9".
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? digits(x[i]) : 0, i < y.length ? digits(y[i]) : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static int digits(String s) {
		// Non-digits are dropped, so "2b" reads as 2 and "beta" as 0. A digit run too long for an
		// int throws, which handle answers as onError.
		s = s.replaceAll("\\D", "");
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private static void setCookie(Headers out) {
		// A random session id, with the UUID's dashes removed. No handler reads it back.
		out.add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
	}

	private static String now() {
		// Uses the JVM's local time zone at minute precision; the fixed width is what lets
		// findNotifications sort these as strings.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("flg", true);
	}

	private static JSONObject fail() throws JSONException {
		return new JSONObject().put("flg", false);
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		// A round trip through text gives a deep copy, nested arrays included.
		return new JSONObject(o.toString());
	}

	private static boolean has(JSONObject o, String k) {
		// A JSON null counts as absent, which is what lets text() give "" for it.
		return o.has(k) && !o.isNull(k);
	}

	/** Text of o.k, "" when absent or null. */
	private static String text(JSONObject o, String k) throws JSONException {
		return has(o, k) ? o.getString(k) : "";
	}

	private static boolean contains(JSONArray a, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			if (a.getString(i).equals(value))
				return true;
		return false;
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		// A null array, as optJSONArray gives for an absent key, yields an empty list.
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	private static String str(Map<String, String> f, String k) {
		return f.getOrDefault(k, "");
	}

	private static int num(Map<String, String> f, String k, int def) {
		try {
			// Trims first, so " 7 " gives 7. A missing or non-numeric field gives def.
			return Integer.parseInt(str(f, k).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
