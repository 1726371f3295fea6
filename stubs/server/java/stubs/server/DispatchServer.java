/*
 * Serves the app's dispatch calls from in-memory drivers, vehicles and orders. handle runs one
 * request at a time and passes it to answer. answer turns the method and path into a call name
 * such as "POST orders/{id}/accept". Except for portraits and system reports, it checks the Token
 * header against each driver's current credentials before reading or changing the shared state.
 * Orders go from unassigned to given (give), started and ended, and the order lists, the
 * next-order flag and the acknowledgement queue are all derived from that state sorted by pickup
 * date. A failed check throws Fail with an HTTP status, which handle sends back as a JSON object
 * with a text field.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the dispatch server that the app talks to: every call of utils.ServerCommunications,
 * the place search (maps/autocomplete) and the system-report upload (systemReports). It serves them
 * over HTTP on a loopback port from the state seeded by seed.json and changed by what the app sends.
 * Runs and tests start it, point the app's api_url (and system_reports_url, at url() +
 * "systemReports/") at url(), and read its state from the public fields.
 */
public class DispatchServer {

	/** A driver: credentials, profile, vehicle session and what the app sent for him. */
	public static class Driver {
		/**
		 * status is the last vehicle status the app sent and callbacks counts POST callback calls;
		 * vehicleOnRoadId is 0 when there is no vehicle session, which onRoad and GET
		 * vehicleSession treat as none.
		 */
		public int id, vehicleOnRoadId, status, callbacks, portraitAssetId, portraitVersionId;
		/**
		 * username and password make the Token (see token), so when PUT driver changes the
		 * username, the old Token no longer matches.
		 */
		public String userId, username, password, vehicleId, deviceId, notificationToken = "";
		public JSONObject settings, profile;
		public List<String> vehicles = new ArrayList<>();
		/**
		 * Every vehicle status body and event log entry the app sent, in arrival order.
		 */
		public final List<JSONObject> statuses = new ArrayList<>(), events = new ArrayList<>();
		public byte[] portrait;
	}

	/** An order: json is what the app is sent, the rest is the server's own record of it. */
	public static class Job {
		/**
		 * json's statusId is set to 1 when the order is given, 2 when it is started and 3 when it
		 * is ended; json's driver holds the assigned driver's id.
		 */
		public JSONObject json, prices, fare;
		public String vehicleId, randomKey;
		/**
		 * lastStatus stays -1 until a vehicle status from 40 to 70 names this order as currentJob.
		 */
		public int categoryId, lastStatus = -1;
		/**
		 * date is the pickup time in epoch ms, and orders sort by it; given is the stamp from when
		 * the order was seeded or last given out, so the highest is the newest; startedAt of 0
		 * means not started.
		 */
		public long date, given, startedAt, endedAt;
		public boolean acknowledged, ended, noShow;
	}

	/**
	 * Thrown to end a call with the given HTTP status and a JSON text message.
	 */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	/**
	 * Keyed by driver id; iteration follows seed order.
	 */
	public final Map<Integer, Driver> drivers = new LinkedHashMap<>();
	public final Map<String, JSONObject> vehicles = new LinkedHashMap<>();
	/**
	 * A TreeMap, so jobs scans orders by ascending id before sorting them by date.
	 */
	public final Map<Integer, Job> orders = new TreeMap<>();
	public final List<JSONObject> systemReports = new ArrayList<>();
	public final List<String> acknowledgedNotifications = new ArrayList<>();
	public int latestAppVersion;
	private final JSONObject seed;
	/**
	 * Each new vehicle session takes nextVehicleOnRoadId and moves it on by one; logins counts
	 * successful logins over all drivers.
	 */
	private int nextVehicleOnRoadId, logins;
	/**
	 * The last stamp handed out for Job.given.
	 */
	private long given;
	private HttpServer http;

	/** Seeded from seed.json on the class path. */
	public DispatchServer() throws Exception {
		this(new String(resource("seed.json"), StandardCharsets.UTF_8));
	}

