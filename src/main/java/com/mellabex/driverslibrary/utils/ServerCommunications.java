/*
 * Each public method builds an endpoint path and an optional body, sends it through call(), and
 * reads the reply with the helpers json, list, order, orders and intOf. These helpers turn any
 * failure into null, an empty list, noOrder() or C.DefVal.INT. Several calls also read or write
 * session state in SharedPrefsData: login stores the credentials and settings, and sendVehicle
 * stores the vehicle-on-road id that the later status, session and logout calls send. Starting and
 * ending a job move the current job and the vehicle status. So a session runs login, then
 * sendVehicle, then the order and status calls.
 */
package com.mellabex.driverslibrary.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mellabex.driverslibrary.DriverInfoActivity;
import com.mellabex.driverslibrary.data.BookingPrices;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.DriverInfo;
import com.mellabex.driverslibrary.data.FareDetails;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.data.Vehicle;
import com.mellabex.driverslibrary.vehicleSelector.VehicleCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls to the dispatch server, one endpoint each, under SharedPrefsData.getApiUrl(). They run
 * off the UI thread and throw nothing. A response is never null: a call that did not get through
 * comes back with status 0 and empty content, and isSuccess() is true for any 2xx status.
 */
public class ServerCommunications {

	/**
	 * One shared Gson instance reads replies into data classes and writes BookingPrices.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * GET when body is null, else POST (PUT when asked) of its text as JSON, or of its bytes when
	 * it is a byte[]. Public calls use it directly, so that AppLogging names them.
	 */
	private static MyHttpResponse call(String method, String path, Object body) {
		MyHttpResponse response;
		try {
			AppLogging.logServerCallStart();
			String url = SharedPrefsData.getApiUrl() + path;
			// The method name is checked only for "PUT". A null body is always sent as a GET
			// whatever method says, and a non-null body that is not a byte[] is POSTed unless
			// method is "PUT".
			if (body == null) {
				response = HTTPUtils.doHTTPGetRequest(url, true, false);
			} else if (body instanceof byte[]) {
				// In the shown calls, the byte[] body is the portrait PNG from sendDriverPortrait.
				response = HTTPUtils.doHTTPPostBinaryRequest(url, SharedPrefsData.getToken(), (byte[]) body);
			} else if (method.equals("PUT")) {
				response = HTTPUtils.doHTTPPutRequestLongTimeout(url, body.toString(), SharedPrefsData.getToken());
			} else {
				// Strings are sent as they are and JSONObjects as their JSON text, since both go
				// through toString().
				response = HTTPUtils.doHTTPPostRequestWithToken(url, body.toString());
			}
			AppLogging.logServerCallResponse(response);
		} catch (Exception e) {
			AppLogging.logServerCallException(e);
			// Status 0 lies outside 200-299, so the caller sees a failure; invalidSession tells it
			// apart from a 401.
			response = new MyHttpResponse(0, "");
		}
		// Replacing null content lets every caller parse or compare getContent() without a null
		// check. new JSONObject("") then throws JSONException, which json() turns into null.
		if (response.getContent() == null) {
			response = new MyHttpResponse(response.getStatusCode(), "");
		}
		// For example, 201 is a success, while 199, 300 and 401 are not. A 204 with empty content
		// is a success whose json() is still null.
		response.setSuccess(response.getStatusCode() >= 200 && response.getStatusCode() < 300);
		return response;
	}

