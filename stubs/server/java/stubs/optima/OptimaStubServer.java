/*
 * Stand-in for the Optima server (test code): HTTPS on localhost, answering every call that
 * OptimaServerImpl makes with answers computed from a JSON data file (stubs/server/optima-data.json).
 */
package stubs.optima;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptimaStubServer {
	private static final String[] SEVERITIES = { "Critical", "Major", "Minor", "Warning", "Info" };
	private static final String[] SEVERITY_CODES = { "60", "50", "40", "30", "10" };
	private static final String[] COLORS = { "#FF3030", "#FF8000", "#FFFF00", "#00FFFF", "#009900" };
	private static final String[] STATUSES = { "Pending", "Acknowledged", "Cleared" };
	private static final String[] STATUS_CODES = { "-2", "-1", "0" };
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private static final String STORE_PASSWORD = "changeit";

	private final HttpsServer mServer;
	private final JSONObject mData;
	private final Map<Integer, JSONObject> mNes = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, Integer> mParents = new HashMap<Integer, Integer>();
	private final Map<Integer, JSONObject> mEvents = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, String> mEventCategories = new HashMap<Integer, String>();
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextTicket = 5000;
	private Map<String, String> mLastQuery;

	/** Data file from -Doptima.stub.data, key store from -Doptima.stub.keystore (project-relative defaults). */
	public OptimaStubServer(int port) throws Exception {
		this(new File(System.getProperty("optima.stub.data", "stubs/server/optima-data.json")), port);
	}

	public OptimaStubServer(File dataFile, int port) throws Exception {
		mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
		addNes(mData.getJSONArray("nes"), null);
		long startTime = System.currentTimeMillis();
		JSONArray events = mData.getJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			addEvent(events.getJSONObject(i), startTime);
		}

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("optima.stub.keystore", "target/test-certs/server.p12"));
		try {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The query of the last request, decoded as the calls read it. */
	public synchronized Map<String, String> getLastQuery() {
		return mLastQuery;
	}

	/** The stored event record, as reads return it; null for an unknown id. */
	public synchronized JSONObject getEvent(int id) {
		return mEvents.get(id);
	}

	private void addNes(JSONArray nes, Integer parent) throws JSONException {
		for (int i = 0; i < nes.length(); i++) {
			JSONObject ne = nes.getJSONObject(i);
			mNes.put(ne.getInt("id"), ne);
			if (parent != null) {
				mParents.put(ne.getInt("id"), parent);
			}
			if (ne.has("children")) {
				addNes(ne.getJSONArray("children"), ne.getInt("id"));
			}
		}
	}

	private void addEvent(JSONObject e, long startTime) throws JSONException {
		JSONObject ne = mNes.get(e.getInt("ne"));
		String name = ne.getString("name");
		String severity = e.getString("severity");
		String eventClass = e.getString("class");
		String shortMsg = e.getString("shortMsg");
		String sub = e.optString("sub", "");
		int repeat = e.optInt("repeat", 1);
		long received = startTime - e.getLong("minutesAgo") * MINUTE;
		long first = received - (repeat - 1) * 10 * MINUTE;
		String correlation = ne.getInt("id") + ":" + eventClass + ":" + sub;

		JSONObject r = new JSONObject();
		r.put("pkID", e.getInt("id"));
		r.put("severity", severity);
		r.put("priority", indexOf(SEVERITIES, severity) + 1);
		r.put("repeatCount", repeat);
		r.put("neName", name);
		r.put("sourceComponent", new JSONObject().put("neName", name).put("pkID", ne.getInt("id")));
		r.put("eventClass", eventClass);
		r.put("type", new JSONObject().put("classDisplayName", eventClass).put("displayName", e.getString("type")));
		r.put("shortMsg", shortMsg);
		r.put("msg", name + ": " + shortMsg);
		r.put("originalText", eventClass + " " + e.getString("type") + " severity=" + severity + " source=" + name + " text=" + shortMsg);
		r.put("sourceSubComponentIDInfo", sub);
		r.put("correlationKey", correlation);
		r.put("hashCode", Integer.toHexString(correlation.hashCode()));
		r.put("creationTime", first);
		r.put("firstReceivedTime", first);
		r.put("lastReceivedTime", received);
		r.put("lastDuplicate", new JSONObject().put("date", received));
		r.put("lastChangedTime", received);
		r.put("troubleTicketID", e.optInt("ticket", -9999));
		setStatus(r, "Pending", null, 0);
		if (!e.getString("status").equals("Pending")) {
			setStatus(r, e.getString("status"), e.optString("by", "admin"), Math.min(received + 5 * MINUTE, startTime));
		}
		mEvents.put(e.getInt("id"), r);
		mEventCategories.put(e.getInt("id"), e.optString("appCategory", ""));
	}

	private static void setStatus(JSONObject r, String status, String user, long time) throws JSONException {
		r.put("userStatus", status);
		r.put("currentStatus", new JSONObject().put("displayName", status));
		if (user != null) {
			boolean clear = status.equals("Cleared");
			r.put(clear ? "clrBy" : "ackBy", new JSONObject().put("modifierName", user));
			r.put(clear ? "clearTime" : "ackTime", time);
			r.put("lastChangedTime", time);
		}
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		int code = 200;
		String body;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			mLastQuery = q;
			boolean dmi = path.startsWith("/optimadmi/bin/");
			String call = path.substring(path.lastIndexOf('/') + 1) + (dmi ? "?" + q.get("action") : "");
			String user = mTokens.get(q.get(dmi ? "session" : "token"));
			JSONObject answer = null;
			if (!dmi && !path.startsWith("/optima/rest-api/")) {
				code = 404;
			} else if (call.equals("login.im")) {
				answer = login(q.get("username"), q.get("password"));
			} else if (user == null) {
				code = 401;
			} else {
				answer = answer(call, q, user);
			}
			if (code == 401) {
				body = "Unauthorized";
			} else if (answer == null) {
				code = 404;
				body = "Not Found";
			} else {
				body = answer.toString();
			}
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", (code == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject answer(String call, Map<String, String> q, String user) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		if (call.equals("get_all_systems.im")) {
			for (Integer id : mNes.keySet()) {
				if (!mParents.containsKey(id)) {
					ids.add(id);
				}
			}
		} else if (call.equals("get_data.im") || call.equals("get_map_data.im")) {
			JSONObject parent = ne(q.get("parent_id"));
			if (parent == null) {
				return fail("Unknown NE " + q.get("parent_id"));
			}
			for (Integer id : mNes.keySet()) {
				if (call.equals("get_data.im") ? Integer.valueOf(parent.getInt("id")).equals(mParents.get(id))
						: mNes.get(id).getString("category").equals("Site") && inSubtree(id, parent.getInt("id"))) {
					ids.add(id);
				}
			}
		} else if (call.equals("search_nes.im")) {
			String text = String.valueOf(q.get("search_criteria")).toLowerCase();
			int max = parseInt(q.get("max_results"), 100);
			for (Integer id : mNes.keySet()) {
				if (ids.size() < max && mNes.get(id).getString("name").toLowerCase().contains(text)) {
					ids.add(id);
				}
			}
		} else if (call.equals("get_events_list.im")) {
			return eventsList(q);
		} else if (call.equals("exec_event_action.im")) {
			return eventAction(q, user);
		} else if (call.equals("create_ticket_for_event.im")) {
			return ticket(q.get("eventId"));
		} else if (call.equals("get_app_categories.im")) {
			return ok(mData.getJSONArray("appCategories"));
		} else if (call.equals("gethistoricalperfdata.im")) {
			return perfData(new JSONObject(q.get("data")));
		} else if (call.equals("liveView.html?build")) {
			return liveView(q.get("id"));
		} else if (call.equals("siteModel.html?reportviewdefsummary")) {
			return modules();
		} else if (call.equals("siteModel.html?getsinglereportviewdef")) {
			return reportDef(q.get("moduleName"), q.get("reportName"));
		} else {
			return null;
		}
		JSONArray list = new JSONArray();
		for (Integer id : ids) {
			list.put(neJson(mNes.get(id)));
		}
		return ok(list);
	}

	private JSONObject login(String user, String password) throws JSONException {
		JSONObject users = mData.getJSONObject("users");
		if (user == null || password == null || !password.equals(users.optString(user, null))) {
			return fail("Invalid user name or password");
		}
		String token = new BigInteger(130, mRandom).toString(32);
		mTokens.put(token, user);
		return ok(new JSONObject().put("auth-token", token));
	}

	private JSONObject neJson(JSONObject ne) throws JSONException {
		int id = ne.getInt("id");
		int[] counts = alarmCounts(id);
		StringBuilder alarms = new StringBuilder();
		for (int count : counts) {
			alarms.append(alarms.length() == 0 ? "" : ",").append(count);
		}
		String path = "";
		String timeZone = null;
		int depth = 0;
		for (Integer p = id; p != null; p = mParents.get(p)) {
			path = "/" + mNes.get(p).getString("name") + path;
			timeZone = timeZone == null ? mNes.get(p).optString("timeZone", null) : timeZone;
			depth++;
		}
		JSONObject meta = new JSONObject();
		meta.put("type_id", depth);
		meta.put("category", ne.getString("category"));
		meta.put("root_path", path);
		meta.put("children_count", String.valueOf(ne.has("children") ? ne.getJSONArray("children").length() : 0));
		meta.put("alarm_counts", alarms.toString());
		int worst = worst(counts);
		JSONObject out = new JSONObject();
		out.put("name", ne.getString("name"));
		out.put("pkID", id);
		out.put("jTimeZone", timeZone == null ? "UTC" : timeZone);
		out.put("metaDataHolder", meta);
		out.put("status", worst < 4 ? SEVERITIES[worst].toLowerCase() : "normal");
		if (ne.has("lat")) {
			out.put("theFacility", new JSONObject().put("theLocation",
					new JSONObject().put("latitude", ne.getDouble("lat")).put("longitude", ne.getDouble("lon"))));
		}
		return out;
	}

	/** Active (not Cleared) events in the NE's subtree: critical, major, minor, warning, info. */
	private int[] alarmCounts(int id) throws JSONException {
		int[] counts = new int[SEVERITIES.length];
		for (JSONObject r : mEvents.values()) {
			if (!r.getString("userStatus").equals("Cleared") && inSubtree(r.getJSONObject("sourceComponent").getInt("pkID"), id)) {
				counts[indexOf(SEVERITIES, r.getString("severity"))]++;
			}
		}
		return counts;
	}

	private static int worst(int[] counts) {
		int i = 0;
		while (i < 4 && counts[i] == 0) {
			i++;
		}
		return i;
	}

	private boolean inSubtree(int id, int root) {
		for (Integer p = id; p != null; p = mParents.get(p)) {
			if (p == root) {
				return true;
			}
		}
		return false;
	}

	private JSONObject eventsList(Map<String, String> q) throws Exception {
		List<String> roots = csv(q.get("parentId") != null ? q.get("parentId") : q.get("neIds"));
		List<String> severities = csv(q.get("eventSeverity"));
		List<String> statuses = csv(q.get("eventStatus"));
		List<String> categories = csv(q.get("appCategory"));
		long now = System.currentTimeMillis();
		long from = Long.MIN_VALUE;
		long to = Long.MAX_VALUE;
		String option = q.get("lastReceivedTimeOption");
		if ("3".equals(option)) {
			// "most recent": the last 24 hours
			from = now - 24 * HOUR;
		} else if ("1".equals(option) && q.get("lastReceivedDS") != null) {
			JSONObject selector = new JSONObject(q.get("lastReceivedDS")).getJSONObject("dateSelector");
			String time = selector.getString("timeoption");
			if (time.equals("6")) {
				SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
				format.setLenient(false);
				from = format.parse(selector.getString("fromdate")).getTime();
				to = shift(format.parse(selector.getString("todate")).getTime(), "day", 1, true);
			} else {
				from = shift(now, time.equals("1") ? "week" : time.equals("3") ? "month" : "day", time.equals("8") ? -1 : 0, true);
				if (time.equals("8")) {
					to = shift(now, "day", 0, true);
				}
			}
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject r : mEvents.values()) {
			long time = r.getLong("lastReceivedTime");
			boolean inside = false;
			for (int i = 0; roots != null && i < roots.size(); i++) {
				inside |= ne(roots.get(i)) != null && inSubtree(r.getJSONObject("sourceComponent").getInt("pkID"), Integer.parseInt(roots.get(i)));
			}
			if (inside && time >= from && time < to
					&& (severities == null || severities.contains(SEVERITY_CODES[indexOf(SEVERITIES, r.getString("severity"))]))
					&& (statuses == null || statuses.contains(STATUS_CODES[indexOf(STATUSES, r.getString("userStatus"))]))
					&& (categories == null || categories.contains(mEventCategories.get(r.getInt("pkID"))))) {
				found.add(r);
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("lastReceivedTime"), a.optLong("lastReceivedTime"));
			}
		});
		int start = Math.max(0, parseInt(q.get("start"), 0));
		int limit = parseInt(q.get("limit"), found.size());
		JSONArray records = new JSONArray();
		for (int i = start; i < found.size() && i - start < limit; i++) {
			records.put(found.get(i));
		}
		return ok(new JSONObject().put("totalProperty", "totalCount").put("successProperty", "success")
				.put("totalCount", found.size()).put("records", records));
	}

	private JSONObject eventAction(Map<String, String> q, String user) throws JSONException {
		List<String> ids = csv(q.get("eventIds") != null ? q.get("eventIds") : q.get("eventId"));
		String action = q.get("action");
		if (ids == null) {
			return fail("No event given");
		}
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (String id : ids) {
			JSONObject r = event(id);
			if (r == null) {
				return fail("Unknown event " + id);
			}
			events.add(r);
		}
		if ("read".equals(action)) {
			return ok(events.get(0));
		}
		if (!"ack".equals(action) && !"clr".equals(action)) {
			return fail("Unknown action " + action);
		}
		for (JSONObject r : events) {
			if (action.equals("clr")) {
				setStatus(r, "Cleared", user, System.currentTimeMillis());
			} else if (!r.getString("userStatus").equals("Cleared")) {
				setStatus(r, "Acknowledged", user, System.currentTimeMillis());
			}
		}
		return ok(null);
	}

	private JSONObject ticket(String id) throws JSONException {
		JSONObject r = event(id);
		if (r == null) {
			return fail("Unknown event " + id);
		}
		if (r.getInt("troubleTicketID") != -9999) {
			return fail("Event already has trouble ticket " + r.getInt("troubleTicketID"));
		}
		r.put("troubleTicketID", ++mNextTicket);
		r.put("lastChangedTime", System.currentTimeMillis());
		return ok(new JSONObject().put("troubleTicketID", mNextTicket));
	}

	private JSONObject liveView(String id) throws JSONException {
		JSONObject ne = ne(id);
		if (ne == null) {
			return fail("Unknown NE " + id);
		}
		int[] counts = alarmCounts(ne.getInt("id"));
		JSONArray categories = new JSONArray(mData.getJSONArray("liveView").toString());
		for (int c = 0; c < categories.length(); c++) {
			JSONArray groups = categories.getJSONObject(c).optJSONArray("liveViewGroup");
			for (int g = 0; groups != null && g < groups.length(); g++) {
				renderItems(groups.getJSONObject(g).optJSONArray("liveViewItem"), ne.getString("name"), counts);
				JSONArray sets = groups.getJSONObject(g).optJSONArray("liveViewSet");
				for (int s = 0; sets != null && s < sets.length(); s++) {
					renderItems(sets.getJSONObject(s).optJSONArray("liveViewItem"), ne.getString("name"), counts);
				}
			}
		}
		return ok(categories);
	}

	/** Turns item templates into items: "value" is status, alarms or a measure taken now. */
	private void renderItems(JSONArray items, String neName, int[] counts) throws JSONException {
		int worst = worst(counts);
		int total = 0;
		for (int count : counts) {
			total += count;
		}
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject template = items.getJSONObject(i);
			JSONObject item = new JSONObject().put("liveViewRender", new JSONObject().put("label", template.opt("label"))
					.put("renderType", template.opt("renderType")).put("renderOption", template.opt("renderOption")));
			String value = template.optString("value");
			JSONObject measure = mData.getJSONObject("measures").optJSONObject(value);
			if (value.equals("status")) {
				item.put("renderedValue", "color:" + COLORS[worst] + ",text:" + (worst < 4 ? SEVERITIES[worst] : "Normal"));
			} else if (value.equals("alarms")) {
				item.put("renderedValue", "color:" + COLORS[worst] + ",text:" + total + " active");
			} else if (measure != null) {
				double v = sample(measure, neName, System.currentTimeMillis());
				long percent = Math.max(0, Math.min(100, Math.round(v)));
				long level = measure.optBoolean("lowIsBad") ? 100 - percent : percent;
				item.put("renderedValue", "color:" + COLORS[level >= 90 ? 0 : level >= 75 ? 1 : level >= 60 ? 2 : 4]
						+ ",text:" + v + measure.optString("unit") + ",percentage=" + percent);
			}
			items.put(i, item);
		}
	}

	private JSONObject modules() throws JSONException {
		JSONObject modules = mData.getJSONObject("modules");
		JSONObject out = new JSONObject();
		Iterator<String> names = modules.keys();
		while (names.hasNext()) {
			String module = names.next();
			JSONArray reports = modules.getJSONArray(module);
			JSONArray list = new JSONArray();
			for (int i = 0; i < reports.length(); i++) {
				JSONObject report = reports.getJSONObject(i);
				list.put(new JSONObject().put("moduleName", module).put("name", report.getString("name"))
						.put("title", report.getString("title")).put("multiSite", report.optBoolean("multiSite"))
						.put("renderType", report.getJSONObject("reportViewRender").getString("renderType")));
			}
			out.put(module, list);
		}
		return ok(out);
	}

	private JSONObject reportDef(String module, String name) throws JSONException {
		JSONArray reports = mData.getJSONObject("modules").optJSONArray(String.valueOf(module));
		for (int i = 0; reports != null && i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			if (report.getString("name").equals(name)) {
				return ok(new JSONArray().put(new JSONObject().put("name", name).put("title", report.getString("title"))
						.put("maxSiteCount", report.optInt("maxSiteCount", 1)).put("reportItem", report.getJSONArray("reportItem"))
						.put("reportViewRender", report.getJSONObject("reportViewRender"))));
			}
		}
		return fail("Unknown report " + module + "/" + name);
	}

	/**
	 * FusionCharts data: hourly samples of each "meas" aggregated per agg_type bucket over
	 * timeUnitsNumber x timeSpan ending at to_time; one item gives single-series "data".
	 */
	private JSONObject perfData(JSONObject request) throws JSONException {
		String agg = request.optString("agg_type", "daily");
		long to = request.optLong("to_time", System.currentTimeMillis() / 1000) * 1000;
		long from = shift(to, request.optString("timeSpan", "day"), -request.optInt("timeUnitsNumber", 1), false);
		JSONArray sites = request.optJSONArray("sites");
		String site = sites != null && sites.length() > 0 ? sites.getJSONObject(0).optString("name") : "";
		List<Long> starts = new ArrayList<Long>();
		for (long t = shift(from, agg, 0, true); t < to; t = shift(t, agg, 1, false)) {
			starts.add(t);
		}
		starts.add(shift(starts.get(starts.size() - 1), agg, 1, false));
		SimpleDateFormat format = new SimpleDateFormat(agg.startsWith("hour") ? "MM/dd HH:mm"
				: agg.startsWith("month") ? "MMM yyyy" : agg.startsWith("year") ? "yyyy" : "MM/dd/yyyy");
		JSONArray categories = new JSONArray();
		for (int b = 0; b < starts.size() - 1; b++) {
			categories.put(new JSONObject().put("label", format.format(new Date(starts.get(b)))));
		}
		JSONArray meas = request.getJSONArray("meas");
		JSONArray dataset = new JSONArray();
		for (int i = 0; i < meas.length(); i++) {
			String name = meas.getJSONObject(i).optString("name");
			JSONObject measure = mData.getJSONObject("measures").optJSONObject(name.replaceFirst("_(Average|Maximum|Minimum)$", ""));
			if (measure == null) {
				return fail("Unknown measure " + name);
			}
			int mode = name.endsWith("_Maximum") ? 1 : name.endsWith("_Minimum") ? -1 : 0;
			JSONArray values = new JSONArray();
			for (int b = 0; b < starts.size() - 1; b++) {
				double sum = 0;
				double extreme = mode * -Double.MAX_VALUE;
				int n = 0;
				for (long t = (starts.get(b) + HOUR - 1) / HOUR * HOUR; t < starts.get(b + 1) && t <= to; t += HOUR, n++) {
					double v = sample(measure, site, t);
					sum += v;
					extreme = mode > 0 ? Math.max(extreme, v) : Math.min(extreme, v);
				}
				values.put(new JSONObject().put("value", n == 0 ? 0 : Math.round((mode == 0 ? sum / n : extreme) * 10) / 10.0));
			}
			dataset.put(new JSONObject().put("seriesname", meas.getJSONObject(i).optString("label", name)).put("data", values));
		}
		JSONObject chart = new JSONObject().put("chart", new JSONObject());
		if (meas.length() != 1) {
			return chart.put("categories", new JSONArray().put(new JSONObject().put("category", categories))).put("dataset", dataset);
		}
		JSONArray data = dataset.getJSONObject(0).getJSONArray("data");
		for (int b = 0; b < data.length(); b++) {
			data.getJSONObject(b).put("label", categories.getJSONObject(b).getString("label"));
		}
		return chart.put("data", data);
	}

	/** A measure's value at a time: daily, weekly, yearly and five-year waves around its base, phased per site. */
	private static double sample(JSONObject measure, String site, long time) {
		double hours = time / (double) HOUR;
		double phase = (site.hashCode() & 0xff) * Math.PI / 128;
		double wave = 0.55 * Math.sin(Math.PI * hours / 12 + phase) + 0.2 * Math.sin(Math.PI * hours / 84)
				+ 0.15 * Math.sin(Math.PI * hours / 4383 + phase) + 0.1 * Math.sin(Math.PI * hours / 21915);
		return Math.round((measure.optDouble("base") + measure.optDouble("amp") * wave) * 10) / 10.0;
	}

	/** Moves a time by n units (hour/day/week/month/year, or hourly/daily/...), first truncating to the unit's start. */
	private static long shift(long time, String unit, int n, boolean truncate) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int field = unit.startsWith("hour") ? Calendar.HOUR_OF_DAY : unit.startsWith("week") ? Calendar.WEEK_OF_YEAR
				: unit.startsWith("month") ? Calendar.MONTH : unit.startsWith("year") ? Calendar.YEAR : Calendar.DAY_OF_MONTH;
		if (truncate) {
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MINUTE, 0);
			if (field != Calendar.HOUR_OF_DAY) {
				c.set(Calendar.HOUR_OF_DAY, 0);
			}
			while (field == Calendar.WEEK_OF_YEAR && c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
				c.add(Calendar.DAY_OF_MONTH, -1);
			}
			if (field == Calendar.MONTH || field == Calendar.YEAR) {
				c.set(Calendar.DAY_OF_MONTH, 1);
			}
			if (field == Calendar.YEAR) {
				c.set(Calendar.MONTH, Calendar.JANUARY);
			}
		}
		c.add(field, n);
		return c.getTimeInMillis();
	}

	private JSONObject ne(String id) {
		try {
			return mNes.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private JSONObject event(String id) {
		try {
			return mEvents.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("success", true).put("data", data);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("success", false).put("message", message);
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static int parseInt(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static List<String> csv(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String part : value.split(",")) {
			if (part.trim().length() > 0) {
				list.add(part.trim());
			}
		}
		return list;
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** Arguments: [port (default 8443)] [data file]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		OptimaStubServer server = args.length > 1 ? new OptimaStubServer(new File(args[1]), port) : new OptimaStubServer(port);
		server.start();
		JSONObject users = server.mData.getJSONObject("users");
		String user = users.keys().next();
		System.out.println("Optima stand-in server running; host localhost:" + server.getPort() + ", user " + user
				+ ", password " + users.getString(user));
	}
}