	/**
	 * Each order's date is set relative to now from inMinutes, so seeded pickups always lie that
	 * many minutes ahead of the start.
	 */
	public DispatchServer(String seedJson) throws Exception {
		seed = new JSONObject(seedJson);
		latestAppVersion = seed.getInt("appVersion");
		nextVehicleOnRoadId = seed.getInt("firstVehicleOnRoadId");
		for (JSONObject o : each(seed.getJSONArray("drivers"))) {
			Driver d = new Driver();
			d.id = o.getInt("id");
			d.userId = o.getString("userId");
			d.username = o.getString("username");
			d.password = o.getString("password");
			d.settings = o.getJSONObject("settings");
			d.profile = o.getJSONObject("profile");
			JSONArray ids = o.getJSONArray("vehicles");
			for (int i = 0; i < ids.length(); i++) {
				d.vehicles.add(ids.getString(i));
			}
			if (o.has("portrait")) {
				d.portrait = resource(o.getString("portrait"));
				d.portraitAssetId = d.portraitVersionId = 1;
			}
			drivers.put(d.id, d);
		}
		for (JSONObject v : each(seed.getJSONArray("vehicles"))) {
			vehicles.put(v.getString("id"), v);
		}
		long now = System.currentTimeMillis();
		for (JSONObject o : each(seed.getJSONArray("orders"))) {
			Job j = new Job();
			j.vehicleId = o.optString("vehicleId", null);
			// An order without its own categoryId takes its vehicle's category, or 0 when it has
			// no vehicle.
			j.categoryId = o.optInt("categoryId", j.vehicleId == null ? 0 : vehicles.get(j.vehicleId).getInt("categoryId"));
			j.randomKey = o.optString("randomKey", null);
			j.acknowledged = o.optBoolean("acknowledged");
			j.ended = o.optBoolean("ended");
			j.date = now + o.getLong("inMinutes") * 60000;
			// Seeded orders are stamped 1, 2, 3 and so on in seed order, before any order is given
			// out.
			j.given = ++given;
			// The server-only keys are stripped so that the JSON sent to the app holds just the
			// order and its date.
			for (String key : new String[] {"vehicleId", "categoryId", "randomKey", "acknowledged", "ended", "inMinutes"}) {
				o.remove(key);
			}
			// put returns the same object, so json is the seed entry itself, now with a formatted
			// date.
			j.json = o.put("date", time(j.date));
			orders.put(o.getInt("id"), j);
		}
	}

