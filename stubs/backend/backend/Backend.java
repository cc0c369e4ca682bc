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

/**
 * Answers each request by looking up a handler by the path's call name and parsing the body, which
 * is either JSON or multipart with each file part reduced to its filename and size. Unless the
 * call is driverSignIn or forgotPassword, it then checks the token against the sessions rows, and
 * it runs the handler while holding the instance's lock, so handlers read and change the one
 * shared JsonObject of collections one request at a time. Handlers report failures by throwing
 * ApiError, which becomes its status with a {"message"} body; any other runtime exception becomes
 * a 500. Rows are looked up with rows, find and require, which compare field values as text or as
 * numbers (1 and "1.0" match), and a new row's id is one more than the largest in its collection.
 * The clock is the settings object's now value rather than the machine's, so stored times and the
 * week, day and quest windows all follow the seed; reset reloads the seed, and rows and insert let
 * tests read and add rows under the same lock.
 */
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
        JsonObject multipart = parseMultipart(exchange);
        if (multipart != null) {
            return multipart;
        }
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
        List<JsonObject> ratings = rows("ratings", "driver_id", call.driverId());
        for (JsonObject rating : ratings) {
            fiveStars += number(rating, "stars") == 5 ? 1 : 0;
        }
        int[] requests = requestCounts(call.driverId());
        JsonObject reply = new JsonObject();
        reply.addProperty("five_start_rating_count", String.valueOf(fiveStars));
        reply.addProperty("average_rating", averageStars(ratings));
        reply.addProperty("confirmation_rate", String.valueOf(percent(requests[1], requests[0])));
        reply.addProperty("cancellation_rate", String.valueOf(percent(requests[2], requests[1])));
        reply.addProperty("total_rider_compliments", String.valueOf(rows("driver_compliments", "driver_id", call.driverId()).size()));
        reply.add("pro_tips_url", db.getAsJsonObject("settings").get("pro_tips_url"));
        return reply;
    }

    // endregion

    // region Home: going online, location reports, destination

    private void homeCalls() {
        calls.put("updateDriverLocation", this::updateDriverLocation);
        calls.put("getDestinationCount", this::getDestinationCount);
        calls.put("removeDestination", this::removeDestination);
    }

    /**
     * Stores each point of the batch (driver_locations) and moves the driver to the last one.
     * {is_driving: 1 while the driver has a ride in progress, else 0; received: points stored}.
     */
    private JsonObject updateDriverLocation(Call call) {
        JsonElement sent = call.body.get("locations");
        if (sent == null || !sent.isJsonArray()) {
            throw new ApiError(400, "locations must be a list of points.");
        }
        List<double[]> points = new ArrayList<>();
        for (JsonElement element : sent.getAsJsonArray()) {
            points.add(new double[]{coordinate(element, "latitude", 90), coordinate(element, "longitude", 180)});
        }
        String receivedAt = now().format(TIME);
        for (double[] point : points) {
            JsonObject row = new JsonObject();
            row.addProperty("id", nextId("driver_locations"));
            row.add("driver_id", call.driver.get("id"));
            row.addProperty("latitude", point[0]);
            row.addProperty("longitude", point[1]);
            row.addProperty("bearing", call.optText("bearing"));
            row.addProperty("polyline", call.optText("polyline"));
            row.addProperty("arrival_time", call.optText("arrival_time"));
            row.addProperty("received_at", receivedAt);
            table("driver_locations").add(row);
        }
        if (!points.isEmpty()) {
            call.driver.addProperty("latitude", points.get(points.size() - 1)[0]);
            call.driver.addProperty("longitude", points.get(points.size() - 1)[1]);
            call.driver.addProperty("bearing", call.optText("bearing"));
            call.driver.addProperty("location_updated_at", receivedAt);
        }
        boolean driving = false;
        for (JsonObject booking : rows("bookings", "driver_id", call.driverId())) {
            driving |= IN_PROGRESS.contains(text(booking, "status"));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("is_driving", driving ? 1 : 0);
        reply.addProperty("received", points.size());
        return reply;
    }

    /** A point's latitude or longitude, a number within ±limit. */
    private static double coordinate(JsonElement point, String key, double limit) {
        JsonElement value = point.isJsonObject() ? point.getAsJsonObject().get(key) : null;
        try {
            double number = value.getAsDouble();
            if (Math.abs(number) <= limit) {
                return number;
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new ApiError(400, "Each point needs a " + key + " between -" + (int) limit + " and " + (int) limit + ".");
    }

    /** {remaining, total}: settings.destination_limit a day, less the destinations set today. */
    private JsonObject getDestinationCount(Call call) {
        int total = db.getAsJsonObject("settings").get("destination_limit").getAsInt();
        int used = 0;
        for (JsonObject destination : rows("destinations", "driver_id", call.driverId())) {
            used += time(text(destination, "created_at")).toLocalDate().equals(now().toLocalDate()) ? 1 : 0;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("remaining", Math.max(0, total - used));
        reply.addProperty("total", total);
        return reply;
    }

    /** Clears the destination in use, if any; {destinations: the driver's destinations, newest first}. */
    private JsonObject removeDestination(Call call) {
        for (JsonObject destination : rows("destinations", "driver_id", call.driverId(), "is_set", 1)) {
            destination.addProperty("is_set", 0);
            destination.addProperty("removed_at", now().format(TIME));
        }
        List<JsonObject> mine = rows("destinations", "driver_id", call.driverId());
        mine.sort((a, b) -> text(b, "created_at").compareTo(text(a, "created_at")));
        JsonArray destinations = new JsonArray();
        for (JsonObject destination : mine) {
            destinations.add(destination.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("destinations", destinations);
        return reply;
    }

    // endregion

    // region A ride request and the trip

    private void tripCalls() {
        calls.put("checkBooking", this::checkBooking);
        calls.put("acceptBookingRequest", this::acceptBookingRequest);
        calls.put("confirmPickup", this::confirmPickup);
        calls.put("startTrip", this::startTrip);
        calls.put("completeTrip", this::completeTrip);
        calls.put("cashCollected", this::cashCollected);
        calls.put("rateRider", this::rateRider);
        calls.put("getCancellationReasonsDriver", this::getCancellationReasonsDriver);
        calls.put("cancelBooking", this::cancelBooking);
        calls.put("directionApi", this::directionApi);
    }

    /** {is_valid: 1} while the pushed request is still open and offered to this driver, else 0. */
    private JsonObject checkBooking(Call call) {
        JsonObject booking = find("bookings", "booking_no", call.text("booking_no"));
        boolean valid = booking != null && "requested".equals(text(booking, "status"))
                && number(booking, "offered_driver_id") == call.driverId();
        JsonObject reply = new JsonObject();
        reply.addProperty("is_valid", valid ? 1 : 0);
        return reply;
    }

    /**
     * Gives an open request to the driver, with the driver's default car: {booking_details,
     * rider_details}. Accepting again the ride already accepted answers it again.
     */
    private JsonObject acceptBookingRequest(Call call) {
        JsonObject booking = require("bookings", "booking_no", call.text("booking_no"), "This ride request no longer exists.");
        String status = text(booking, "status");
        if (IN_PROGRESS.contains(status) && number(booking, "driver_id") == call.driverId()) {
            return rideJson(booking);
        }
        if ("cancelled_rider".equals(status) || "missed".equals(status)) {
            throw new ApiError(410, "The rider has withdrawn this ride request.");
        }
        if (!"requested".equals(status) || number(booking, "offered_driver_id") != call.driverId()) {
            throw new ApiError(409, "This ride has been taken by another driver.");
        }
        for (JsonObject other : rows("bookings", "driver_id", call.driverId())) {
            if (IN_PROGRESS.contains(text(other, "status"))) {
                throw new ApiError(409, "Finish the ride in progress before accepting another.");
            }
        }
        JsonObject car = find("cars", "driver_id", call.driverId(), "is_default", 1);
        if (car == null) {
            throw new ApiError(400, "Choose a vehicle before accepting rides.");
        }
        booking.addProperty("driver_id", call.driverId());
        booking.add("car_id", car.get("id"));
        booking.addProperty("status", "accepted");
        booking.addProperty("accepted_at", now().format(TIME));
        return rideJson(booking);
    }

    /** Tells the rider the driver is at the pickup: the booking becomes "arrived". */
    private JsonObject confirmPickup(Call call) {
        JsonObject booking = driverBooking(call);
        if (call.number("rider_id") != number(booking, "rider_id")) {
            throw new ApiError(400, "This rider is not on the booking.");
        }
        String status = text(booking, "status");
        if (!"accepted".equals(status) && !"arrived".equals(status)) {
            throw new ApiError(409, "The rider can only be told before the trip starts.");
        }
        booking.addProperty("status", "arrived");
        booking.addProperty("arrived_at", now().format(TIME));
        JsonObject rider = require("riders", "id", booking.get("rider_id"), "The booking's rider is unknown.");
        return message(text(rider, "firstname") + " has been told you are at "
                + text(booking.getAsJsonObject("pickup"), "title") + ".");
    }

    /** Starts the trip at the given point: {title, value}. */
    private JsonObject startTrip(Call call) {
        JsonObject booking = driverBooking(call);
        String status = text(booking, "status");
        if (!"accepted".equals(status) && !"arrived".equals(status)) {
            throw new ApiError(409, "started".equals(status) ? "This trip has already started." : "This booking is not in progress.");
        }
        booking.add("start_point", place(call));
        booking.addProperty("status", "started");
        booking.addProperty("started_at", now().format(TIME));
        JsonObject rider = require("riders", "id", booking.get("rider_id"), "The booking's rider is unknown.");
        JsonObject reply = new JsonObject();
        reply.addProperty("title", "Trip to " + text(booking.getAsJsonObject("destination"), "title") + " started");
        reply.addProperty("value", text(rider, "firstname") + " " + text(rider, "lastname"));
        return reply;
    }

    /**
     * Ends the trip. The fare comes from the distance driven (metres, with the encoded path as
     * polyline) at the car type's rates; fee and tax from the settings' percentages. Reply:
     * {total_fare, fare_details: [{title, value}...]}, the total being fare + tax.
     */
    private JsonObject completeTrip(Call call) {
        JsonObject booking = driverBooking(call);
        if (!"started".equals(text(booking, "status"))) {
            throw new ApiError(409, "This trip has not started.");
        }
        double metres = decimal(call, "distance");
        if (metres < 0) {
            throw new ApiError(400, "distance can't be negative.");
        }
        JsonObject car = require("cars", "id", booking.get("car_id"), "The booking's car is unknown.");
        JsonObject type = require("vehicle_types", "id", car.get("vehicle_type_id"), "The car's type is unknown.");
        JsonObject settings = db.getAsJsonObject("settings");
        double km = metres / 1000;
        double base = number(type, "base_fare");
        double distanceFare = cents(number(type, "per_km") * km);
        double fare = Math.max(number(type, "minimum_fare"), cents(base + distanceFare));
        double fee = cents(fare * number(settings, "fee_percent") / 100);
        double tax = cents(fare * number(settings, "tax_percent") / 100);
        LocalDateTime started = time(text(booking, "started_at"));
        booking.add("end_point", place(call));
        booking.addProperty("polyline", call.optText("polyline"));
        booking.addProperty("status", "completed");
        booking.addProperty("completed_at", now().format(TIME));
        booking.addProperty("fare", fare);
        booking.addProperty("fee", fee);
        booking.addProperty("tax", tax);
        booking.addProperty("distance_km", Math.round(km * 10) / 10.0);
        booking.addProperty("duration_min", Math.max(0, java.time.Duration.between(started, now()).toMinutes()));
        booking.addProperty("cash_collected", 0);
        JsonArray details = new JsonArray();
        details.add(fareLine("Base fare", money(base)));
        details.add(fareLine(String.format(Locale.US, "Distance (%.1f km)", km), money(distanceFare)));
        if (fare > cents(base + distanceFare)) {
            details.add(fareLine("Minimum fare", money(fare - cents(base + distanceFare))));
        }
        details.add(fareLine(text(settings, "tax_title") + " (" + Math.round(number(settings, "tax_percent")) + "%)", money(tax)));
        JsonObject reply = new JsonObject();
        reply.addProperty("total_fare", money(fare + tax));
        reply.add("fare_details", details);
        return reply;
    }

    /** The driver took the fare in cash; a card trip has nothing to collect. */
    private JsonObject cashCollected(Call call) {
        JsonObject booking = driverBooking(call);
        if (!"completed".equals(text(booking, "status"))) {
            throw new ApiError(409, "This trip has not been completed.");
        }
        if (number(booking, "payment_mode") != 0) {
            return message("This trip is paid by card; there is no cash to collect.");
        }
        booking.addProperty("cash_collected", 1);
        booking.addProperty("cash_collected_at", now().format(TIME));
        return message("Cash collected: " + money(number(booking, "fare") + number(booking, "tax")) + ".");
    }

    /** Stores the driver's rating of a completed trip's rider: {title, value}, with the rider's new average. */
    private JsonObject rateRider(Call call) {
        JsonObject booking = driverBooking(call);
        if (!"completed".equals(text(booking, "status"))) {
            throw new ApiError(409, "Only the rider of a completed trip can be rated.");
        }
        if (call.number("rider_id") != number(booking, "rider_id")) {
            throw new ApiError(400, "This rider was not on the trip.");
        }
        double stars = decimal(call, "rating");
        if (stars < 1 || stars > 5) {
            throw new ApiError(400, "rating must be from 1 to 5.");
        }
        if (find("rider_ratings", "booking_id", booking.get("id")) != null) {
            throw new ApiError(409, "You have already rated the rider of this trip.");
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("id", nextId("rider_ratings"));
        rating.add("booking_id", booking.get("id"));
        rating.addProperty("driver_id", call.driverId());
        rating.add("rider_id", booking.get("rider_id"));
        rating.addProperty("stars", stars);
        rating.addProperty("date", now().format(TIME));
        table("rider_ratings").add(rating);
        List<JsonObject> ratings = rows("rider_ratings", "rider_id", booking.get("rider_id"));
        double sum = 0;
        for (JsonObject r : ratings) {
            sum += number(r, "stars");
        }
        String name = text(require("riders", "id", booking.get("rider_id"), "The booking's rider is unknown."), "firstname");
        JsonObject reply = new JsonObject();
        reply.addProperty("title", "Thank you");
        reply.addProperty("value", String.format(Locale.US, "You rated %s %s stars. %s's rating is now %.1f from %d trip%s.",
                name, stars % 1 == 0 ? String.valueOf((long) stars) : String.valueOf(stars), name, sum / ratings.size(),
                ratings.size(), ratings.size() == 1 ? "" : "s"));
        return reply;
    }

    private JsonObject getCancellationReasonsDriver(Call call) {
        JsonObject reply = new JsonObject();
        reply.add("reasons", table("cancel_reasons").deepCopy());
        return reply;
    }

    /**
     * Cancels an accepted ride with a reason. The first ask (confirm 0) answers status 2 with what
     * cancelling costs the driver; confirm 1 cancels it: status 1.
     */
    private JsonObject cancelBooking(Call call) {
        JsonObject booking = driverBooking(call);
        String status = text(booking, "status");
        if (!"accepted".equals(status) && !"arrived".equals(status)) {
            throw new ApiError(409, "This booking can no longer be cancelled.");
        }
        JsonObject reason = find("cancel_reasons", "id", call.optText("reason_id"));
        String reasonText = call.optText("reason_text");
        if (reasonText.isEmpty()) {
            throw new ApiError(400, reason != null && number(reason, "show_input") == 1
                    ? "Please say why you are cancelling." : "Please choose a reason for cancelling.");
        }
        boolean charge = call.number("charge_rider") == 1 && (reason == null || number(reason, "charge") == 1);
        String fee = charge ? " The rider will be charged a cancellation fee." : "";
        JsonObject reply = new JsonObject();
        if (call.number("confirm") != 1) {
            int taken = 0;
            int cancelled = 0;
            for (JsonObject other : rows("bookings", "driver_id", call.driverId())) {
                String otherStatus = text(other, "status");
                taken += "requested".equals(otherStatus) || "missed".equals(otherStatus) ? 0 : 1;
                cancelled += "cancelled_driver".equals(otherStatus) ? 1 : 0;
            }
            reply.addProperty("status", 2);
            reply.addProperty("message", "Cancelling this ride raises your cancellation rate to "
                    + percent(cancelled + 1, taken) + "%." + fee + " Cancel it anyway?");
            return reply;
        }
        booking.addProperty("status", "cancelled_driver");
        booking.addProperty("cancel_reason_id", reason == null ? 0 : reason.get("id").getAsLong());
        booking.addProperty("cancel_reason_text", reasonText);
        booking.addProperty("charge_rider", charge ? 1 : 0);
        booking.addProperty("cancelled_at", now().format(TIME));
        reply.addProperty("status", 1);
        reply.addProperty("message", "The booking is cancelled." + fee);
        return reply;
    }

    /** The route between two points comes from Google Directions, which can't be had here. */
    private JsonObject directionApi(Call call) {
        for (String key : Arrays.asList("origin_latitude", "origin_longitude", "destination_latitude", "destination_longitude")) {
            decimal(call, key);
        }
        throw new ApiError(503, "Directions can't be reached right now.");
    }

    /** The booking named by booking_id, which must be the calling driver's. */
    private JsonObject driverBooking(Call call) {
        JsonObject booking = require("bookings", "id", call.number("booking_id"), "There is no such booking.");
        if (number(booking, "driver_id") != call.driverId()) {
            throw new ApiError(403, "This booking is not yours.");
        }
        return booking;
    }

    /** A required decimal parameter. */
    private static double decimal(Call call, String key) {
        String value = call.text(key);
        try {
            double number = Double.parseDouble(value);
            if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                return number;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new ApiError(400, key + " must be a number, not \"" + value + "\".");
    }

    /** The call's latitude and longitude. */
    private static JsonObject place(Call call) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", decimal(call, "latitude"));
        point.addProperty("longitude", decimal(call, "longitude"));
        return point;
    }

    private static JsonObject fareLine(String title, String value) {
        JsonObject line = new JsonObject();
        line.addProperty("title", title);
        line.addProperty("value", value);
        return line;
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    // endregion

    // region The Earnings tab

    private void earningsCalls() {
        calls.put("getQuestDetails", this::getQuestDetails);
        calls.put("getPromotions", this::getPromotions);
        calls.put("getPreviousQuests", this::getPreviousQuests);
        calls.put("getPastWeeks", this::getPastWeeks);
        calls.put("getWeeklySummary", this::getWeeklySummary);
        calls.put("getDailyEarning", this::getDailyEarning);
        calls.put("getDriverBalance", this::getDriverBalance);
        calls.put("getDriverPastTrips", this::getDriverPastTrips);
        calls.put("getTripDetails", this::getTripDetails);
        calls.put("getInvites", this::getInvites);
    }

    /** The page size of the earnings lists, as their screens page them. */
    private static final int EARNINGS_PAGE = 100;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DAY_SHOWN = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US);

    /** One quest: its dates, its tiers, and the trips the driver completed while it runs. */
    private JsonObject getQuestDetails(Call call) {
        JsonObject quest = require("quests", "id", call.number("quest_id"), "There is no such quest.");
        JsonArray tiers = new JsonArray();
        for (JsonElement element : quest.getAsJsonArray("targets")) {
            JsonObject target = element.getAsJsonObject();
            JsonObject tier = new JsonObject();
            tier.addProperty("trip_limit", text(target, "trip_limit"));
            tier.addProperty("price", money(number(target, "price")));
            tiers.add(tier);
        }
        JsonObject reply = new JsonObject();
        reply.add("quest_title", quest.get("title"));
        reply.addProperty("start_date", time(text(quest, "start_date")).format(SHOWN));
        reply.addProperty("end_date", time(text(quest, "end_date")).format(SHOWN));
        reply.add("quest_description", quest.get("description"));
        reply.add("note", quest.get("note"));
        reply.addProperty("completed_trips", questTrips(call.driverId(), quest));
        reply.add("earning_details", tiers);
        return reply;
    }

    /**
     * The quests not yet ended (running or coming), each with the driver's progress: trips done and
     * left to the top tier, the reward of the highest tier reached and what the top tier adds to it.
     */
    private JsonObject getPromotions(Call call) {
        JsonArray promotions = new JsonArray();
        for (JsonElement element : table("quests")) {
            JsonObject quest = element.getAsJsonObject();
            if (time(text(quest, "end_date")).isBefore(now())) {
                continue;
            }
            int done = questTrips(call.driverId(), quest);
            JsonArray targets = new JsonArray();
            int total = 0;
            double reached = 0;
            double top = 0;
            for (JsonElement tierElement : quest.getAsJsonArray("targets")) {
                JsonObject tier = tierElement.getAsJsonObject();
                total = (int) number(tier, "trip_limit");
                top = number(tier, "price");
                reached = done >= total ? top : reached;
                JsonObject target = new JsonObject();
                target.addProperty("trip_limit", total);
                target.addProperty("price", money(top));
                targets.add(target);
            }
            JsonObject item = new JsonObject();
            item.add("quest_id", quest.get("id"));
            item.add("quest_title", quest.get("title"));
            item.add("quest_description", quest.get("description"));
            item.add("note", quest.get("note"));
            item.addProperty("start_date_time", time(text(quest, "start_date")).format(SHOWN));
            item.addProperty("end_date_time", time(text(quest, "end_date")).format(SHOWN));
            item.addProperty("completed_trips", String.valueOf(done));
            item.addProperty("total_trips", String.valueOf(total));
            item.addProperty("remaining_trips", String.valueOf(Math.max(0, total - done)));
            item.addProperty("current_progress_fare", money(reached));
            item.addProperty("remaining_progress_fare", money(top - reached));
            item.add("targated_values", targets);
            promotions.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("promotions", promotions);
        return reply;
    }

    /**
     * The quests that ended before the date sent (the server's clock at the latest) and after the
     * driver joined, latest first, paged: whether the driver took part and the top tier's reward.
     */
    private JsonObject getPreviousQuests(Call call) {
        LocalDateTime before = timeParam(call, "date");
        before = before.isAfter(now()) ? now() : before;
        LocalDateTime joined = time(text(call.driver, "created_at"));
        List<JsonObject> ended = new ArrayList<>();
        for (JsonElement element : table("quests")) {
            LocalDateTime end = time(text(element.getAsJsonObject(), "end_date"));
            if (end.isBefore(before) && end.isAfter(joined)) {
                ended.add(element.getAsJsonObject());
            }
        }
        ended.sort((a, b) -> text(b, "end_date").compareTo(text(a, "end_date")));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject quest : ended) {
            JsonArray targets = quest.getAsJsonArray("targets");
            JsonObject item = new JsonObject();
            item.addProperty("participated", questTrips(call.driverId(), quest) > 0 ? 1 : 0);
            item.add("quest_id", quest.get("id"));
            item.add("quest_title", quest.get("title"));
            item.addProperty("start_date", time(text(quest, "start_date")).format(SHOWN));
            item.addProperty("end_date", time(text(quest, "end_date")).format(SHOWN));
            item.addProperty("potential_earning", targets.size() == 0 ? ""
                    : money(number(targets.get(targets.size() - 1).getAsJsonObject(), "price")));
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("quests", page(items, offsetParam(call), EARNINGS_PAGE));
        return reply;
    }

    /**
     * The weeks (Monday to Sunday) in which the driver completed trips, latest first, paged, each
     * with its pay (fares less fees); booking_status is 1 once the week is over.
     */
    private JsonObject getPastWeeks(Call call) {
        java.util.TreeMap<java.time.LocalDate, Double> weeks = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
        for (JsonObject trip : completedTrips(call.driverId(), LocalDateTime.MIN, LocalDateTime.MAX)) {
            java.time.LocalDate monday = time(text(trip, "completed_at")).toLocalDate()
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            weeks.merge(monday, tripEarning(trip), Double::sum);
        }
        java.time.LocalDate thisWeek = now().toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<java.time.LocalDate, Double> week : weeks.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("booking_status", week.getKey().isBefore(thisWeek) ? 1 : 0);
            item.addProperty("weekly_payment", money(week.getValue()));
            item.addProperty("currency", db.getAsJsonObject("settings").get("currency").getAsString());
            item.addProperty("week_start_date", week.getKey().format(DAY));
            item.addProperty("week_end_date", week.getKey().plusDays(6).format(DAY));
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("weeks", page(items, offsetParam(call), EARNINGS_PAGE));
        return reply;
    }

    /**
     * One week (at most 7 days) of completed trips: pay (fares less fees), the cash fares the driver
     * kept, the payout (pay less cash), the payouts posted in the 7 days after the week and what
     * rolls over; trip time; a bar per day and a row per day with trips.
     */
    private JsonObject getWeeklySummary(Call call) {
        java.time.LocalDate start = dayParam(call, "week_start_date");
        java.time.LocalDate end = dayParam(call, "week_end_date");
        if (end.isBefore(start) || end.isAfter(start.plusDays(6))) {
            throw new ApiError(400, "A week runs from week_start_date to at most 6 days later.");
        }
        List<JsonObject> trips = completedTrips(call.driverId(), start.atStartOfDay(), end.plusDays(1).atStartOfDay());
        double pay = 0;
        double cash = 0;
        int minutes = 0;
        for (JsonObject trip : trips) {
            pay += tripEarning(trip);
            cash += tripCash(trip);
            minutes += (int) number(trip, "duration_min");
        }
        double deposited = 0;
        for (JsonObject transaction : rows("transactions", "driver_id", call.driverId(), "type", "payout", "status", "posted")) {
            LocalDateTime posted = time(text(transaction, "posted_date"));
            if (!posted.isBefore(end.plusDays(1).atStartOfDay()) && posted.isBefore(end.plusDays(8).atStartOfDay())) {
                deposited -= number(transaction, "amount");
            }
        }
        JsonArray graph = new JsonArray();
        JsonArray days = new JsonArray();
        for (java.time.LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            List<JsonObject> dayTrips = completedTrips(call.driverId(), day.atStartOfDay(), day.plusDays(1).atStartOfDay());
            double dayPay = 0;
            for (JsonObject trip : dayTrips) {
                dayPay += tripEarning(trip);
            }
            JsonObject item = new JsonObject();
            item.addProperty("day", day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US));
            item.addProperty("date", day.format(DAY_SHOWN));
            item.addProperty("date1", day.format(DAY));
            item.addProperty("trips_taken", dayTrips.size());
            item.addProperty("earning", twoPlaces(dayPay));
            graph.add(item);
            if (!dayTrips.isEmpty()) {
                days.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("earning_help_url", db.getAsJsonObject("settings").get("help_url"));
        reply.add("currency", db.getAsJsonObject("settings").get("currency"));
        reply.addProperty("weekly_payment", twoPlaces(pay));
        reply.addProperty("payout", twoPlaces(pay - cash));
        reply.addProperty("cash_collected", twoPlaces(cash));
        reply.addProperty("direct_deposit", twoPlaces(deposited));
        reply.addProperty("rollover_adjustments", twoPlaces(pay - cash - deposited));
        reply.addProperty("weekly_time_online", hoursAndMinutes(minutes));
        reply.addProperty("weekly_trips_taken", String.valueOf(trips.size()));
        reply.add("payment_graph", graph);
        reply.add("daily_trips", days);
        return reply;
    }

    /** One day's completed trips: pay, cash fares kept, trip time, and a row per trip. */
    private JsonObject getDailyEarning(Call call) {
        java.time.LocalDate day = dayParam(call, "date");
        List<JsonObject> trips = completedTrips(call.driverId(), day.atStartOfDay(), day.plusDays(1).atStartOfDay());
        trips.sort((a, b) -> text(a, "completed_at").compareTo(text(b, "completed_at")));
        double pay = 0;
        double cash = 0;
        int minutes = 0;
        JsonArray tripRows = new JsonArray();
        for (JsonObject trip : trips) {
            pay += tripEarning(trip);
            cash += tripCash(trip);
            minutes += (int) number(trip, "duration_min");
            JsonObject item = new JsonObject();
            item.add("trip_id", trip.get("id"));
            item.addProperty("trips_taken", 1);
            item.addProperty("earning", twoPlaces(tripEarning(trip)));
            item.addProperty("date", time(text(trip, "completed_at")).format(SHOWN));
            item.addProperty("date1", day.format(DAY));
            item.addProperty("time", hoursAndMinutes((int) number(trip, "duration_min")));
            tripRows.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("currency", db.getAsJsonObject("settings").get("currency"));
        reply.addProperty("earning", twoPlaces(pay));
        reply.addProperty("cash_collected", twoPlaces(cash));
        reply.addProperty("time_online", hoursAndMinutes(minutes));
        reply.addProperty("trips_taken", String.valueOf(trips.size()));
        reply.add("earning_help_url", db.getAsJsonObject("settings").get("help_url"));
        reply.add("trips", tripRows);
        return reply;
    }

    /**
     * The balance (the sum of the posted transactions) and the posted transactions, latest first,
     * paged: each with its amount ("go") and cash collected, and the balance and cash collected
     * before it ("_prev").
     */
    private JsonObject getDriverBalance(Call call) {
        List<JsonObject> posted = rows("transactions", "driver_id", call.driverId(), "status", "posted");
        posted.sort((a, b) -> text(a, "posted_date").compareTo(text(b, "posted_date")));
        double balance = 0;
        double cash = 0;
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject transaction : posted) {
            JsonObject item = new JsonObject();
            item.add("booking_id", transaction.get("booking_id"));
            item.addProperty("cash_collected", twoPlaces(number(transaction, "cash_collected")));
            item.addProperty("cash_collected_prev", twoPlaces(cash));
            item.addProperty("go", twoPlaces(number(transaction, "amount")));
            item.addProperty("go_prev", twoPlaces(balance));
            item.addProperty("status", "Posted");
            item.addProperty("posted_date", time(text(transaction, "posted_date")).format(SHOWN));
            item.addProperty("requested_date", time(text(transaction, "requested_date")).format(SHOWN));
            items.add(0, item);
            balance += number(transaction, "amount");
            cash += number(transaction, "cash_collected");
        }
        JsonObject reply = new JsonObject();
        reply.add("currency", db.getAsJsonObject("settings").get("currency"));
        reply.addProperty("remaining_balance", twoPlaces(balance));
        reply.add("posted_transactions", page(items, offsetParam(call), EARNINGS_PAGE));
        return reply;
    }

    /**
     * The driver's finished bookings (not requested, not in progress), latest first, paged.
     * trip_status: 2 missed (rejected), 3 completed, 4 cancelled.
     */
    private JsonObject getDriverPastTrips(Call call) {
        List<JsonObject> past = new ArrayList<>();
        for (JsonObject booking : rows("bookings", "driver_id", call.driverId())) {
            String status = text(booking, "status");
            if (!"requested".equals(status) && !IN_PROGRESS.contains(status)) {
                past.add(booking);
            }
        }
        past.sort((a, b) -> text(b, "requested_at").compareTo(text(a, "requested_at")));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject booking : past) {
            String status = text(booking, "status");
            JsonObject car = find("cars", "id", booking.get("car_id"));
            JsonObject item = new JsonObject();
            item.add("trip_id", booking.get("id"));
            item.addProperty("fare", twoPlaces(number(booking, "fare")));
            item.addProperty("trip_status", "completed".equals(status) ? 3 : "missed".equals(status) ? 2 : 4);
            item.addProperty("vehicle_type_id", car == null ? 0 : (int) number(car, "vehicle_type_id"));
            item.addProperty("trip_date", time(text(booking, "requested_at")).format(SHOWN));
            item.add("currency", db.getAsJsonObject("settings").get("currency"));
            item.addProperty("car_type", car == null ? "" : nameOf("vehicle_types", "id", car.get("vehicle_type_id"), "name"));
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("trips", page(items, offsetParam(call), EARNINGS_PAGE));
        return reply;
    }

    /** One of the driver's trips: fare, fee, pay, cash kept, places, time, distance and tax. */
    private JsonObject getTripDetails(Call call) {
        long id = call.number("booking_id");
        JsonObject booking = find("bookings", "id", id, "driver_id", call.driverId());
        if (booking == null) {
            throw new ApiError(404, "You have no trip numbered " + id + ".");
        }
        JsonObject settings = db.getAsJsonObject("settings");
        double fare = number(booking, "fare");
        double tax = number(booking, "tax");
        JsonObject reply = new JsonObject();
        reply.add("currency", settings.get("currency"));
        reply.addProperty("fare", twoPlaces(fare));
        reply.addProperty("miryde_fee", twoPlaces(number(booking, "fee")));
        reply.addProperty("earnings", twoPlaces(tripEarning(booking)));
        reply.addProperty("cash_collected", twoPlaces("completed".equals(text(booking, "status")) ? tripCash(booking) : 0));
        reply.add("start_location_title", booking.getAsJsonObject("pickup").get("title"));
        reply.add("end_location_title", booking.getAsJsonObject("destination").get("title"));
        reply.addProperty("route_image", "");
        reply.addProperty("trip_duration", hoursAndMinutes((int) number(booking, "duration_min")));
        reply.addProperty("trip_distance", String.format(Locale.US, "%.1f km", number(booking, "distance_km")));
        reply.add("help_url", settings.get("help_url"));
        reply.addProperty("hst_tax", money(tax));
        reply.addProperty("hst_title", (text(settings, "tax_title") + " " + (fare > 0 ? Math.round(tax * 100 / fare) + "%" : "")).trim());
        return reply;
    }

    /**
     * The driver's invite code and link, the reward per friend, and the invites whose friend has
     * not yet reached settings.invite_target trips, latest first.
     */
    private JsonObject getInvites(Call call) {
        JsonObject settings = db.getAsJsonObject("settings");
        int target = settings.get("invite_target").getAsInt();
        List<JsonObject> invites = rows("invites", "driver_id", call.driverId());
        invites.sort((a, b) -> text(b, "date").compareTo(text(a, "date")));
        JsonArray incomplete = new JsonArray();
        for (JsonObject invite : invites) {
            int done = (int) number(invite, "completed_trips");
            if (done < target) {
                JsonObject item = new JsonObject();
                item.add("invite_id", invite.get("id"));
                item.add("friend_name", invite.get("friend_name"));
                item.add("friend_phone", invite.get("friend_phone"));
                item.add("friend_avatar", invite.get("friend_avatar"));
                item.addProperty("target", target);
                item.addProperty("remaining_target", target - done);
                item.add("invite_title", invite.get("friend_name"));
                item.addProperty("invite_subtitle", "Invited " + time(text(invite, "date")).format(DAY_SHOWN));
                item.addProperty("invite_details", done + " of " + target + " trips completed");
                incomplete.add(item);
            }
        }
        String code = text(call.driver, "referral_code");
        JsonObject reply = new JsonObject();
        reply.addProperty("invite_code", code);
        reply.addProperty("invite_reward_text", "Earn " + money(settings.get("invite_reward").getAsDouble())
                + " for each friend who completes " + target + " trips");
        reply.addProperty("invite_reward", settings.get("invite_reward").getAsInt());
        reply.add("currency", settings.get("currency"));
        reply.addProperty("promotional_url", text(settings, "invite_url") + code);
        reply.add("incomplete_invites", incomplete);
        return reply;
    }

    /** The driver's bookings completed in [from, to). */
    private List<JsonObject> completedTrips(long driverId, LocalDateTime from, LocalDateTime to) {
        List<JsonObject> trips = new ArrayList<>();
        for (JsonObject booking : rows("bookings", "driver_id", driverId, "status", "completed")) {
            LocalDateTime done = time(text(booking, "completed_at"));
            if (!done.isBefore(from) && done.isBefore(to)) {
                trips.add(booking);
            }
        }
        return trips;
    }

    /** The trips the driver completed while the quest ran. */
    private int questTrips(long driverId, JsonObject quest) {
        return completedTrips(driverId, time(text(quest, "start_date")), time(text(quest, "end_date")).plusSeconds(1)).size();
    }

    private static double tripEarning(JsonObject booking) {
        return number(booking, "fare") - number(booking, "fee");
    }

    /** The fare the driver took in cash (payment_mode 0), which the service is owed its fee on. */
    private static double tripCash(JsonObject booking) {
        return number(booking, "payment_mode") == 0 ? number(booking, "fare") : 0;
    }

    private static String twoPlaces(double amount) {
        return String.format(Locale.US, "%.2f", Math.abs(amount) < 0.005 ? 0 : amount);
    }

    private static String hoursAndMinutes(int minutes) {
        return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
    }

    /** A required time parameter, yyyy-MM-dd HH:mm:ss. */
    private static LocalDateTime timeParam(Call call, String key) {
        String value = call.text(key);
        try {
            return LocalDateTime.parse(value, TIME);
        } catch (java.time.format.DateTimeParseException e) {
            throw new ApiError(400, key + " is not a time (yyyy-MM-dd HH:mm:ss): \"" + value + "\".");
        }
    }

    /** A required date parameter, yyyy-MM-dd. */
    private static java.time.LocalDate dayParam(Call call, String key) {
        String value = call.text(key);
        try {
            return java.time.LocalDate.parse(value, DAY);
        } catch (java.time.format.DateTimeParseException e) {
            throw new ApiError(400, key + " is not a date (yyyy-MM-dd): \"" + value + "\".");
        }
    }

    /** The offset of a paged list: a whole number, 0 or more. */
    private static int offsetParam(Call call) {
        long offset = call.number("offset");
        if (offset < 0) {
            throw new ApiError(400, "offset must be 0 or more.");
        }
        return (int) offset;
    }

    /** Adds a row to a collection, for tests whose case the seed's few rows don't make. */
    public synchronized void insert(String collection, JsonObject row) {
        table(collection).add(row);
    }

    // endregion

    // region The Ratings tab

    private void ratingsCalls() {
        calls.put("getRatingDetails", this::getRatingDetails);
        calls.put("getConfirmationDetails", this::getConfirmationDetails);
        calls.put("getCancellationDetails", this::getCancellationDetails);
        calls.put("getDriverFeedback", this::getDriverFeedback);
        calls.put("getDriverCompliments", this::getDriverCompliments);
        calls.put("getDriverNotes", this::getDriverNotes);
    }

    /** The page size of rider feedback and notes (the screens page by 50). */
    private static final int RATINGS_PAGE = 50;

    /** Rated and completed trips, the average, and how many ratings have each number of stars (5 down to 1). */
    private JsonObject getRatingDetails(Call call) {
        List<JsonObject> ratings = rows("ratings", "driver_id", call.driverId());
        int[] perStar = new int[6];
        for (JsonObject rating : ratings) {
            int star = (int) Math.round(number(rating, "stars"));
            perStar[Math.max(0, Math.min(5, star))]++;
        }
        JsonArray starRating = new JsonArray();
        for (int star = 5; star >= 1; star--) {
            JsonObject item = new JsonObject();
            item.addProperty("number_of_stars", star);
            item.addProperty("rating", String.valueOf(perStar[star]));
            starRating.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total_rated_trips", String.valueOf(ratings.size()));
        reply.addProperty("total_trips_taken", String.valueOf(rows("bookings", "driver_id", call.driverId(), "status", "completed").size()));
        reply.addProperty("average_rating", averageStars(ratings));
        reply.add("star_rating", starRating);
        return reply;
    }

    /** Requests taken (not missed) out of the requests answered or missed. */
    private JsonObject getConfirmationDetails(Call call) {
        int[] requests = requestCounts(call.driverId());
        JsonObject reply = new JsonObject();
        reply.addProperty("confirmation_rate", String.valueOf(percent(requests[1], requests[0])));
        reply.addProperty("confirmation_rate_description", requests[0] == 0 ? "No trip requests have reached you yet."
                : "You accepted " + requests[1] + " of the " + requests[0] + " trip requests sent to you.");
        reply.addProperty("confrimed_trips", String.valueOf(requests[1]));
        reply.addProperty("trip_requests", String.valueOf(requests[0]));
        reply.add("tracking_promotion_url", db.getAsJsonObject("settings").get("tracking_promotion_url"));
        return reply;
    }

    /** Trips the driver cancelled out of the requests taken. */
    private JsonObject getCancellationDetails(Call call) {
        int[] requests = requestCounts(call.driverId());
        JsonObject reply = new JsonObject();
        reply.addProperty("cancellation_rate", String.valueOf(percent(requests[2], requests[1])));
        reply.addProperty("cancellation_rate_description", requests[1] == 0 ? "You have not accepted any trips yet."
                : "You cancelled " + requests[2] + " of the " + requests[1] + " trips you accepted.");
        reply.add("tracking_promotion_url", db.getAsJsonObject("settings").get("tracking_promotion_url"));
        return reply;
    }

    /** The ratings that carry a comment, newest first, one page from offset. */
    private JsonObject getDriverFeedback(Call call) {
        int offset = pageOffset(call);
        List<JsonObject> feedback = new ArrayList<>();
        for (JsonObject rating : newestFirst(rows("ratings", "driver_id", call.driverId()))) {
            if (!text(rating, "comment").trim().isEmpty()) {
                JsonObject rider = find("riders", "id", rating.get("rider_id"));
                JsonObject item = new JsonObject();
                item.addProperty("rider_name", rider == null ? "" : text(rider, "firstname") + " " + text(rider, "lastname"));
                item.addProperty("image", rider == null ? "" : text(rider, "image"));
                item.add("rating", rating.get("stars"));
                item.add("comment", rating.get("comment"));
                item.addProperty("date", time(text(rating, "date")).format(SHOWN));
                feedback.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("feedback", page(feedback, offset, RATINGS_PAGE));
        return reply;
    }

    /** Every compliment badge with the number of times riders gave it to this driver. */
    private JsonObject getDriverCompliments(Call call) {
        JsonArray compliments = new JsonArray();
        for (JsonElement element : table("compliments")) {
            JsonObject compliment = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("compliment_id", compliment.get("id"));
            item.add("compliment_title", compliment.get("title"));
            item.add("compliment_description", compliment.get("description"));
            item.add("image", compliment.get("image"));
            item.addProperty("total_received",
                    rows("driver_compliments", "driver_id", call.driverId(), "compliment_id", compliment.get("id")).size());
            compliments.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("compliments", compliments);
        return reply;
    }

    /** The riders' notes, newest first, one page from offset, each with the stars given on that trip (0: none). */
    private JsonObject getDriverNotes(Call call) {
        int offset = pageOffset(call);
        List<JsonObject> notes = new ArrayList<>();
        for (JsonObject note : newestFirst(rows("notes", "driver_id", call.driverId()))) {
            JsonObject rating = find("ratings", "driver_id", call.driverId(), "booking_id", note.get("booking_id"));
            JsonObject item = new JsonObject();
            item.add("notes", note.get("note"));
            item.addProperty("star", rating == null ? 0 : (int) Math.round(number(rating, "stars")));
            item.addProperty("date", time(text(note, "date")).format(SHOWN));
            notes.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("notes", page(notes, offset, RATINGS_PAGE));
        return reply;
    }

    /**
     * A driver's trip requests: [0] answered or missed (all but "requested"), [1] taken (not
     * missed), [2] cancelled by the driver.
     */
    private int[] requestCounts(long driverId) {
        int[] counts = new int[3];
        for (JsonObject booking : rows("bookings", "driver_id", driverId)) {
            String status = text(booking, "status");
            if (!"requested".equals(status)) {
                counts[0]++;
                counts[1] += "missed".equals(status) ? 0 : 1;
                counts[2] += "cancelled_driver".equals(status) ? 1 : 0;
            }
        }
        return counts;
    }

    private static int pageOffset(Call call) {
        long offset = call.number("offset");
        if (offset < 0) {
            throw new ApiError(400, "offset must not be negative.");
        }
        return (int) Math.min(offset, Integer.MAX_VALUE);
    }

    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        rows.sort((a, b) -> text(b, "date").compareTo(text(a, "date")));
        return rows;
    }

    // endregion

    // region The Account tab: profile, documents, vehicles, public profile

    private void accountCalls() {
        calls.put("updateDriverPhoto", this::updateDriverPhoto);
        calls.put("updateEmail", this::updateEmail);
        calls.put("updatePhone", this::updatePhone);
        calls.put("resendMobileVerification", this::resendMobileVerification);
        calls.put("verifyPhone", this::verifyPhone);
        calls.put("getCountries", this::getCountries);
        calls.put("getStates", this::getStates);
        calls.put("getCities", this::getCities);
        calls.put("updateDriverAddress", this::updateDriverAddress);
        calls.put("getUploadedDocumentStatus", this::getUploadedDocumentStatus);
        calls.put("updateDocument", this::updateDocument);
        calls.put("updateVehicleDocument", this::updateVehicleDocument);
        calls.put("driverCarDetails", this::driverCarDetails);
        calls.put("selectDriverCar", this::selectDriverCar);
        calls.put("getPartnerDriverProfile", this::getPartnerDriverProfile);
        calls.put("updatePartnerDriverProfile", this::updatePartnerDriverProfile);
        calls.put("getLanguages", this::getLanguages);
        calls.put("getRecommendations", this::getRecommendations);
    }

    /** The files a car keeps: the file_type values of updateVehicleDocument. */
    private static final List<String> VEHICLE_FILES = Arrays.asList("vehicle_insurance", "safety_certificate", "registration_book");
    /** The text fields of the public profile that updatePartnerDriverProfile sets. */
    private static final List<String> PROFILE_TEXTS = Arrays.asList("describe_yourself", "fun_fact", "favourite_story", "area");

    /** A new profile photo: the upload is recorded and its address becomes the driver's image. */
    private JsonObject updateDriverPhoto(Call call) {
        call.driver.addProperty("image", upload(call, "avatar"));
        JsonObject reply = message("Your photo is updated.");
        reply.add("image", call.driver.get("image"));
        return reply;
    }

    /** A new email, unverified until the driver follows the link sent to it. Reply: {email, message}. */
    private JsonObject updateEmail(Call call) {
        String email = call.text("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, email + " is not a valid email address.");
        }
        JsonObject owner = findDriverByEmail(email);
        if (owner != null && owner.get("id").getAsLong() != call.driverId()) {
            throw new ApiError(409, email + " is used by another account.");
        }
        call.driver.addProperty("email", email);
        call.driver.addProperty("email_verified", 0);
        JsonObject reply = message("We have sent a verification link to " + email + ".");
        reply.addProperty("email", email);
        return reply;
    }

    /** A new number ("+" country code and digits), unverified until verifyPhone. Reply: {message}; the code goes to the phone alone. */
    private JsonObject updatePhone(Call call) {
        String mobile = call.text("mobile").replaceAll("[\\s()-]", "");
        if (!mobile.matches("\\+\\d{8,15}")) {
            throw new ApiError(400, mobile + " is not a valid phone number: it takes the country code and the number.");
        }
        for (JsonObject owner : rows("drivers", "mobile", mobile)) {
            if (owner.get("id").getAsLong() != call.driverId()) {
                throw new ApiError(409, mobile + " is used by another account.");
            }
        }
        call.driver.addProperty("mobile", mobile);
        call.driver.addProperty("mobile_verified", 0);
        JsonObject verification = new JsonObject();
        verification.addProperty("id", nextId("phone_verifications"));
        verification.add("driver_id", call.driver.get("id"));
        verification.addProperty("mobile", mobile);
        verification.addProperty("code", verificationCode());
        verification.addProperty("sent_at", now().format(TIME));
        verification.addProperty("verified", false);
        table("phone_verifications").add(verification);
        return message("We have sent a code to " + mobile + ".");
    }

    /** A new code for the number waiting for verification. Reply: {message}. */
    private JsonObject resendMobileVerification(Call call) {
        String mobile = call.text("mobile");
        JsonObject verification = pendingVerification(call);
        if (!same(text(verification, "mobile"), mobile)) {
            throw new ApiError(404, mobile + " is not waiting for verification.");
        }
        String code;
        do {
            code = verificationCode();
        } while (code.equals(text(verification, "code")));
        verification.addProperty("code", code);
        verification.addProperty("sent_at", now().format(TIME));
        return message("We have sent a new code to " + mobile + ".");
    }

    private JsonObject verifyPhone(Call call) {
        String code = call.text("code");
        JsonObject verification = pendingVerification(call);
        if (!code.equals(text(verification, "code"))) {
            throw new ApiError(400, "The verification code is incorrect.");
        }
        verification.addProperty("verified", true);
        call.driver.addProperty("mobile_verified", 1);
        return message("Your phone number " + text(verification, "mobile") + " is verified.");
    }

    /** The driver's latest number change still waiting for its code. */
    private JsonObject pendingVerification(Call call) {
        JsonObject latest = null;
        for (JsonObject verification : rows("phone_verifications", "driver_id", call.driverId(), "verified", false)) {
            latest = verification;
        }
        if (latest == null) {
            throw new ApiError(404, "No phone number is waiting for verification.");
        }
        return latest;
    }

    private static String verificationCode() {
        return String.format(Locale.US, "%04d", java.util.concurrent.ThreadLocalRandom.current().nextInt(10000));
    }

    /** {countries: [{country_id, country_name, dial_code}]}. */
    private JsonObject getCountries(Call call) {
        JsonArray countries = new JsonArray();
        for (JsonElement country : table("countries")) {
            countries.add(country.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("countries", countries);
        return reply;
    }

    /** {states: [{state_id, state_name}]} of one country. */
    private JsonObject getStates(Call call) {
        JsonObject country = require("countries", "country_id", call.number("country_id"), "There is no country with id " + call.number("country_id") + ".");
        JsonArray states = new JsonArray();
        for (JsonObject state : rows("states", "country_id", country.get("country_id"))) {
            JsonObject item = new JsonObject();
            item.add("state_id", state.get("state_id"));
            item.add("state_name", state.get("state_name"));
            states.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("states", states);
        return reply;
    }

    /** {cities: [{city_id, city_name}]} of one state. */
    private JsonObject getCities(Call call) {
        JsonObject state = require("states", "state_id", call.number("state_id"), "There is no state with id " + call.number("state_id") + ".");
        JsonArray cities = new JsonArray();
        for (JsonObject city : rows("cities", "state_id", state.get("state_id"))) {
            JsonObject item = new JsonObject();
            item.add("city_id", city.get("city_id"));
            item.add("city_name", city.get("city_name"));
            cities.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("cities", cities);
        return reply;
    }

    /** The street address, postal code and a city that lies in the state and country given. */
    private JsonObject updateDriverAddress(Call call) {
        String location = call.text("location");
        String postalCode = call.text("postal_code");
        JsonObject country = require("countries", "country_id", call.number("country_id"), "There is no country with id " + call.number("country_id") + ".");
        JsonObject state = find("states", "state_id", call.number("state_id"), "country_id", country.get("country_id"));
        if (state == null) {
            throw new ApiError(400, "There is no state with id " + call.number("state_id") + " in " + text(country, "country_name") + ".");
        }
        JsonObject city = find("cities", "city_id", call.number("city_id"), "state_id", state.get("state_id"));
        if (city == null) {
            throw new ApiError(400, "There is no city with id " + call.number("city_id") + " in " + text(state, "state_name") + ".");
        }
        call.driver.addProperty("location", location);
        call.driver.addProperty("postal_code", postalCode);
        call.driver.add("country_id", country.get("country_id"));
        call.driver.add("state_id", state.get("state_id"));
        call.driver.add("city_id", city.get("city_id"));
        return message("Your address is updated to " + location + ", " + text(city, "city_name") + ".");
    }

    /**
     * {driver_documents: [...], vehicle_documents: [...]}: every driver document with what the
     * driver uploaded for it, and the files of each of the driver's cars.
     */
    private JsonObject getUploadedDocumentStatus(Call call) {
        JsonArray driverDocuments = new JsonArray();
        for (JsonObject document : rows("documents", "doc_for", "driver")) {
            driverDocuments.add(driverDocumentJson(call.driverId(), document));
        }
        JsonArray vehicleDocuments = new JsonArray();
        for (JsonObject car : rows("cars", "driver_id", call.driverId())) {
            vehicleDocuments.add(vehicleDocumentJson(car));
        }
        JsonObject reply = new JsonObject();
        reply.add("driver_documents", driverDocuments);
        reply.add("vehicle_documents", vehicleDocuments);
        return reply;
    }

    /** A new file for one driver document; it waits for review again (doc_status 0). Reply: {documents, message}. */
    private JsonObject updateDocument(Call call) {
        JsonObject document = find("documents", "id", call.number("document_id"), "doc_for", "driver");
        if (document == null) {
            throw new ApiError(404, "There is no driver document with id " + call.number("document_id") + ".");
        }
        String url = upload(call, "picture");
        JsonObject row = find("driver_documents", "driver_id", call.driverId(), "document_id", document.get("id"));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", nextId("driver_documents"));
            row.add("driver_id", call.driver.get("id"));
            row.add("document_id", document.get("id"));
            table("driver_documents").add(row);
        }
        row.addProperty("doc_status", 0);
        row.addProperty("doc_file", url);
        row.addProperty("doc_expires", "");
        JsonObject reply = message(text(document, "doc_name") + " is uploaded and waits for review.");
        reply.add("documents", driverDocumentJson(call.driverId(), document));
        return reply;
    }

    /** A new file for one of a car's documents. Reply: {status: 1, vehicle, message}. */
    private JsonObject updateVehicleDocument(Call call) {
        JsonObject car = find("cars", "id", call.number("vehicle_id"), "driver_id", call.driverId());
        if (car == null) {
            throw new ApiError(404, "You have no vehicle with id " + call.number("vehicle_id") + ".");
        }
        String fileType = call.text("file_type");
        if (!VEHICLE_FILES.contains(fileType)) {
            throw new ApiError(400, "file_type must be one of " + VEHICLE_FILES + ", not \"" + fileType + "\".");
        }
        car.addProperty(fileType, upload(call, "file"));
        JsonObject reply = message("The " + fileType.replace('_', ' ') + " of " + text(car, "vehicle_name") + " is uploaded.");
        reply.addProperty("status", 1);
        reply.add("vehicle", vehicleDocumentJson(car));
        return reply;
    }

    /** {cars: [...]}: the driver's cars. */
    private JsonObject driverCarDetails(Call call) {
        JsonArray cars = new JsonArray();
        for (JsonObject car : rows("cars", "driver_id", call.driverId())) {
            cars.add(carJson(car));
        }
        JsonObject reply = new JsonObject();
        reply.add("cars", cars);
        return reply;
    }

    /** Makes one of the driver's cars the default one, the car the driver drives. */
    private JsonObject selectDriverCar(Call call) {
        JsonObject chosen = find("cars", "id", call.number("vehicle_id"), "driver_id", call.driverId());
        if (chosen == null) {
            throw new ApiError(404, "You have no vehicle with id " + call.number("vehicle_id") + ".");
        }
        for (JsonObject car : rows("cars", "driver_id", call.driverId())) {
            car.addProperty("is_default", car == chosen ? 1 : 0);
        }
        call.driver.add("vehicle_type_id", chosen.get("vehicle_type_id"));
        return message("You now drive the " + text(chosen, "vehicle_name") + ".");
    }

    /**
     * The public profile: the driver's texts, languages and ask-about topics, completed trips, the
     * average rating, whole months since joining and the compliments received, by kind.
     */
    private JsonObject getPartnerDriverProfile(Call call) {
        JsonObject driver = call.driver;
        int trips = rows("bookings", "driver_id", call.driverId(), "status", "completed").size();
        List<JsonObject> ratings = rows("ratings", "driver_id", call.driverId());
        JsonArray compliments = new JsonArray();
        for (JsonElement element : table("compliments")) {
            JsonObject compliment = element.getAsJsonObject();
            int received = rows("driver_compliments", "driver_id", call.driverId(), "compliment_id", compliment.get("id")).size();
            if (received > 0) {
                JsonObject item = new JsonObject();
                item.add("compliment_id", compliment.get("id"));
                item.add("compliment_title", compliment.get("title"));
                item.add("compliment_description", compliment.get("description"));
                item.add("image", compliment.get("image"));
                item.addProperty("total_received", received);
                compliments.add(item);
            }
        }
        JsonArray askAbout = new JsonArray();
        for (JsonElement id : driver.getAsJsonArray("ask_about_ids")) {
            JsonObject topic = find("recommendations", "id", id);
            if (topic != null) {
                askAbout.add(topic.deepCopy());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("partner_id", driver.get("id"));
        for (String key : Arrays.asList("firstname", "lastname", "image", "describe_yourself", "fun_fact", "favourite_story", "area")) {
            reply.addProperty(key, text(driver, key));
        }
        reply.addProperty("location", nameOf("cities", "city_id", driver.get("city_id"), "city_name"));
        reply.addProperty("trips_taken", trips);
        reply.addProperty("rating", averageStars(ratings));
        reply.addProperty("user_since", String.valueOf(java.time.temporal.ChronoUnit.MONTHS.between(time(text(driver, "created_at")), now())));
        reply.add("rider_compliments", compliments);
        reply.add("known_languages", driverLanguages(driver));
        reply.add("ask_about", askAbout);
        return reply;
    }

    /**
     * Sets one field of the public profile: a text (describe_yourself, fun_fact, favourite_story,
     * area) or a comma-joined id list (languages, ask_about; "" clears it).
     */
    private JsonObject updatePartnerDriverProfile(Call call) {
        for (String field : PROFILE_TEXTS) {
            if (call.body.has(field)) {
                call.driver.addProperty(field, call.text(field));
                return message("Your profile is updated.");
            }
        }
        if (call.body.has("languages")) {
            call.driver.add("language_ids", idList(call.optText("languages"), "languages", "language"));
            return message("Your languages are updated.");
        }
        if (call.body.has("ask_about")) {
            call.driver.add("ask_about_ids", idList(call.optText("ask_about"), "recommendations", "topic"));
            return message("Your topics are updated.");
        }
        throw new ApiError(400, "Name the profile field to change: one of " + PROFILE_TEXTS + ", languages or ask_about.");
    }

    /** The ids of a comma-joined list, each one a row of the table. */
    private JsonArray idList(String text, String table, String what) {
        JsonArray ids = new JsonArray();
        for (String part : text.split(",")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            JsonObject row = find(table, "id", part.trim());
            if (row == null) {
                throw new ApiError(400, "There is no " + what + " with id \"" + part.trim() + "\".");
            }
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /** {languages: [{id, name, symbol}]}: every language a driver can choose. */
    private JsonObject getLanguages(Call call) {
        JsonObject reply = new JsonObject();
        reply.add("languages", table("languages").deepCopy());
        return reply;
    }

    /** {recommendations: [{id, name}]}: every topic riders can ask a driver about. */
    private JsonObject getRecommendations(Call call) {
        JsonObject reply = new JsonObject();
        reply.add("recommendations", table("recommendations").deepCopy());
        return reply;
    }

    /** A driver document as DocumentsActivity reads it, with the driver's upload for it, if any. */
    private JsonObject driverDocumentJson(long driverId, JsonObject document) {
        JsonObject row = find("driver_documents", "driver_id", driverId, "document_id", document.get("id"));
        JsonObject json = new JsonObject();
        json.add("id", document.get("id"));
        json.add("document_id", document.get("id"));
        json.add("doc_name", document.get("doc_name"));
        json.add("doc_for", document.get("doc_for"));
        json.addProperty("doc_status", row == null ? 0 : (int) number(row, "doc_status"));
        json.addProperty("doc_file", row == null ? "" : text(row, "doc_file"));
        json.addProperty("doc_expires", row == null ? "" : text(row, "doc_expires"));
        return json;
    }

    /** A car's documents as VehicleDocModel reads them; the default car is the active one. */
    private JsonObject vehicleDocumentJson(JsonObject car) {
        JsonObject json = new JsonObject();
        json.add("id", car.get("id"));
        json.add("vehicle_id", car.get("id"));
        json.add("vehicle_name", car.get("vehicle_name"));
        for (String file : VEHICLE_FILES) {
            json.addProperty(file, text(car, file));
        }
        json.add("is_active", car.get("is_default"));
        json.addProperty("registration_book_expiry", text(car, "registration_book_expiry"));
        return json;
    }

    /**
     * Records the file sent in a multipart field ({filename, size}, as parseMultipart reads it) and
     * answers the address it is kept under.
     */
    private String upload(Call call, String field) {
        JsonElement part = call.body.get(field);
        if (part == null || !part.isJsonObject()) {
            throw new ApiError(400, field + " must be sent as a file.");
        }
        JsonObject file = part.getAsJsonObject();
        if (number(file, "size") <= 0) {
            throw new ApiError(400, "The file " + text(file, "filename") + " is empty.");
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId("uploads"));
        row.add("driver_id", call.driver.get("id"));
        row.addProperty("call", call.name);
        row.addProperty("field", field);
        row.add("filename", file.get("filename"));
        row.add("size", file.get("size"));
        row.addProperty("url", baseUrl() + "uploads/" + row.get("id").getAsLong() + "/" + text(file, "filename"));
        row.addProperty("uploaded_at", now().format(TIME));
        table("uploads").add(row);
        return text(row, "url");
    }

    /**
     * A multipart/form-data body as a JSON object: a text part becomes a string, a file part
     * {filename, size}. Null when the request is not multipart.
     */
    private static JsonObject parseMultipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            return null;
        }
        java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!boundary.find()) {
            throw new ApiError(400, "The multipart body names no boundary.");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        byte[] data = bytes.toByteArray();
        // One char per byte, so indexes in the text are indexes in the bytes.
        String raw = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        java.util.regex.Pattern name = java.util.regex.Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"");
        java.util.regex.Pattern filename = java.util.regex.Pattern.compile("(?i)filename=\"([^\"]*)\"");
        JsonObject body = new JsonObject();
        int at = raw.indexOf(delimiter);
        while (at >= 0 && !raw.startsWith("--", at + delimiter.length())) {
            int headersStart = raw.indexOf("\r\n", at) + 2;
            int headersEnd = raw.indexOf("\r\n\r\n", headersStart);
            int next = raw.indexOf("\r\n" + delimiter, headersStart);
            if (headersStart < 2 || headersEnd < 0 || next < 0 || headersEnd > next) {
                throw new ApiError(400, "The multipart body is malformed.");
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, UTF_8);
            java.util.regex.Matcher partName = name.matcher(headers);
            if (!partName.find()) {
                throw new ApiError(400, "A part of the multipart body has no name.");
            }
            java.util.regex.Matcher partFile = filename.matcher(headers);
            int contentStart = headersEnd + 4;
            if (partFile.find()) {
                JsonObject file = new JsonObject();
                file.addProperty("filename", partFile.group(1));
                file.addProperty("size", next - contentStart);
                body.add(partName.group(1), file);
            } else {
                body.addProperty(partName.group(1), new String(data, contentStart, next - contentStart, UTF_8));
            }
            at = next + 2;
        }
        return body;
    }

    // endregion

    // region Settings, payment and the sign-up steps

    private void settingsCalls() {
        calls.put("getPaymentMethods", this::getPaymentMethods);
        calls.put("setDefaultPaymentMethod", this::setDefaultPaymentMethod);
        calls.put("deleteRiderCreditCard", this::deleteRiderCreditCard);
        calls.put("addCreditCard", this::addCreditCard);
        calls.put("getBankAccount", this::getBankAccount);
        calls.put("getBanks", this::getBanks);
        calls.put("updateBankAccount", this::updateBankAccount);
        calls.put("getWayBills", this::getWayBills);
    }

    /**
     * {cards: [...], payment_type}: the driver's cards as PaymentMethodsModel reads them (card_no
     * masked but for its last four digits); payment_type is 1 when a default card is set, else 0.
     */
    private JsonObject getPaymentMethods(Call call) {
        JsonArray cards = new JsonArray();
        int paymentType = 0;
        for (JsonObject card : rows("cards", "driver_id", call.driverId())) {
            JsonObject item = new JsonObject();
            for (String key : Arrays.asList("card_id", "holder_name", "expiry_month", "expiry_year", "is_default", "zip_code")) {
                item.add(key, card.get(key));
            }
            item.addProperty("card_no", "**** **** **** " + text(card, "card_no"));
            cards.add(item);
            paymentType = Math.max(paymentType, (int) number(card, "is_default"));
        }
        JsonObject reply = new JsonObject();
        reply.add("cards", cards);
        reply.addProperty("payment_type", paymentType);
        return reply;
    }

    /** The card named by card_id, which must be one of the driver's. */
    private JsonObject ownCard(Call call) {
        long cardId = call.number("card_id");
        JsonObject card = find("cards", "card_id", cardId, "driver_id", call.driverId());
        if (card == null) {
            throw new ApiError(404, "You have no card with id " + cardId + ".");
        }
        return card;
    }

    /** Makes the card the driver's one default card. */
    private JsonObject setDefaultPaymentMethod(Call call) {
        if (call.number("is_default") != 1) {
            throw new ApiError(400, "is_default must be 1: a card is made the default, never unset.");
        }
        JsonObject chosen = ownCard(call);
        for (JsonObject card : rows("cards", "driver_id", call.driverId())) {
            card.addProperty("is_default", card == chosen ? 1 : 0);
        }
        return message("The card ending in " + text(chosen, "card_no") + " is now your default card.");
    }

    private JsonObject deleteRiderCreditCard(Call call) {
        JsonObject card = ownCard(call);
        if (number(card, "is_default") == 1) {
            throw new ApiError(400, "Your default card can't be deleted. Make another card the default first.");
        }
        table("cards").remove(card);
        return message("The card ending in " + text(card, "card_no") + " is deleted.");
    }

    /**
     * Checks the card the way a processor would (a number passing the Luhn check, a 3 or 4 digit
     * CVC, an expiry not in the past, a known country) and stores its last four digits. A
     * driver's first card becomes the default.
     */
    private JsonObject addCreditCard(Call call) {
        String holder = call.text("holder_name");
        String number = call.text("card_number").replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw new ApiError(400, "The card was refused: the card number is not valid.");
        }
        if (!call.text("cvc").matches("\\d{3,4}")) {
            throw new ApiError(400, "The card was refused: the CVC must be 3 or 4 digits.");
        }
        long month = call.number("exp_month");
        long year = call.number("exp_year");
        if (month < 1 || month > 12) {
            throw new ApiError(400, "exp_month must be from 1 to 12.");
        }
        if (year * 12 + month < now().getYear() * 12 + now().getMonthValue()) {
            throw new ApiError(400, "The card was refused: it expired in " + month + "/" + year + ".");
        }
        long countryId = call.number("country_id");
        require("countries", "country_id", countryId, "There is no country with id " + countryId + ".");
        String last4 = number.substring(number.length() - 4);
        if (find("cards", "driver_id", call.driverId(), "card_no", last4, "expiry_month", month, "expiry_year", year) != null) {
            throw new ApiError(409, "The card ending in " + last4 + " is already saved.");
        }
        long cardId = 0;
        for (JsonElement element : table("cards")) {
            cardId = Math.max(cardId, element.getAsJsonObject().get("card_id").getAsLong());
        }
        JsonObject card = new JsonObject();
        card.addProperty("card_id", cardId + 1);
        card.addProperty("driver_id", call.driverId());
        card.addProperty("card_no", last4);
        card.addProperty("holder_name", holder);
        card.addProperty("expiry_month", month);
        card.addProperty("expiry_year", year);
        card.addProperty("is_default", rows("cards", "driver_id", call.driverId()).isEmpty() ? 1 : 0);
        card.addProperty("country_id", countryId);
        table("cards").add(card);
        return message("Your card ending in " + last4 + " is saved.");
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** {status, bank_details} as BankAccount reads it, bank_names holding the account's bank. */
    private JsonObject getBankAccount(Call call) {
        JsonObject account = find("bank_accounts", "driver_id", call.driverId());
        if (account == null) {
            throw new ApiError(404, "No bank account is saved yet.");
        }
        JsonObject details = new JsonObject();
        for (String key : Arrays.asList("business_type", "holder_name", "account_number", "address", "city",
                "phone_number", "dob", "nationality", "cnic")) {
            details.add(key, account.get(key));
        }
        JsonArray names = new JsonArray();
        JsonObject bank = find("banks", "bank_id", account.get("bank_id"));
        if (bank != null) {
            names.add(bankJson(bank));
        }
        details.add("bank_names", names);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        reply.add("bank_details", details);
        return reply;
    }

    private static JsonObject bankJson(JsonObject bank) {
        JsonObject json = new JsonObject();
        json.add("bank_id", bank.get("bank_id"));
        json.add("bank_name", bank.get("bank_name"));
        return json;
    }

    /** {banks: [{bank_id, bank_name}]}: the banks of the driver's country. */
    private JsonObject getBanks(Call call) {
        JsonArray banks = new JsonArray();
        for (JsonObject bank : rows("banks", "country_id", call.driver.get("country_id"))) {
            banks.add(bankJson(bank));
        }
        JsonObject reply = new JsonObject();
        reply.add("banks", banks);
        return reply;
    }

    /** Saves the driver's payout account (one per driver), at a bank of their country. */
    private JsonObject updateBankAccount(Call call) {
        String holder = call.text("holder_name");
        String accountNumber = call.text("account_number").replace(" ", "");
        if (!accountNumber.matches("\\d{6,20}")) {
            throw new ApiError(400, "The account number must be 6 to 20 digits.");
        }
        long bankId = call.number("bank_id");
        JsonObject bank = find("banks", "bank_id", bankId, "country_id", call.driver.get("country_id"));
        if (bank == null) {
            throw new ApiError(400, "There is no bank with id " + bankId + " in your country.");
        }
        long businessType = call.number("business_type");
        if (businessType != 0 && businessType != 1) {
            throw new ApiError(400, "business_type must be 0 (individual) or 1 (company).");
        }
        JsonObject account = find("bank_accounts", "driver_id", call.driverId());
        if (account == null) {
            account = new JsonObject();
            account.addProperty("driver_id", call.driverId());
            table("bank_accounts").add(account);
        }
        account.addProperty("bank_id", bankId);
        account.addProperty("holder_name", holder);
        account.addProperty("account_number", accountNumber);
        account.addProperty("routing_number", call.optText("routing_number"));
        account.addProperty("business_type", businessType);
        for (String key : Arrays.asList("address", "city", "phone_number", "nationality", "cnic")) {
            account.addProperty(key, call.text(key));
        }
        account.addProperty("dob", call.optText("dob"));
        return message("Your bank account at " + text(bank, "bank_name") + " is saved.");
    }

    /**
     * {trip_details, driver_details}, each {title: value}: the ride in progress (empty when there
     * is none), and the driver with their default car.
     */
    private JsonObject getWayBills(Call call) {
        JsonObject ride = null;
        for (JsonObject booking : rows("bookings", "driver_id", call.driverId())) {
            if (IN_PROGRESS.contains(text(booking, "status"))
                    && (ride == null || text(booking, "requested_at").compareTo(text(ride, "requested_at")) > 0)) {
                ride = booking;
            }
        }
        JsonObject trip = new JsonObject();
        if (ride != null) {
            JsonObject rider = find("riders", "id", ride.get("rider_id"));
            trip.add("Booking number", ride.get("booking_no"));
            trip.addProperty("Rider", rider == null ? "" : text(rider, "firstname") + " " + text(rider, "lastname"));
            trip.add("Pickup", ride.getAsJsonObject("pickup").get("title"));
            trip.add("Destination", ride.getAsJsonObject("destination").get("title"));
            trip.addProperty("Requested at", time(text(ride, "requested_at")).format(SHOWN));
            trip.addProperty("Payment", number(ride, "payment_mode") == 0 ? "Cash" : "Card");
        }
        JsonObject driver = new JsonObject();
        driver.addProperty("Driver", text(call.driver, "firstname") + " " + text(call.driver, "lastname"));
        driver.add("Mobile", call.driver.get("mobile"));
        JsonObject car = find("cars", "driver_id", call.driverId(), "is_default", 1);
        if (car != null) {
            driver.add("Vehicle", car.get("vehicle_name"));
            driver.addProperty("Vehicle type", nameOf("vehicle_types", "id", car.get("vehicle_type_id"), "name"));
            driver.add("Number plate", car.get("number_plate"));
        }
        JsonObject reply = new JsonObject();
        reply.add("trip_details", trip);
        reply.add("driver_details", driver);
        return reply;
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

    /** The average of the ratings' stars, to two places ("0.00" with none). */
    private String averageStars(List<JsonObject> ratings) {
        double stars = 0;
        for (JsonObject rating : ratings) {
            stars += number(rating, "stars");
        }
        return String.format(Locale.US, "%.2f", ratings.isEmpty() ? 0 : stars / ratings.size());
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