	/** A JSON object from key, value pairs. */
	private static JSONObject body(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			// Even indexes are keys and odd ones their values, so body("a", 1, "b", true) gives
			// {"a":1,"b":true}. A null value leaves its key out. A JSONException, such as from a
			// non-finite double, is logged, and the pairs put so far are kept.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			AppLogging.logGeneralException(ServerCommunications.class, e);
		}
		return json;
	}

	/** The reply of a successful call as a JSON object, else null. */
	private static JSONObject json(MyHttpResponse response) {
		try {
			// Any status other than 2xx gives null, and so does 2xx content that is not a JSON
			// object (such as "" or an array), so callers test one value for both.
			return response.isSuccess() ? new JSONObject(response.getContent()) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static <T> T gson(String json, Class<T> type) {
		try {
			// Gson's parse errors are RuntimeExceptions; they are logged and read as null, the
			// same as no input.
			return json == null ? null : GSON.fromJson(json, type);
		} catch (RuntimeException e) {
			AppLogging.logGeneralException(ServerCommunications.class, e);
			return null;
		}
	}

	/** The array under key, read by Gson; empty when the reply has none. */
	private static <T> ArrayList<T> list(JSONObject reply, String key, Class<T[]> type) {
		// optString turns an array value back into its JSON text, which Gson then reads as T[];
		// for example, {"vehicles":[{...},{...}]} gives a list of two. A missing key, a null reply
		// or unreadable JSON all give an empty, modifiable list.
		T[] items = gson(reply == null ? null : reply.optString(key, null), type);
		return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
	}

	private static Order order(JSONObject json) {
		if (json == null) {
			return null;
		}
		Order order = new Order();
		try {
			// A fromJson failure is logged and the partly filled Order is still returned, so only
			// a null input gives null.
			order.fromJson(json);
		} catch (Exception e) {
			AppLogging.logGeneralException(ServerCommunications.class, e);
		}
		return order;
	}

	/** The order that stands for "no order", or for a failed list. */
	private static Order noOrder() {
		Order order = new Order();
		// The id C.DefVal.INT (-1) is the marker that callers compare against.
		order.setId(C.DefVal.INT);
		return order;
	}

	/** The reply's orders; a failed call gives the one noOrder() that callers test for. */
	private static List<Order> orders(MyHttpResponse response) {
		JSONObject reply = json(response);
		// A failed call, or a reply without an "orders" array, gives a one-element list holding
		// noOrder(). An empty array gives an empty list, so callers can tell "none" from "failed".
		JSONArray array = reply == null ? null : reply.optJSONArray("orders");
		List<Order> orders = new ArrayList<>();
		if (array == null) {
			orders.add(noOrder());
		} else {
			for (int i = 0; i < array.length(); i++) {
				// Entries that are not objects come back null from optJSONObject and are skipped.
				Order order = order(array.optJSONObject(i));
				if (order != null) {
					orders.add(order);
				}
			}
		}
		return orders;
	}

	private static int intOf(MyHttpResponse response, String key) {
		JSONObject reply = json(response);
		// A failed call and a missing or non-numeric key both give C.DefVal.INT, so callers cannot
		// tell the two apart.
		return reply == null ? C.DefVal.INT : reply.optInt(key, C.DefVal.INT);
	}

	private static String point(LatLng point) {
		// Latitude comes first, so (51.5, -0.12) gives "51.5,-0.12".
		return point.getLatitude() + "," + point.getLongitude();
	}

	/* SESSION ************************************************************************************/

	/**
	 * Stores the credentials (the Token header is made from them) and, on success, the session
	 * settings the server gives; x holds the driver's vehicles then, and stays null on failure.
	 */
	public static MyHttpResponse login(Context context, String username, String password, boolean savePassword) {
		// The credentials are stored before the call, so even a failed login leaves the new
		// username, password and save choice in SharedPrefsData.
		SharedPrefsData.setUsernameAndPassword(username, password);
		SharedPrefsData.setPasswordSave(savePassword);
		MyHttpResponse response = call("POST", "login", body("username", username, "password", password));
		// The status is kept for every outcome, including 0 when the call did not get through.
		SharedPrefsData.setLastLoginStatus(response.getStatusCode());
		JSONObject reply = json(response);
		if (reply != null) {
			// Keys missing from the reply fall back to defaults. deviceId keeps the stored value,
			// distanceUnit becomes "km", the refresh rate 120, forceScreenOn true, driverId
			// C.DefVal.INT and debugMode 0. The other strings and booleans become "" and false.
			SharedPrefsData.setUserId(reply.optString("userId"));
			SharedPrefsData.setDriverId(reply.optInt("driverId", C.DefVal.INT));
			SharedPrefsData.setDeviceId(reply.optString("deviceId", SharedPrefsData.getDeviceId()));
			SharedPrefsData.setFirebaseToken(reply.optString("firebaseToken"));
			SharedPrefsData.setDistanceUnit(reply.optString("distanceUnit", "km"));
			SharedPrefsData.setNewOrderRefreshRate(reply.optInt("newOrderRefreshRate", 120));
			SharedPrefsData.setDriverSelfAllocationEnabled(reply.optBoolean("driverSelfAllocationEnabled"));
			SharedPrefsData.setDriverHandBackEnabled(reply.optBoolean("driverHandBackEnabled"));
			SharedPrefsData.setDebugMode(reply.optInt("debugMode"));
			SharedPrefsData.setForceScreenOn(reply.optBoolean("forceScreenOn", true));
			// A 2xx reply without "vehicles" gives an empty list, which LoginActivity treats like
			// a refusal.
			response.payload = list(reply, "vehicles", Vehicle[].class);
		}
		return response;
	}

	/** Ends the vehicle session; the driver is logged out (offline, 0) whatever the server answers. */
	public static void logout(Context context) {
		// The vehicle-on-road id is sent before the local flags change, and the reply is not read.
		call("POST", "logout", body("vehicleOnRoadId", SharedPrefsData.getVehicleSessionId()));
		SharedPrefsData.setUserLoggedIn(false);
		SharedPrefsData.setVehicleStatus(0);
	}

	/** Opens a session on the chosen vehicle, "not available" (20), and stores its vehicle-on-road id. */
	public static boolean sendVehicle(Context context) {
		JSONObject reply = json(call("POST", "vehicleSession", body("vehicleId", SharedPrefsData.getVehicleId())));
		// A 2xx reply without "vehicleOnRoadId" counts as a failure, and nothing is stored.
		if (reply == null || !reply.has("vehicleOnRoadId")) {
			return false;
		}
		SharedPrefsData.setVehicleSessionId(reply.optString("vehicleOnRoadId"));
		SharedPrefsData.setVehicleStatus(20);
		return true;
	}

	/** The driver's current vehicle-on-road id on the server, C.DefVal.INT when unknown. */
	public static int getVehicleOnRoadId() {
		// For example, {"vehicleOnRoadId": 812} gives 812, and a failed call gives -1.
		return intOf(call("GET", "vehicleSession", null), "vehicleOnRoadId");
	}

	/** True only when the server refuses the stored session; a lost connection is no proof. */
	public static boolean invalidSession(Context context) {
		// Uri.encode keeps the stored id as one query value. A 500 or status 0 gives false.
		return call("GET", "session?vehicleOnRoadId=" + Uri.encode(SharedPrefsData.getVehicleSessionId()), null)
				.getStatusCode() == 401;
	}

	public static MyHttpResponse sendVehicleStatus(boolean driverInitiated) {
		// The attempt is stamped before the call, so it is recorded even when the call fails; the
		// server-update time below moves only on success.
		SharedPrefsData.setStatusUpdateAttempt();
		// The body reports the status, current job and last location exactly as SharedPrefsData
		// holds them at this moment.
		MyHttpResponse response = call("POST", "vehicleStatus", body(
				"vehicleOnRoadId", SharedPrefsData.getVehicleSessionId(),
				"status", SharedPrefsData.getVehicleStatus(),
				"driverInitiated", driverInitiated,
				"currentJob", SharedPrefsData.getCurrentJob(),
				"latitude", SharedPrefsData.getLatitude(),
				"longitude", SharedPrefsData.getLongitude(),
				"accuracy", SharedPrefsData.getAccuracy(),
				"bearing", SharedPrefsData.getBearing(),
				"speed", SharedPrefsData.getSpeed(),
				"provider", SharedPrefsData.isLocationProviderGPS() ? "gps" : "network",
				"locationTime", SharedPrefsData.getLocationTime()));
		if (response.isSuccess()) {
			SharedPrefsData.setServerLocationUpdatedTime(System.currentTimeMillis());
		}
		return response;
	}

	public static boolean appNeedsUpdate(Context context) {
		JSONObject reply = json(call("GET", "appVersion", null));
		// A missing or non-numeric "version" reads as 0 and never exceeds APP_CODE_VERSION. For
		// example, 2 > 1 means an update is needed, and a failed call gives false.
		return reply != null && reply.optInt("version") > C.APP_CODE_VERSION;
	}

	public static MyHttpResponse requestCallback(Context context) {
		// "{}" is a non-null body, so this goes out as a POST rather than a GET; the other
		// bodyless POSTs rely on the same rule.
		return call("POST", "callback", "{}");
	}

	/** The events AppLogging stored, oldest first. */
	public static JSONArray getEventsLogs() {
		JSONArray events = new JSONArray();
		Cursor cursor = MyDb.getInstance().getAllDebugEvents();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Columns 0, 1 and 2 are read as vehicle-on-road id, time and event; a null cursor
				// gives an empty array.
				events.put(body("vehicleOnRoadId", cursor.getString(0), "time", cursor.getLong(1), "event", cursor.getString(2)));
			}
			cursor.close();
		}
		return events;
	}

	/** The stored events are deleted once the server has them. */
	public static void sendEventsLogsToServer(JSONArray events) {
		// On a failed call the events stay in the database for the next send.
		if (call("POST", "eventLogs", body("events", events)).isSuccess()) {
			MyDb.getInstance().deleteAllEvents();
		}
	}

	public static boolean notificationTokenOnServer() {
		JSONObject reply = json(call("GET", "notificationToken", null));
		String token = SharedPrefsData.getNotificationRegistrationId();
		// The empty-token check matters because optString gives "" for a missing "token", which
		// would otherwise match an empty local token. For example, local "abc" and server "abc"
		// give true.
		return reply != null && !token.equals("") && token.equals(reply.optString("token"));
	}

	public static boolean sendNotificationToken() {
		return call("POST", "notificationToken", body("token", SharedPrefsData.getNotificationRegistrationId())).isSuccess();
	}

	public static boolean notifyPushNotificationAcknowledged(String notifRef) {
		// Uri.encode keeps a reference that contains '/' or '?' inside one path segment.
		return call("POST", "notifications/" + Uri.encode(notifRef) + "/acknowledge", "{}").isSuccess();
	}

	/* ORDERS *************************************************************************************/

	/** Null when the call failed; an order with id C.DefVal.INT when there is none. */
	public static Order getNextOrder(Context context) {
		JSONObject reply = json(call("GET", "orders/next", null));
		if (reply == null) {
			return null;
		}
		// An "order" key whose value is not an object also gives null, as a failed call does; only
		// a reply without the key gives noOrder().
		return reply.has("order") ? order(reply.optJSONObject("order")) : noOrder();
	}

	public static List<Order> getNextOrders() {
		return orders(call("GET", "orders", null));
	}

	public static List<Order> getPastOrders(Context context) {
		return orders(call("GET", "orders/past", null));
	}

	public static List<Order> getPrebookedOrders(Context context, String dateTime, String lat, String lng, String categoryIds) {
		// Each query value is encoded, so a date with spaces or colons stays one parameter.
		return orders(call("GET", "orders/prebooked?date=" + Uri.encode(dateTime) + "&lat=" + Uri.encode(lat)
				+ "&long=" + Uri.encode(lng) + "&categories=" + Uri.encode(categoryIds), null));
	}

	public static ArrayList<VehicleCategory> getPrebookedVehicleCategories(Context context) {
		// A failed call gives an empty list.
		return list(json(call("GET", "vehicleCategories", null)), "categories", VehicleCategory[].class);
	}

	public static Order getOrder(int bookingId) {
		// A failed call gives null. A 2xx object reply always gives an Order, even one that
		// fromJson could read only in part.
		return order(json(call("GET", "orders/" + bookingId, null)));
	}

	public static Order getOrderWithRandomKey(long bookingId, String randomKey) {
		return order(json(call("GET", "orders/" + bookingId + "?randomKey=" + Uri.encode(randomKey), null)));
	}

	/** The newest order given to the driver and not yet acknowledged, else null. */
	public static Order getOrderToAcknowledge() {
		JSONObject reply = json(call("GET", "orders/toAcknowledge", null));
		// A reply without an "order" object also gives null.
		return reply == null ? null : order(reply.optJSONObject("order"));
	}

	/** Acknowledges SharedPrefsData.getOrderToAcknowledgeId(), which is cleared once accepted. */
	public static MyHttpResponse acknowledgeNewJob(Context context) {
		// A failure keeps the stored id, so the acknowledgement can be sent again.
		MyHttpResponse response = call("POST", "orders/" + SharedPrefsData.getOrderToAcknowledgeId() + "/acknowledge", "{}");
		if (response.isSuccess()) {
			SharedPrefsData.setOrderToAcknowledgeId(C.DefVal.INT);
		}
		return response;
	}

	/** On success the content is the order now given to the driver. */
	public static MyHttpResponse acceptLiveJob(Context context, int bookingId) {
		return call("POST", "orders/" + bookingId + "/accept", "{}");
	}

	public static Order convertServerResponseToSingleOrder(String content) {
		try {
			// Reads content such as acceptLiveJob's reply; content that is not a JSON object,
			// including "", gives null.
			return order(new JSONObject(content));
		} catch (JSONException e) {
			return null;
		}
	}

	/** On refusal the content is {"text": reason}. */
	public static MyHttpResponse requestJob(Context context, String orderId) {
		return call("POST", "orders/" + orderId + "/request", "{}");
	}

	/** On refusal the content is {"text": reason}. */
	public static MyHttpResponse requestHandback(Context context, String orderId) {
		return call("POST", "orders/" + orderId + "/handback", "{}");
	}

	/** Starts SharedPrefsData.getCurrentJob(); once accepted the vehicle is on the booking (40). */
	public static MyHttpResponse startJob(Context context) {
		MyHttpResponse response = call("POST", "orders/" + SharedPrefsData.getCurrentJob() + "/start", "{}");
		// The status changes only on a 2xx reply, so a failed start leaves the earlier status in
		// place.
		if (response.isSuccess()) {
			SharedPrefsData.setVehicleStatus(40);
		}
		return response;
	}

	/**
	 * Ends SharedPrefsData.getCurrentJob(), which becomes the previous job; then there is no
	 * current job and the vehicle is available (10).
	 */
	public static MyHttpResponse endJob(Context context, boolean noShow) {
		// The id is read once, so the same job is ended on the server and stored as the previous
		// job, even if the current job changes during the call.
		int orderId = SharedPrefsData.getCurrentJob();
		// noShow goes as a JSON boolean, for example {"noShow":true}.
		MyHttpResponse response = call("POST", "orders/" + orderId + "/end", body("noShow", noShow));
		if (response.isSuccess()) {
			SharedPrefsData.setPreviousCurrentJob(orderId);
			SharedPrefsData.setCurrentJob(C.DefVal.INT);
			SharedPrefsData.setVehicleStatus(10);
		}
		return response;
	}

	/** The last vehicle status sent during the order, C.DefVal.INT when none. */
	public static int getLastVorForOrder(Context context, int orderId) {
		return intOf(call("GET", "orders/" + orderId + "/lastStatus", null), "status");
	}

	public static boolean sendDestinationToServer(String orderId, PlaceData place) {
		return call("POST", "orders/" + orderId + "/destination", body(
				"poi", place.getPOI(), "streetNumber", place.getStreetNumber(), "street", place.getStreet(),
				"buildingDetails", place.getBuildingDetails(), "city", place.getCity(),
				"postcode", place.getPostcode(), "country", place.getCountry(),
				"latitude", place.getLatitude(), "longitude", place.getLongitude(),
				"distance", place.getDistance(), "journeyTimeMinutes", place.getTimeOfJourneryIfDestination())).isSuccess();
	}

	/** Null when the server could not price the journey. */
	public static FareDetails computeMeteredPrice(String orderId, String waypointsJson) {
		// waypointsJson is posted as given, with no check that it is JSON; unreadable reply JSON
		// also gives null.
		MyHttpResponse response = call("POST", "orders/" + orderId + "/meteredPrice", waypointsJson);
		return response.isSuccess() ? gson(response.getContent(), FareDetails.class) : null;
	}

	/** Switches the order's payment to cash. */
	public static boolean changePaymentType(String orderId) {
		return call("POST", "orders/" + orderId + "/paymentType", body("paymentType", "cash")).isSuccess();
	}

	public static boolean updateBookingPrice(String orderId, BookingPrices prices) {
		// Gson serialises the prices, so the field names of BookingPrices become the JSON keys.
		return call("POST", "orders/" + orderId + "/prices", GSON.toJson(prices)).isSuccess();
	}

	/** Null when unknown, "" when the order has none. */
	public static String getFlightStatusUrl(int orderId) {
		JSONObject reply = json(call("GET", "orders/" + orderId + "/flightStatus", null));
		// A 2xx reply without "url" also gives "".
		return reply == null ? null : reply.optString("url");
	}

	/* DRIVER PROFILE *****************************************************************************/

	/** Null when the call failed. */
	public static DriverInfo getDriverInfo(Context context) {
		JSONObject reply = json(call("GET", "driver", null));
		if (reply == null) {
			return null;
		}
		// Each field missing from the reply becomes "" through optString, so a partial reply still
		// gives a fully set DriverInfo.
		DriverInfo driver = new DriverInfo();
		driver.setIdDriver(reply.optString("idDriver"));
		driver.setCompanyId(reply.optString("companyId"));
		driver.setCompanyName(reply.optString("companyName"));
		driver.setLicenseNumber(reply.optString("licenseNumber"));
		driver.setDriverFirstName(reply.optString("driverFirstName"));
		driver.setDriverLastName(reply.optString("driverLastName"));
		driver.setDriverPhone(reply.optString("driverPhone"));
		driver.setDriverPhonePrefix(reply.optString("driverPhonePrefix"));
		driver.setVehicleMake(reply.optString("vehicleMake"));
		driver.setVehicleModel(reply.optString("vehicleModel"));
		driver.setVehiclePlate(reply.optString("vehiclePlate"));
		return driver;
	}

	public static MyHttpResponse editDriverInfo(String firstName, String lastName, String phone, String phonePrefix) {
		// This is the only call sent with "PUT", which call() routes to the long-timeout request
		// with the stored token.
		return call("PUT", "driver", body("driverFirstName", firstName, "driverLastName", lastName,
				"driverPhone", phone, "driverPhonePrefix", phonePrefix));
	}

	private static void portraitIds(JSONObject reply, DriverInfoActivity.PortraitDetails details) {
		// A missing id sets the field to null rather than 0, so sendDriverPortrait sends it empty;
		// optInt gives 0 when the value is not a number.
		details.portraitAssetId = reply.has("assetId") ? reply.optInt("assetId") : null;
		details.portraitVersionId = reply.has("versionId") ? reply.optInt("versionId") : null;
	}

	/** The portrait's address, "" when there is none, null when the call failed. */
	public static String getDriverPortrait(DriverInfoActivity.PortraitDetails details) {
		JSONObject reply = json(call("GET", "driver/portrait", null));
		if (reply == null) {
			return null;
		}
		portraitIds(reply, details);
		// The ids are stored into details even when "url" is empty.
		return reply.optString("url");
	}

	public static boolean sendDriverPortrait(byte[] png, DriverInfoActivity.PortraitDetails details) {
		// Null ids go as empty query values, so assetId 5 with no version gives
		// "driver/portrait?assetId=5&versionId=". The byte[] body makes call() use the binary
		// POST.
		JSONObject reply = json(call("POST", "driver/portrait?assetId=" + Objects.toString(details.portraitAssetId, "")
				+ "&versionId=" + Objects.toString(details.portraitVersionId, ""), png));
		// A 2xx reply that is not a JSON object also counts as a failure, and the ids in details
		// stay as they were.
		if (reply == null) {
			return false;
		}
		portraitIds(reply, details);
		return true;
	}

	/* MAPS ***************************************************************************************/

	/** Content: {"places": [...]}, nearest first. */
	public static MyHttpResponse getReverseGeocodingResult(LatLng position) {
		// The coordinates go as plain decimal text, and at most 10 places are asked for.
		return call("GET", "geocode/reverse?lat=" + position.getLatitude() + "&long=" + position.getLongitude() + "&max=10", null);
	}

	/** Content: {"paths": [{"points": {"coordinates": [[lng, lat], ...]}, "distance": metres, "time": seconds}]}. */
	public static MyHttpResponse getRoute(Context context, LatLng start, LatLng via, LatLng end) {
		// Points are joined with ";", so start (1.5,2.5), no via and end (3.5,4.5) give
		// "route?points=1.5,2.5;3.5,4.5".
		return call("GET", "route?points=" + point(start) + (via == null ? "" : ";" + point(via)) + ";" + point(end), null);
	}
}