	public DispatchServer start(int port) throws IOException {
		// Port 0 takes any free port; a backlog of 0 leaves the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The base address, ending in "/", that the app's api_url is set to. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * Recomputes each driver's token from the current credentials; a null or unknown Token matches
	 * none and gives null.
	 */
	private Driver byToken(String token) throws Exception {
		for (Driver d : drivers.values()) {
			if (token(d.username, d.password).equals(token)) {
				return d;
			}
		}
		return null;
	}

	public Driver driver(String username) {
		for (Driver d : drivers.values()) {
			if (d.username.equals(username)) {
				return d;
			}
		}
		return null;
	}

	/** Starts the server on the port given (any free port when none) until the process ends. */
	public static void main(String[] args) throws Exception {
		System.out.println("Dispatch stand-in at " + new DispatchServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	/**
	 * The Token header that the app makes of the credentials: lowercase hex of AES/CBC/NoPadding over
	 * "user;password" with 1 to 16 spaces added to fill the last 16-byte block.
	 */
	public static String token(String username, String password) throws Exception {
		// Example: "ab;cd" is 5 bytes, so the loop adds 11 spaces to reach 16. A text that is
		// already 16 bytes long still gets 16 more spaces, making 32, because the loop always adds
		// at least one.
		StringBuilder text = new StringBuilder(username + ";" + password);
		do {
			text.append(' ');
		} while (text.toString().getBytes().length % 16 != 0);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_WITH_KEY".getBytes(), "AES"),
				new IvParameterSpec("fedcba9876543210".getBytes()));
		// Each cipher byte becomes two hex digits, so every 16-byte block gives 32 characters.
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.toString().getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Synchronized, so requests are served one at a time and no two calls change the state fields
	 * at once; a Fail sets its own status, and any other exception gives 400 with the exception's
	 * text.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Object reply;
		try {
			reply = answer(exchange);
		} catch (Fail f) {
			code = f.code;
			reply = obj("text", f.getMessage());
		} catch (Exception e) {
			code = 400;
			reply = obj("text", String.valueOf(e));
		}
		byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png" : "application/json");
		// A length of -1 tells HttpServer that no body follows, which is used for a zero-byte
		// reply.
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	/** The reply to one call: a JSON object, or the bytes of a portrait. */
	private Object answer(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		// Slashes at both ends are dropped. A numeric second segment, or any second segment under
		// notifications, becomes {id}: "/orders/12/accept/" gives id "12" and the call "POST
		// orders/{id}/accept", while "orders/next" keeps its name and id stays null.
		String[] path = uri.getPath().replaceAll("^/+|/+$", "").split("/");
		String id = path.length > 1 && (path[0].equals("notifications") || path[1].matches("-?\\d+")) ? path[1] : null;
		if (id != null) {
			path[1] = "{id}";
		}
		String call = exchange.getRequestMethod() + " " + String.join("/", path);
		Map<String, String> q = query(uri.getRawQuery());
		byte[] body = read(exchange.getRequestBody());
		String text = new String(body, StandardCharsets.UTF_8).trim();
		// Only a body starting with { is parsed; an image upload or an empty body leaves in empty,
		// and the raw bytes stay in body.
		JSONObject in = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
		// Portraits and system reports are answered before the Token check, so they need no login.
		if (call.equals("GET portraits/{id}")) {
			Driver d = drivers.get(Integer.valueOf(id));
			require(d != null && d.portrait != null, 404, "No portrait");
			return d.portrait;
		}
		if (call.equals("POST systemReports")) {
			systemReports.add(in);
			// The id is the report's 1-based position in systemReports.
			return obj("id", systemReports.size());
		}
		// Every other call, login included, needs a Token header that matches a driver's current
		// credentials; login then checks the username and password in the body as well.
		Driver d = byToken(exchange.getRequestHeaders().getFirst("Token"));
		require(d != null, 401, call.equals("POST login") ? "Wrong username or password" : "Not logged in");
		// Any call under orders/{id} fails here with 404 when the order is unknown, so the cases
		// below can use j without a null check.
		Job j = id != null && path[0].equals("orders") ? orders.get(Integer.valueOf(id)) : null;
		require(j != null || id == null || !path[0].equals("orders"), 404, "No such order");
		long now = System.currentTimeMillis();
		switch (call) {
		case "POST login":
			require(d.username.equals(in.optString("username")) && d.password.equals(in.optString("password")), 401,
					"Wrong username or password");
			// logins counts over all drivers: driver 7, on the third login since the server
			// started, gets dev-7-3.
			d.deviceId = "dev-" + d.id + "-" + ++logins;
			JSONArray mine = new JSONArray();
			for (String v : d.vehicles) {
				mine.put(vehicles.get(v));
			}
			// The settings are copied through a string, so the put calls don't change the seeded
			// object.
			return new JSONObject(d.settings.toString()).put("userId", d.userId).put("driverId", d.id)
					.put("deviceId", d.deviceId).put("firebaseToken", "fb-" + d.userId).put("vehicles", mine);
		case "POST logout":
			d.vehicleOnRoadId = d.status = 0;
			d.vehicleId = null;
			return new JSONObject();
		case "POST vehicleSession":
			require(d.vehicles.contains(in.optString("vehicleId")), 403, "This vehicle is not yours");
			d.vehicleId = in.optString("vehicleId");
			// Each session gets a fresh id, even for the same vehicle.
			d.vehicleOnRoadId = nextVehicleOnRoadId++;
			return obj("vehicleOnRoadId", d.vehicleOnRoadId);
		case "GET vehicleSession":
			require(d.vehicleOnRoadId != 0, 404, "No vehicle session");
			return obj("vehicleOnRoadId", d.vehicleOnRoadId);
		case "GET session":
			// onRoad compares the query value, as text, with the current session id; a session id
			// of 0 never matches, so a logged-out driver gets 401.
			require(onRoad(d, q.get("vehicleOnRoadId")), 401, "Your session has ended");
			return obj("valid", true);
		case "POST vehicleStatus":
			require(onRoad(d, in.optString("vehicleOnRoadId")), 403, "Not your current vehicle session");
			d.status = in.getInt("status");
			d.statuses.add(in);
			// currentJob defaults to -1; lastStatus changes only when the named order exists and
			// the status is between 40 and 70 inclusive.
			Job current = orders.get(in.optInt("currentJob", -1));
			if (current != null && d.status >= 40 && d.status <= 70) {
				current.lastStatus = d.status;
			}
			return new JSONObject();
		case "GET appVersion":
			return obj("version", latestAppVersion);
		case "POST callback":
			d.callbacks++;
			return new JSONObject();
		case "POST eventLogs":
			d.events.addAll(each(in.optJSONArray("events")));
			return new JSONObject();
		case "GET notificationToken":
			return obj("token", d.notificationToken);
		case "POST notificationToken":
			d.notificationToken = in.optString("token");
			return new JSONObject();
		case "POST notifications/{id}/acknowledge":
			acknowledgedNotifications.add(id);
			return new JSONObject();
		case "GET orders/next":
			// Uses the driver's current vehicle; with no vehicle session vehicleId is null, next
			// finds nothing, and the reply is {}.
			Job next = next(d.vehicleId);
			return next == null ? new JSONObject() : obj("order", out(next));
		case "GET orders":
			// Open orders come earliest pickup first; past orders, below, are the ended ones,
			// latest date first.
			return list(jobs(o -> mine(d, o) && !o.ended), false);
		case "GET orders/past":
			return list(jobs(o -> mine(d, o) && o.ended), true);
		case "GET orders/prebooked":
			// The date has no zone, so it is read in the server's default time zone.
			long from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(q.get("date")).getTime();
			// Without categories, the split gives [""], which lets every category through; "3,5"
			// keeps only categories 3 and 5.
			List<String> categories = Arrays.asList(q.getOrDefault("categories", "").split(","));
			// Only unassigned, open orders whose pickup is at or after date.
			List<Job> prebooked = jobs(o -> !o.json.has("driver") && !o.ended && o.date >= from
					&& (categories.contains("") || categories.contains("" + o.categoryId)));
			// Nearest pickup to lat/long first.
			double[] near = {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("long"))};
			prebooked.sort(Comparator.comparingDouble(o -> km(near, new double[] {
					o.json.optJSONObject("origin").optDouble("latitude"), o.json.optJSONObject("origin").optDouble("longitude")})));
			return list(prebooked, false);
		case "GET vehicleCategories":
			return obj("categories", seed.getJSONArray("categories"));
		case "GET orders/{id}":
			// A randomKey, when given, must equal the order's; for an order without one, any given
			// key gives 404.
			require(!q.containsKey("randomKey") || q.get("randomKey").equals(j.randomKey), 404, "No such order");
			return out(j);
		case "GET orders/toAcknowledge":
			Job newest = null;
			// Among the driver's open, unacknowledged orders, the one with the highest given
			// stamp, the last given out, wins; orders handed out through give are already
			// acknowledged.
			for (Job o : jobs(k -> mine(d, k) && !k.ended && !k.acknowledged)) {
				newest = newest == null || o.given > newest.given ? o : newest;
			}
			return newest == null ? new JSONObject() : obj("order", out(newest));
		case "POST orders/{id}/acknowledge":
			j.acknowledged = true;
			return new JSONObject();
		case "POST orders/{id}/accept":
			// Accepting one's own order again succeeds; an order held by another driver gives 409.
			require(!j.ended && (!j.json.has("driver") || mine(d, j)), 409, "This job has been taken by another driver");
			return out(give(j, d));
		case "POST orders/{id}/request":
			require(d.settings.optBoolean("driverSelfAllocationEnabled"), 403, "You can't take jobs yourself");
			require(!j.ended && !j.json.has("driver"), 409, "This job is no longer available");
			give(j, d);
			return new JSONObject();
		case "POST orders/{id}/handback":
			// Allowed only when the settings permit it, the order is the driver's and open, and
			// either its statusId is still 1 or the driver's last vehicle status was 40.
			require(d.settings.optBoolean("driverHandBackEnabled") && mine(d, j) && !j.ended
					&& (j.json.getInt("statusId") == 1 || d.status == 40), 403, "This job can't be handed back now");
			// Removing driver makes the order unassigned again, so it shows in prebooked lists and
			// can be requested.
			j.json.put("statusId", 1).remove("driver");
			j.vehicleId = null;
			return new JSONObject();
		case "POST orders/{id}/start":
			require(mine(d, j) && !j.ended, 403, "This job is not yours to start");
			j.json.put("statusId", 2);
			j.startedAt = now;
			return new JSONObject();
		case "POST orders/{id}/end":
			require(mine(d, j) && !j.ended, 403, "This job is not yours to end");
			j.json.put("statusId", 3);
			j.ended = true;
			j.noShow = in.optBoolean("noShow");
			j.endedAt = now;
			return new JSONObject();
		case "GET orders/{id}/lastStatus":
			return obj("status", j.lastStatus);
		case "POST orders/{id}/destination":
			// opt gives null for a missing key, and org.json's put with null removes the key, so
			// absent fields are left out of the destination.
			JSONObject to = obj("address", in.opt("street"));
			for (String key : new String[] {"poi", "streetNumber", "buildingDetails", "city", "postcode", "latitude", "longitude"}) {
				to.put(key, in.opt(key));
			}
			j.json.put("destination", to).put("destinationPOI", in.opt("poi")).put("journeyDistance", in.opt("distance"))
					.put("journeyTimeMinutes", in.opt("journeyTimeMinutes"));
			return new JSONObject();
		case "POST orders/{id}/meteredPrice":
			// The fare is stored on the order and also returned.
			return j.fare = fare(j, in.optJSONArray("waypoints"), now);
		case "POST orders/{id}/paymentType":
			j.json.put("paymentType", obj("shortDescription", in.getString("paymentType")));
			return new JSONObject();
		case "POST orders/{id}/prices":
			j.prices = in;
			return new JSONObject();
		case "GET orders/{id}/flightStatus":
			String flight = j.json.optString("flightNumber");
			// flightStatusUrl is a format pattern that takes the flight number; an order without a
			// flight number gives an empty url.
			return obj("url", flight.isEmpty() ? "" : String.format(seed.getString("flightStatusUrl"), flight));
		case "GET driver":
			// Vehicle details come from the session vehicle, or from the driver's first vehicle
			// when no session is open; for a driver with no vehicles, get(0) throws and handle
			// answers 400.
			JSONObject vehicle = vehicles.get(d.vehicleId != null ? d.vehicleId : d.vehicles.get(0));
			return new JSONObject(d.profile.toString()).put("idDriver", "" + d.id).put("vehicleMake", vehicle.get("make"))
					.put("vehicleModel", vehicle.get("model")).put("vehiclePlate", vehicle.get("plate"));
		case "PUT driver":
			// Names must not be blank, and prefix plus phone must be six or more digits and
			// nothing else: "44" with "7700" passes, while "+44" fails because + is not a digit.
			require(!in.optString("driverFirstName").trim().isEmpty() && !in.optString("driverLastName").trim().isEmpty()
					&& (in.optString("driverPhonePrefix") + in.optString("driverPhone")).matches("\\d{6,}"), 400,
					"Please give a first name, a last name and a phone number");
			for (String key : new String[] {"driverFirstName", "driverLastName", "driverPhone", "driverPhonePrefix"}) {
				d.profile.put(key, in.getString(key));
			}
			// The username becomes prefix plus phone, so the Token changes with it, and the old
			// Token gets 401 from then on.
			d.username = in.getString("driverPhonePrefix") + in.getString("driverPhone");
			return new JSONObject();
		case "GET driver/portrait":
			// The v query carries the version, so each upload gives a new url.
			return d.portrait == null ? obj("url", "") : obj("url", url() + "portraits/" + d.id + "?v=" + d.portraitVersionId,
					"assetId", d.portraitAssetId, "versionId", d.portraitVersionId);
		case "POST driver/portrait":
			require(body.length > 0, 400, "No image");
			d.portrait = body;
			// A first upload gives assetId 1 and versionId 1; a seeded portrait at 1 and 1 becomes
			// 1 and 2.
			d.portraitAssetId = Math.max(d.portraitAssetId, 1);
			return obj("assetId", d.portraitAssetId, "versionId", ++d.portraitVersionId);
		case "GET maps/autocomplete":
			// Matching is a case-insensitive substring search over poi, number, street, city and
			// postcode joined by spaces; an empty q matches every place, and no limit applies.
			String words = q.getOrDefault("q", "").toLowerCase();
			return obj("places", nearest(q, Integer.MAX_VALUE, p -> (p.optString("poi") + " " + p.optString("streetNumber") + " "
					+ p.optString("street") + " " + p.optString("city") + " " + p.optString("postcode")).toLowerCase().contains(words)));
		case "GET geocode/reverse":
			// Only the nearest place: the app takes the last place of the list as the address.
			return obj("places", nearest(q, 1, p -> true));
		case "GET route":
			JSONArray coordinates = new JSONArray();
			double metres = 0;
			double[] last = null;
			// points is "lat,lng;lat,lng;..."; a missing points parameter throws, which gives 400.
			for (String point : q.get("points").split(";")) {
				String[] latLng = point.split(",");
				double[] here = {Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
				// Coordinates go out as [longitude, latitude].
				coordinates.put(new JSONArray().put(here[1]).put(here[0]));
				metres += last == null ? 0 : 1000 * km(last, here);
				last = here;
			}
			// km/h divided by 3.6 is m/s: 1000 m at 36 km/h gives 100 s.
			long seconds = Math.round(metres / (seed.getDouble("averageSpeedKmh") / 3.6));
			return obj("paths", new JSONArray().put(obj("points", obj("coordinates", coordinates), "distance", Math.round(metres),
					"time", seconds)));
		default:
			throw new Fail(404, "No such call: " + call);
		}
	}

	/**
	 * The metered fare: the order's pickup price, plus its price per distance unit over the way
	 * points' straight-line distance, plus its price per minute from the start of the job to now.
	 */
	private JSONObject fare(Job j, JSONArray waypoints, long now) throws Exception {
		// Example with pickupPrice 3, pricePerDistance 2 and pricePerMin 0.5: 4.2 km and 10
		// minutes give 3 + 8.4 + 5 = 16.4.
		JSONObject rates = j.json.optJSONObject("meteredPricing");
		require(rates != null, 404, "This order has no metered fare");
		List<JSONObject> points = each(waypoints);
		// Waypoints are put in order by their sequence field; fewer than two, or none at all, give
		// a distance of 0.
		points.sort(Comparator.comparingInt(p -> p.optInt("sequence")));
		double distance = 0;
		for (int i = 1; i < points.size(); i++) {
			distance += km(latLng(points.get(i - 1)), latLng(points.get(i)));
		}
		String unit = rates.optString("distanceUnit", "km");
		// The distance is rounded to two decimals before it is priced.
		distance = round(unit.equals("mi") ? distance / 1.609344 : distance);
		// Before the job is started, start equals now, so the fare counts 0 minutes.
		long start = j.startedAt > 0 ? j.startedAt : now;
		// Minutes are rounded to the nearest whole: 90 seconds counts as 2.
		long minutes = Math.round((now - start) / 60000.0);
		double price = rates.getDouble("pickupPrice") + distance * rates.getDouble("pricePerDistance")
				+ minutes * rates.getDouble("pricePerMin");
		return obj("mainOperatorPrice", round(price), "journeyDistance", distance, "journeyDistanceUnit", unit,
				"journeyTimeMinutes", minutes, "jobStartTime", time(start), "jobEndTime", time(now));
	}

	/** The seed's places that match, with their distance from lat/long in km, nearest first. */
	private JSONArray nearest(Map<String, String> q, int max, Predicate<JSONObject> match) throws Exception {
		double[] from = {Double.parseDouble(q.getOrDefault("lat", "0")), Double.parseDouble(q.getOrDefault("long", "0"))};
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject p : each(seed.getJSONArray("places"))) {
			if (match.test(p)) {
				// Each place is copied so that the distance isn't written into the seed.
				found.add(new JSONObject(p.toString()).put("distance", round(km(from, latLng(p)))));
			}
		}
		found.sort(Comparator.comparingDouble(p -> p.optDouble("distance")));
		// max caps the list: reverse geocoding passes 1, and autocomplete passes no real limit.
		return new JSONArray(found.subList(0, Math.min(max, found.size())));
	}

	private Job give(Job j, Driver d) throws JSONException {
		// Overwrites any driver already set; the callers' checks decide whether taking the order
		// is allowed.
		j.json.put("driver", obj("id", d.id)).put("statusId", 1);
		// The order follows the driver's current vehicle, which next and isNextOrder use; with no
		// vehicle session it is null.
		j.vehicleId = d.vehicleId;
		j.acknowledged = true;
		// A fresh stamp makes this the newest given order.
		j.given = ++given;
		return j;
	}

	/** The earliest order given to the vehicle and not ended. */
	private Job next(String vehicleId) {
		// jobs sorts by date, so the first entry is the earliest pickup.
		List<Job> jobs = jobs(o -> vehicleId != null && vehicleId.equals(o.vehicleId) && !o.ended);
		return jobs.isEmpty() ? null : jobs.get(0);
	}

	private List<Job> jobs(Predicate<Job> match) {
		List<Job> jobs = new ArrayList<>();
		for (Job j : orders.values()) {
			if (match.test(j)) {
				jobs.add(j);
			}
		}
		// List.sort is stable, so orders with the same date stay in ascending id order.
		jobs.sort(Comparator.comparingLong(j -> j.date));
		return jobs;
	}

	private JSONObject list(List<Job> jobs, boolean newestFirst) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < jobs.size(); i++) {
			// newestFirst walks the date-sorted list from its end.
			array.put(out(jobs.get(newestFirst ? jobs.size() - 1 - i : i)));
		}
		return obj("orders", array);
	}

