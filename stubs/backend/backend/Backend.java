/*
 * A stand-in for the ride service's API server, which can't be had. It speaks the API the way
 * NetworkController does (one POST per call to baseUrl + call name, a JSON object body, the token
 * in the Authorization header; 200 with a JSON object, or another status with {"message"}), runs
 * on the JDK's com.sun.net.httpserver on a free loopback port, and keeps its data in memory,
 * seeded from backend/seed.json on the classpath (its "_about" key says how the rows relate).
 * Tests and the start example start it in-process: Backend.start(), baseUrl(), stop().
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Backend {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("EEE MMM d, HH:mm", Locale.US);
    /** The calls made before there is a token. */
    private static final List<String> OPEN_CALLS = Arrays.asList("driverSignIn", "forgotPassword");
    /** Booking statuses of a ride in progress. */
    private static final List<String> IN_PROGRESS = Arrays.asList("accepted", "arrived", "started");

    /** One request: its call name, parsed body, token and (for token-checked calls) the driver's row. */
    private static final class Call {
        final String name;
        final JsonObject body;
        final String token;
        JsonObject driver;

        Call(String name, JsonObject body, String token) {
            this.name = name;
            this.body = body;
            this.token = token;
        }

        /** A required, non-empty text parameter. */
        String text(String key) {
            String value = optText(key);
            if (value.isEmpty()) {
                throw new ApiError(400, key + " is required.");
            }
            return value;
        }

        String optText(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
        }

        /** A required whole-number parameter (sent as a number or as text). */
        long number(String key) {
            String value = text(key);
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ApiError(400, key + " must be a whole number, not \"" + value + "\".");
            }
        }

        long driverId() {
            return driver.get("id").getAsLong();
        }
    }

    private interface Handler {
        JsonObject handle(Call call);
    }

    /**
     * A failure answered with its status and {"message"}. A refused token or password is 403, never
     * 401: the JDK's HttpURLConnection drops a 401's body on a fixed-length POST.
     */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JsonObject db;
    private final Map<String, Handler> calls = new HashMap<>();
    private final HttpServer server;

    private Backend(JsonObject seed) throws IOException {
        db = seed;
        calls.put("driverSignIn", this::driverSignIn);
        calls.put("forgotPassword", this::forgotPassword);
        calls.put("driverLogout", this::driverLogout);
        calls.put("checkStatus", this::checkStatus);
        calls.put("getCurrentRide", this::getCurrentRide);
        calls.put("updateNotificationToken", this::updateNotificationToken);
        calls.put("markDriverAvilabilityStatus", this::markDriverAvilabilityStatus);
        calls.put("getDriverProfile", this::getDriverProfile);
        calls.put("driverCarDetailsAccount", this::driverCarDetailsAccount);
        calls.put("getDriverEarnings", this::getDriverEarnings);
        calls.put("getRatingSummary", this::getRatingSummary);
        homeCalls();
        tripCalls();
        earningsCalls();
        ratingsCalls();
        accountCalls();
        settingsCalls();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    // region Starting and stopping

    /** Starts a backend holding a fresh copy of the seed, on a free loopback port. */
    public static Backend start() {
        try {
            return new Backend(seed());
        } catch (IOException e) {
            throw new IllegalStateException("The backend could not start", e);
        }
    }

    private static JsonObject seed() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("backend/seed.json is not on the classpath");
            }
            return new JsonParser().parse(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend/seed.json could not be read", e);
        }
    }

    /** Puts every collection back as the seed has it. */
    public synchronized void reset() {
        for (String key : new ArrayList<>(db.keySet())) {
            db.remove(key);
        }
        for (Map.Entry<String, JsonElement> entry : seed().entrySet()) {
            db.add(entry.getKey(), entry.getValue());
        }
    }

    /** "http://127.0.0.1:PORT/", the value for the app's baseURL system property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of one collection as it is now, for tests to check what a call stored. */
    public synchronized JsonArray rows(String collection) {
        return table(collection).deepCopy();
    }

    public static void main(String[] args) {
        Backend backend = start();
        System.out.println(backend.baseUrl());
    }

    // endregion

    // region Dispatch

    private void exchange(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        int status = 200;
        JsonObject reply;
        try {
            Handler handler = calls.get(name);
            if (handler == null) {
                throw new ApiError(404, "There is no call named \"" + name + "\".");
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new ApiError(405, name + " takes a POST.");
            }
            Call call = new Call(name, parseBody(exchange), exchange.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                if (!OPEN_CALLS.contains(name)) {
                    call.driver = authorise(call);
                }
                reply = handler.handle(call);
            }
        } catch (ApiError e) {
            status = e.status;
            reply = message(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = message("The server failed on " + name + ": " + e);
        }
        byte[] bytes = reply.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject parseBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String text = new String(bytes.toByteArray(), UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement body = new JsonParser().parse(text);
            if (body.isJsonObject()) {
                return body.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new ApiError(400, "The request body is not a JSON object.");
    }

    /**
     * The driver whose live session the token names. A driver_id in the body must be that
     * driver's.
     */
    private JsonObject authorise(Call call) {
        if (call.token == null || call.token.trim().isEmpty()) {
            throw new ApiError(403, "Please sign in first.");
        }
        JsonObject session = find("sessions", "token", call.token.trim());
        if (session == null) {
            throw new ApiError(403, "Your session is not valid. Please sign in again.");
        }
        if (session.get("ended").getAsBoolean()) {
            throw new ApiError(403, "Your session has ended. Please sign in again.");
        }
        JsonObject driver = require("drivers", "id", session.get("driver_id"), "Your account no longer exists.");
        if (!call.optText("driver_id").isEmpty() && call.number("driver_id") != driver.get("id").getAsLong()) {
            throw new ApiError(403, "This session belongs to another driver.");
        }
        return driver;
    }

    // endregion

    // region Sign in and account

    private JsonObject driverSignIn(Call call) {
        String email = call.text("email");
        String password = call.text("password");
        JsonObject driver = findDriverByEmail(email);
        if (driver == null) {
            throw new ApiError(404, "No driver account uses " + email + ".");
        }
        if (!password.equals(driver.get("password").getAsString())) {
            throw new ApiError(403, "The password is incorrect.");
        }
        if (driver.get("status").getAsInt() != 1) {
            throw new ApiError(403, "This account is suspended. Please contact support.");
        }
        JsonObject session = new JsonObject();
        session.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        session.add("driver_id", driver.get("id"));
        session.addProperty("created_at", now().format(TIME));
        session.addProperty("ended", false);
        table("sessions").add(session);
        JsonObject reply = new JsonObject();
        reply.add("user", driverJson(driver));
        reply.add("languages", driverLanguages(driver));
        reply.add("token", session.get("token"));
        return reply;
    }

    private JsonObject forgotPassword(Call call) {
        String email = call.text("email");
        JsonObject driver = findDriverByEmail(email);
        if (driver == null) {
            throw new ApiError(404, "No driver account uses " + email + ".");
        }
        JsonObject reset = new JsonObject();
        reset.add("driver_id", driver.get("id"));
        reset.add("email", driver.get("email"));
        reset.addProperty("requested_at", now().format(TIME));
        table("password_resets").add(reset);
        return message("We have sent instructions for a new password to " + driver.get("email").getAsString() + ".");
    }

    /** Ends the token's session; a signed-out driver is offline and gets no pushes. */
    private JsonObject driverLogout(Call call) {
        JsonObject session = find("sessions", "token", call.token.trim());
        session.addProperty("ended", true);
        session.addProperty("ended_at", now().format(TIME));
        call.driver.addProperty("online_status", 0);
        call.driver.addProperty("notification_token", "");
        return message("You have signed out.");
    }

    private JsonObject updateNotificationToken(Call call) {
        if (!call.body.has("notification_token")) {
            throw new ApiError(400, "notification_token is required.");
        }
        call.driver.addProperty("notification_token", call.optText("notification_token"));
        call.driver.addProperty("android_id", call.optText("android_id"));
        return message("The notification token is saved.");
    }

    /** The driver's status: account state, online status and approval. */
    private JsonObject checkStatus(Call call) {
        JsonObject driver = call.driver;
        boolean active = driver.get("status").getAsInt() == 1;
        JsonObject reply = new JsonObject();
        reply.addProperty("status", active ? 1 : 0);
        reply.addProperty("message", "");
        reply.addProperty("online_status", driver.get("online_status").getAsInt());
        reply.addProperty("admin_approval", driver.get("admin_approval").getAsInt());
        reply.addProperty("logout_required", 0);
        reply.addProperty("force_logout_required", active ? 0 : 1);
        reply.addProperty("logout_message", active ? "" : "This account is suspended. Please contact support.");
        reply.addProperty("update_required", 0);
        reply.addProperty("force_update_required", 0);
        reply.addProperty("update_required_message", "");
        return reply;
    }

    private JsonObject getDriverProfile(Call call) {
        return driverJson(call.driver);
    }

    /** {cars: [...], driver_id}; driver_id is empty for a driver with no car (no pink slip). */
    private JsonObject driverCarDetailsAccount(Call call) {
        JsonArray cars = new JsonArray();
        for (JsonObject car : rows("cars", "driver_id", call.driverId())) {
            cars.add(carJson(car));
        }
        JsonObject reply = new JsonObject();
        reply.add("cars", cars);
        reply.addProperty("driver_id", cars.size() == 0 ? "" : String.valueOf(call.driverId()));
        return reply;
    }

    // endregion

    // region Going online and the ride in progress

    private JsonObject markDriverAvilabilityStatus(Call call) {
        long status = call.number("online_status");
        if (status != 0 && status != 1) {
            throw new ApiError(400, "online_status must be 0 or 1.");
        }
        if (status == 1 && call.driver.get("admin_approval").getAsInt() != 1) {
            throw new ApiError(403, "Your account is waiting for approval; you can go online once it is approved.");
        }
        if (status == 1 && find("cars", "driver_id", call.driverId(), "is_default", 1) == null) {
            throw new ApiError(400, "Choose a vehicle before going online.");
        }
        call.driver.addProperty("online_status", status);
        JsonObject reply = new JsonObject();
        reply.add("online_status", call.driver.get("online_status"));
        return reply;
    }

    /** {current_ride: [ride]}: the ride in progress, or {} when there is none. */
    private JsonObject getCurrentRide(Call call) {
        JsonObject current = null;
        for (JsonObject booking : rows("bookings", "driver_id", call.driverId())) {
            if (IN_PROGRESS.contains(booking.get("status").getAsString())
                    && (current == null || text(booking, "requested_at").compareTo(text(current, "requested_at")) > 0)) {
                current = booking;
            }
        }
        JsonArray rides = new JsonArray();
        rides.add(current == null ? new JsonObject() : rideJson(current));
        JsonObject reply = new JsonObject();
        reply.add("current_ride", rides);
        return reply;
    }

    // endregion

    // region Earnings and ratings

    /** This week's completed trips and pay, the posted balance, the invite offer and the running quests. */
    private JsonObject getDriverEarnings(Call call) {
        LocalDateTime weekStart = now().toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay();
        int trips = 0;
        double pay = 0;
        for (JsonObject booking : rows("bookings", "driver_id", call.driverId())) {
            if ("completed".equals(text(booking, "status"))) {
                LocalDateTime done = time(text(booking, "completed_at"));
                if (!done.isBefore(weekStart) && done.isBefore(weekStart.plusWeeks(1))) {
                    trips++;
                    pay += number(booking, "fare") - number(booking, "fee");
                }
            }
        }
        double balance = 0;
        for (JsonObject transaction : rows("transactions", "driver_id", call.driverId())) {
            if ("posted".equals(text(transaction, "status"))) {
                balance += number(transaction, "amount");
            }
        }
        int invited = rows("invites", "driver_id", call.driverId()).size();
        JsonObject settings = db.getAsJsonObject("settings");
        JsonArray quests = new JsonArray();
        for (JsonElement element : table("quests")) {
            JsonObject quest = element.getAsJsonObject();
            LocalDateTime start = time(text(quest, "start_date"));
            LocalDateTime end = time(text(quest, "end_date"));
            if (!now().isBefore(start) && !now().isAfter(end)) {
                JsonObject item = new JsonObject();
                item.add("quest_id", quest.get("id"));
                item.add("quest_title", quest.get("title"));
                item.addProperty("start_date", start.format(SHOWN));
                item.addProperty("end_date", end.format(SHOWN));
                quests.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("invitation_text", "Earn " + money(settings.get("invite_reward").getAsDouble())
                + " for each friend who completes " + settings.get("invite_target").getAsInt() + " trips"
                + (invited == 0 ? "" : " (" + invited + " invited)"));
        reply.addProperty("trips_taken", String.valueOf(trips));
        reply.addProperty("weekly_payment", money(pay));
        reply.addProperty("balance_amount", money(balance));
        reply.add("quests", quests);
        return reply;
    }

    /**
     * Five-star count and average from the riders' ratings; confirmation rate = requests taken /
     * requests offered; cancellation rate = driver cancellations / requests taken.
     */
    private JsonObject getRatingSummary(Call call) {
        int fiveStars = 0;
        double stars = 0;
        List<JsonObject> ratings = rows("ratings", "driver_id", call.driverId());
        for (JsonObject rating : ratings) {
            stars += number(rating, "stars");
            fiveStars += number(rating, "stars") == 5 ? 1 : 0;
        }
        int offered = 0;
        int taken = 0;
        int cancelled = 0;
        for (JsonObject booking : rows("bookings", "driver_id", call.driverId())) {
            String status = text(booking, "status");
            if (!"requested".equals(status)) {
                offered++;
                taken += "missed".equals(status) ? 0 : 1;
                cancelled += "cancelled_driver".equals(status) ? 1 : 0;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("five_start_rating_count", String.valueOf(fiveStars));
        reply.addProperty("average_rating", String.format(Locale.US, "%.2f", ratings.isEmpty() ? 0 : stars / ratings.size()));
        reply.addProperty("confirmation_rate", String.valueOf(percent(taken, offered)));
        reply.addProperty("cancellation_rate", String.valueOf(percent(cancelled, taken)));
        reply.addProperty("total_rider_compliments", String.valueOf(rows("driver_compliments", "driver_id", call.driverId()).size()));
        reply.add("pro_tips_url", db.getAsJsonObject("settings").get("pro_tips_url"));
        return reply;
    }

    // endregion

    // region Home: going online, location reports, destination

    private void homeCalls() {
    }

    // endregion

    // region A ride request and the trip

    private void tripCalls() {
    }

    // endregion

    // region The Earnings tab

    private void earningsCalls() {
    }

    // endregion

    // region The Ratings tab

    private void ratingsCalls() {
    }

    // endregion

    // region The Account tab: profile, documents, vehicles, public profile

    private void accountCalls() {
    }

    // endregion

    // region Settings, payment and the sign-up steps

    private void settingsCalls() {
    }

    // endregion

    // region Replies built from rows

    /** The driver as DriverModel reads it (never the password). */
    private JsonObject driverJson(JsonObject driver) {
        JsonObject json = new JsonObject();
        for (String key : Arrays.asList("id", "firstname", "lastname", "image", "mobile", "email", "country_id",
                "state_id", "city_id", "vehicle_type_id", "location", "postal_code", "gender", "referral_code",
                "online_status")) {
            json.add(key, driver.get(key));
        }
        json.addProperty("country_name", nameOf("countries", "country_id", driver.get("country_id"), "country_name"));
        json.addProperty("state_name", nameOf("states", "state_id", driver.get("state_id"), "state_name"));
        json.addProperty("city_name", nameOf("cities", "city_id", driver.get("city_id"), "city_name"));
        json.addProperty("vehicle_type", nameOf("vehicle_types", "id", driver.get("vehicle_type_id"), "name"));
        JsonObject car = find("cars", "driver_id", driver.get("id"), "is_default", 1);
        json.addProperty("carImage", car == null ? "" : text(car, "image"));
        json.addProperty("carNumberPlate", car == null ? "" : text(car, "number_plate"));
        return json;
    }

    private JsonArray driverLanguages(JsonObject driver) {
        JsonArray languages = new JsonArray();
        for (JsonElement id : driver.getAsJsonArray("language_ids")) {
            JsonObject language = find("languages", "id", id);
            if (language != null) {
                languages.add(language.deepCopy());
            }
        }
        return languages;
    }

    /** A car as VehicleInfoModel reads it. */
    private JsonObject carJson(JsonObject car) {
        JsonObject json = new JsonObject();
        for (String key : Arrays.asList("id", "vehicle_name", "number_plate", "image", "is_default")) {
            json.add(key, car.get(key));
        }
        json.addProperty("vehicle_type", nameOf("vehicle_types", "id", car.get("vehicle_type_id"), "name"));
        return json;
    }

    /** A booking as EnRouteActivity reads it: {booking_details, rider_details}. */
    private JsonObject rideJson(JsonObject booking) {
        JsonArray waypoints = new JsonArray();
        waypoints.add(point(booking.getAsJsonObject("pickup")));
        if (booking.has("stops")) {
            for (JsonElement stop : booking.getAsJsonArray("stops")) {
                waypoints.add(point(stop.getAsJsonObject()));
            }
        }
        waypoints.add(point(booking.getAsJsonObject("destination")));
        JsonObject car = find("cars", "id", booking.get("car_id"));
        JsonObject type = car == null ? null : find("vehicle_types", "id", car.get("vehicle_type_id"));
        JsonObject details = new JsonObject();
        details.add("booking_id", booking.get("id"));
        details.add("booking_no", booking.get("booking_no"));
        details.add("pickup_location", booking.getAsJsonObject("pickup").get("title"));
        details.add("destination_location", booking.getAsJsonObject("destination").get("title"));
        details.add("payment_mode", booking.get("payment_mode"));
        details.addProperty("waypoints", waypoints.toString());
        details.addProperty("towards_destination", "started".equals(text(booking, "status")) ? 1 : 0);
        details.addProperty("map_marker", type == null ? "" : text(type, "map_marker"));
        JsonObject rider = require("riders", "id", booking.get("rider_id"), "The booking's rider is unknown.");
        JsonObject riderJson = new JsonObject();
        riderJson.add("rider_id", rider.get("id"));
        for (String key : Arrays.asList("firstname", "lastname", "mobile", "image")) {
            riderJson.add(key, rider.get(key));
        }
        JsonObject ride = new JsonObject();
        ride.add("booking_details", details);
        ride.add("rider_details", riderJson);
        return ride;
    }

    private static JsonObject point(JsonObject place) {
        JsonObject point = new JsonObject();
        point.add("latitude", place.get("latitude"));
        point.add("longitude", place.get("longitude"));
        return point;
    }

    // endregion

    // region Rows

    private JsonArray table(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    /** The rows of a collection whose fields equal the given values (key, value, key, value...). */
    private List<JsonObject> rows(String table, Object... keysAndValues) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : table(table)) {
            JsonObject row = element.getAsJsonObject();
            boolean match = true;
            for (int i = 0; i < keysAndValues.length && match; i += 2) {
                JsonElement value = row.get((String) keysAndValues[i]);
                Object wanted = keysAndValues[i + 1];
                String wantedText = wanted instanceof JsonElement ? ((JsonElement) wanted).getAsString() : String.valueOf(wanted);
                match = value != null && !value.isJsonNull() && same(value.getAsString(), wantedText);
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    /** Equal as text, or as numbers ("1" and "1.0" match). */
    private static boolean same(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private JsonObject find(String table, Object... keysAndValues) {
        List<JsonObject> found = rows(table, keysAndValues);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject require(String table, String key, Object value, String message) {
        JsonObject row = find(table, key, value);
        if (row == null) {
            throw new ApiError(404, message);
        }
        return row;
    }

    private JsonObject findDriverByEmail(String email) {
        for (JsonElement element : table("drivers")) {
            if (text(element.getAsJsonObject(), "email").equalsIgnoreCase(email.trim())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String nameOf(String table, String key, JsonElement value, String nameKey) {
        JsonObject row = value == null || value.isJsonNull() ? null : find(table, key, value);
        return row == null ? "" : text(row, nameKey);
    }

    /** The next id of a collection whose rows have an "id". */
    private long nextId(String table) {
        long max = 0;
        for (JsonElement element : table(table)) {
            max = Math.max(max, element.getAsJsonObject().get("id").getAsLong());
        }
        return max + 1;
    }

    /** One page of a list: size rows from offset. */
    private static JsonArray page(List<JsonObject> items, int offset, int size) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(items.size(), offset + size); i++) {
            page.add(items.get(i));
        }
        return page;
    }

    private static String text(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double number(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    // endregion

    // region Values

    /** The server's clock, settings.now: the seed's data always sits in the same week. */
    private LocalDateTime now() {
        return time(db.getAsJsonObject("settings").get("now").getAsString());
    }

    private static LocalDateTime time(String text) {
        return LocalDateTime.parse(text, TIME);
    }

    private String money(double amount) {
        String currency = db.getAsJsonObject("settings").get("currency").getAsString();
        return (amount < -0.005 ? "-" : "") + currency + String.format(Locale.US, "%.2f", Math.abs(amount));
    }

    private static long percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(part * 100.0 / whole);
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.add("message", new JsonPrimitive(text));
        return json;
    }

    // endregion
}