	private JSONObject out(Job j) throws JSONException {
		// Works on a copy, so isNextOrder never lands in the stored json; the flag compares by
		// identity with the vehicle's next order, so an order with no vehicle is never next.
		return new JSONObject(j.json.toString()).put("isNextOrder", j == next(j.vehicleId));
	}

	private static boolean mine(Driver d, Job j) {
		JSONObject driver = j.json.optJSONObject("driver");
		// optInt gives 0 for a missing id.
		return driver != null && driver.optInt("id") == d.id;
	}

	private static boolean onRoad(Driver d, String vehicleOnRoadId) {
		return d.vehicleOnRoadId != 0 && ("" + d.vehicleOnRoadId).equals(vehicleOnRoadId);
	}

	private static void require(boolean ok, int code, String text) {
		if (!ok) {
			throw new Fail(code, text);
		}
	}

	/**
	 * Keys sit at even positions, each followed by its value; a null value leaves the key out.
	 */
	private static JSONObject obj(Object... keysAndValues) {
		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<JSONObject> each(JSONArray array) {
		List<JSONObject> items = new ArrayList<>();
		// A null array gives an empty list; an element that is not an object becomes null.
		for (int i = 0; array != null && i < array.length(); i++) {
			items.add(array.optJSONObject(i));
		}
		return items;
	}

	private static double[] latLng(JSONObject point) throws JSONException {
		return new double[] {point.getDouble("latitude"), point.getDouble("longitude")};
	}

	/** Great-circle distance in km (haversine). */
	private static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		// 6371 km is the Earth's mean radius.
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static double round(double value) {
		// Two decimals: 16.404 becomes 16.4.
		return Math.round(value * 100) / 100.0;
	}

	private static String time(long millis) {
		// Written in the server's default time zone, with a space between the date and the time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		// A pair without = or with an empty name is skipped; a repeated name keeps its last value.
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				q.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = DispatchServer.class.getClassLoader().getResourceAsStream(name)) {
			// A missing resource fails with an IOException, not with a null.
			if (in == null) {
				throw new IOException("No resource " + name);
			}
			return read(in);
		}
	}
}
