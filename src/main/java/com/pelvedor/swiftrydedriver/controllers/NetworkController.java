package com.pelvedor.swiftrydedriver.controllers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.pelvedor.swiftrydedriver.AppController;
import com.pelvedor.swiftrydedriver.R;
import com.pelvedor.swiftrydedriver.activities.SetDestinationActivity;
import com.pelvedor.swiftrydedriver.db.AppDatabase;
import com.pelvedor.swiftrydedriver.models.BankAccountResponse;
import com.pelvedor.swiftrydedriver.models.CancelReasonModel;
import com.pelvedor.swiftrydedriver.models.CardResponse;
import com.pelvedor.swiftrydedriver.models.CountriesModel;
import com.pelvedor.swiftrydedriver.models.DriverCarDetailModelHash;
import com.pelvedor.swiftrydedriver.models.ErrorModel;
import com.pelvedor.swiftrydedriver.models.FeedbackModel;
import com.pelvedor.swiftrydedriver.models.GenericModel;
import com.pelvedor.swiftrydedriver.models.LocationObject;
import com.pelvedor.swiftrydedriver.models.NoteModel;
import com.pelvedor.swiftrydedriver.models.PromotionHistoryModel;
import com.pelvedor.swiftrydedriver.models.PromotionQuestModel;
import com.pelvedor.swiftrydedriver.models.SignInResponse;
import com.pelvedor.swiftrydedriver.models.TripHistoryModel;
import com.pelvedor.swiftrydedriver.services.UpdateDriverLocation;
import com.pelvedor.swiftrydedriver.utils.Responses;
import com.pelvedor.swiftrydedriver.utils.URLs;
import com.pelvedor.swiftrydedriver.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every call to the ride service's API. No call returns a value: the reply is posted on EventBus
 * as exactly the class the asking screen's @Subscribe method takes, and a failure is posted as an
 * {@link ErrorModel}.
 * <p>
 * How the API is spoken (the server follows this):
 * <ul>
 * <li>Each call is one POST to {@code URLs.baseURL + name}, the name being the method's name
 * (for initRequest and uploadPhoto the name is an argument). The body is a JSON object of the
 * call's parameters (Content-Type application/json; charset=utf-8); uploadPhoto sends
 * multipart/form-data instead, the "avatar", "picture" and "file" values being local files sent
 * as file parts.</li>
 * <li>The driver's token (the "authToken" preference saved at sign-in, which every caller passes
 * in) goes in the header {@code Authorization: <token>}, as it is, with no prefix.
 * driverSignIn and forgotPassword send none.</li>
 * <li>Plain HTTP: success is status 200 with a JSON object body; lists come under a named key,
 * and an action with nothing to return answers {"message": "..."}. Any other status is a
 * failure, with body {"message": "..."}, the text shown to the driver.</li>
 * </ul>
 * ErrorModel codes (what the screens do with them): 0 = server or validation error, shown (also
 * the outcome of updateBankAccount, success or not); 1 = the success reply of addCreditCard and
 * of resendMobileVerification (a new code was sent to the phone), and the quiet failure of
 * getBankAccount (a driver with no bank account yet); 3 = the availability switch failed
 * (MainActivity reverts it); 4 = a request the screen runs in the background failed (push token,
 * cancel reasons, a location send), which RequestNotifyActivity ignores.
 * A request made from a Service (the location timer, the push receiver) posts no ErrorModel:
 * the screen in front would take it for its own (SetDestinationActivity flips availability on
 * any code but 0, RequestNotifyActivity drops the ride request on any code but 4).
 */
public class NetworkController {

    private static final String TAG = "NetworkController";
    /**
     * One charset for both directions: bodies are encoded in UTF-8, matching the declared charset,
     * and every reply is decoded as UTF-8.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String JSON = "application/json; charset=utf-8";

    /**
     * The uploadPhoto parameters whose values are paths of local files.
     */
    private static final List<String> FILE_KEYS = Arrays.asList("avatar", "picture", "file");

    /**
     * Made on the first getInstance, which is synchronized so two threads can't make two.
     */
    private static NetworkController instance;

    /**
     * Listeners for the trip time picker (Utils.tripTimePickerDialog hands each one the chosen
     * range).
     */
    private final List<Responses> responses = new ArrayList<>();

    /**
     * Gson is thread-safe, so one instance parses every reply.
     */
    private final Gson gson = new Gson();

    private NetworkController() {
    }

    public static synchronized NetworkController getInstance() {
        if (instance == null) {
            instance = new NetworkController();
        }
        return instance;
    }

    public List<Responses> getResponses() {
        return responses;
    }

    // region Generic requests

    /**
     * Sends params to the API named api and posts the reply parsed by Gson into cls. The loader,
     * when there is one, shows while the request runs. The three flags before and after the
     * loader are false at every caller and change nothing here; postEvent false keeps the result
     * off the bus.
     */
    public <T> void initRequest(Context context, String api, int method, Map<String, String> params,
                                final Class<T> cls, boolean flag1, View loader, boolean flag2,
                                boolean flag3, final boolean postEvent) {
        JSONObject body = new JSONObject();
        // Every value goes as a JSON string, since the map holds strings: driver_id 42 is sent as
        // "42", not as the number 42 the other calls send.
        for (Map.Entry<String, String> param : params.entrySet()) {
            put(body, param.getKey(), param.getValue());
        }
        // Shown before the request is queued; enqueue hides it on any reply or failure.
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }
        enqueue(method, api, JSON, body.toString().getBytes(UTF_8), Utils.getAuthToken(context),
                0, !(context instanceof Service), loader, new Reply() {
                    @Override
                    public Object handle(JSONObject reply) {
                        T result = gson.fromJson(reply.toString(), cls);
                        // The reply is parsed even when postEvent is false, so a reply Gson can't
                        // read still posts an ErrorModel from a screen.
                        return postEvent ? result : null;
                    }
                });
    }

    /**
     * Uploads a photo to the API named apiName: params become form fields, and the values under
     * "avatar", "picture" and "file" are paths whose files are sent as file parts. With
     * rawResponse the reply is posted as its JSON text (DocumentsActivity reads it); without, only
     * the new photo's URL, the reply's "image", is posted (EditAccountActivity stores it).
     */
    public void uploadPhoto(String apiName, JSONObject params, final boolean rawResponse, String token) {
        // The boundary must not occur inside any part; a time-based one makes that unlikely, not
        // impossible.
        String boundary = "----SwiftRyde" + System.currentTimeMillis();
        byte[] body;
        try {
            // The whole body, file bytes included, is built in memory before the request is
            // queued.
            body = multipart(params, boundary);
        } catch (IOException | JSONException e) {
            Log.e(TAG, apiName, e);
            // A file that can't be read fails the upload here with code 0, before anything is
            // sent.
            EventBus.getDefault().post(new ErrorModel(0, String.valueOf(e.getMessage())));
            return;
        }
        enqueue(Request.Method.POST, apiName, "multipart/form-data; boundary=" + boundary, body,
                token, 0, true, null, new Reply() {
                    @Override
                    public Object handle(JSONObject reply) throws JSONException {
                        // A reply without "image" throws, and enqueue posts that as ErrorModel
                        // code 0.
                        return rawResponse ? reply.toString() : reply.getString("image");
                    }
                });
    }

    // endregion

    // region Sign in and account

    public void driverSignIn(String email, String password) {
        // A null token sends no Authorization header at all.
        call("driverSignIn", body("email", email, "password", password), null, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                return gson.fromJson(reply.toString(), SignInResponse.class);
            }
        });
    }

    public void forgotPassword(String email) {
        call("forgotPassword", body("email", email), null, 0, message());
    }

    /**
     * Fire-and-forget: nothing is posted on success, since MainActivity would take any JSON reply
     * for its own.
     */
    public void updateNotificationToken(long driverId, String notificationToken, String androidId, String token) {
        call("updateNotificationToken", body("driver_id", driverId, "notification_token", notificationToken,
                "android_id", androidId), token, 4, nothing());
    }

    /**
     * Posts a list holding the server's message; AccountFragment ends the session on it.
     */
    public void driverLogout(long driverId, String androidId, String token) {
        call("driverLogout", body("driver_id", driverId, "android_id", androidId), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                ArrayList<String> messages = new ArrayList<>();
                // A reply with no "message" throws and is posted as ErrorModel code 0.
                messages.add(reply.getString("message"));
                return messages;
            }
        });
    }

    /**
     * Reply: {"cars": [...], "driver_id": ...}, handed over as text.
     */
    public void driverCarDetailsAccount(long driverId, String token) {
        call("driverCarDetailsAccount", body("driver_id", driverId), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                DriverCarDetailModelHash details = new DriverCarDetailModelHash();
                // The reply is kept as raw text for the screen to parse.
                details.setResponseString(reply.toString());
                return details;
            }
        });
    }

    /**
     * Posts the reply's "email", which the screen saves as the driver's email.
     */
    public void updateEmail(long driverId, String email, String token) {
        call("updateEmail", body("driver_id", driverId, "email", email), token, 0, field("email"));
    }

    /**
     * Posts the verification code sent to the new number (the reply's "code").
     */
    public void updatePhone(long driverId, String mobile, String token) {
        call("updatePhone", body("driver_id", driverId, "mobile", mobile), token, 0, message());
    }

    /**
     * Success is posted as ErrorModel code 1 carrying the reply's message, which is how
     * VerifyPhoneActivity takes it.
     */
    public void resendMobileVerification(String mobile, String token) {
        call("resendMobileVerification", body("mobile", mobile), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                return new ErrorModel(1, reply.getString("message"));
            }
        });
    }

    public void verifyPhone(long driverId, String code, String token) {
        call("verifyPhone", body("driver_id", driverId, "code", code), token, 0, message());
    }

    public void updateDriverAddress(long driverId, String location, String postalCode, int cityId,
                                    int stateId, int countryId, String token) {
        call("updateDriverAddress", body("driver_id", driverId, "location", location, "postal_code", postalCode,
                "city_id", cityId, "state_id", stateId, "country_id", countryId), token, 0, object());
    }

    public void getCountries(String token) {
        call("getCountries", new JSONObject(), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                return list(reply.getJSONArray("countries"), CountriesModel.class);
            }
        });
    }

    public void getStates(int countryId, String token) {
        call("getStates", body("country_id", countryId), token, 0, array("states"));
    }

    /**
     * Reply: {"cities": [...]}, posted as text.
     */
    public void getCities(int stateId, String token) {
        call("getCities", body("state_id", stateId), token, 0, text());
    }

    public void getUploadedDocumentStatus(long driverId, String token) {
        call("getUploadedDocumentStatus", body("driver_id", driverId), token, 0, object());
    }

    public void driverCarDetails(long driverId, String token) {
        call("driverCarDetails", body("driver_id", driverId), token, 0, array("cars"));
    }

    public void selectDriverCar(long driverId, int vehicleId, String token) {
        call("selectDriverCar", body("driver_id", driverId, "vehicle_id", vehicleId), token, 0, message());
    }

    // endregion

    // region Public driver profile

    public void getPartnerDriverProfile(long driverId, String token) {
        call("getPartnerDriverProfile", body("driver_id", driverId), token, 0, object());
    }

    /**
     * Sets one profile field (field = "describe_yourself", "fun_fact", "favourite_story", "area",
     * "languages" or "ask_about"; the last two are comma-joined ids). Fire-and-forget: the editing
     * screen has already closed, and a JSON reply would be read by DriverProfileActivity as a
     * profile.
     */
    public void updatePartnerDriverProfile(long driverId, String field, String value, String token) {
        call("updatePartnerDriverProfile", body("driver_id", driverId, field, value), token, 0, nothing());
    }

    /**
     * Reply: {"languages": [{"id", "name", "symbol"}...]}, the same as initRequest("getLanguages")
     * reads; the list is posted.
     */
    public void getLanguages(String token) {
        call("getLanguages", new JSONObject(), token, 0, array("languages"));
    }

    public void getRecommendations(String token) {
        call("getRecommendations", new JSONObject(), token, 0, array("recommendations"));
    }

    // endregion

    // region Going online, destination and location

    /**
     * Reply: {"online_status": 0|1}. callActivity is added to the posted object for
     * SetDestinationActivity. A failure is code 3 (MainActivity reverts its switch), but code 0
     * when asked from SetDestinationActivity, which would ask again on any other code.
     */
    public void markDriverAvilabilityStatus(int status, long driverId, final boolean callActivity, String token) {
        // Read when the call is made, not when the reply comes, so a screen change in between
        // doesn't change the code.
        int errorCode = AppController.getInstance().getCurrentActivity() instanceof SetDestinationActivity ? 0 : 3;
        call("markDriverAvilabilityStatus", body("online_status", status, "driver_id", driverId), token, errorCode,
                new Reply() {
                    @Override
                    public Object handle(JSONObject reply) throws JSONException {
                        // The flag is added to the server's own reply object, which is then posted
                        // as a JSONObject.
                        reply.put("callActivity", callActivity);
                        return reply;
                    }
                });
    }

    /**
     * Reply: {"current_ride": [ride]}, always one element: the ride in progress ("booking_details",
     * "rider_details", as acceptBookingRequest answers), or {} when there is none.
     */
    public void getCurrentRide(long driverId, String token) {
        call("getCurrentRide", body("driver_id", driverId), token, 0, array("current_ride"));
    }

    public void removeDestination(long driverId, String token) {
        call("removeDestination", body("driver_id", driverId), token, 0, array("destinations"));
    }

    /**
     * Reply: {"remaining", "total"}, posted as text.
     */
    public void getDestinationCount(long driverId, String token) {
        call("getDestinationCount", body("driver_id", driverId), token, 0, text());
    }

    /**
     * Sends the batch of points collected since the last send. Reply: {"is_driving": 0|1}, passed
     * on as the local broadcast "IsDriving" (extra "DATA") that EnRouteActivity listens to, and
     * posted for EnRouteActivity.onCheckStatus; the sent batch is then cleared from the stored
     * location row.
     */
    public void updateDriverLocation(final Context context, long driverId, JSONArray locations, String bearing,
                                     String polyline, String arrivalTime, String token) {
        JSONObject params = body("driver_id", driverId, "locations", locations, "bearing", bearing,
                "polyline", polyline, "arrival_time", arrivalTime);
        // Errors go as code 4 and only when not from a Service, so the location timer fails
        // quietly.
        enqueue(Request.Method.POST, "updateDriverLocation", JSON, params.toString().getBytes(UTF_8), token, 4,
                !(context instanceof Service), null, new Reply() {
                    @Override
                    public Object handle(JSONObject reply) throws JSONException {
                        // Order: the broadcast goes out first, then the batch is cleared, then the
                        // value is posted. An exception in between, from the database too, is
                        // posted as code 4 instead, after the broadcast has gone.
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("IsDriving").putExtra("DATA", reply.getInt("is_driving")));
                        LocationObject locationObject = AppDatabase.getDatabase(context).locationDao().getLocation();
                        locationObject.locationArray = "";
                        AppDatabase.getDatabase(context).locationDao().insert(locationObject);
                        // Posted as an Integer, so only Integer subscribers get it.
                        return reply.getInt("is_driving");
                    }
                });
    }

    /**
     * Route from one point to the next. Reply: {"arrival_time", "polyline"}; both are set on
     * UpdateDriverLocation's instance, which is posted. The flag is false at its only caller and
     * changes nothing here.
     */
    public void directionApi(Context context, LatLng from, LatLng to, boolean flag) {
        JSONObject params = body("origin_latitude", from.latitude, "origin_longitude", from.longitude,
                "destination_latitude", to.latitude, "destination_longitude", to.longitude);
        enqueue(Request.Method.POST, "directionApi", JSON, params.toString().getBytes(UTF_8),
                Utils.getAuthToken(context), 0, !(context instanceof Service), null, new Reply() {
                    @Override
                    public Object handle(JSONObject reply) throws JSONException {
                        // The shared instance itself is updated and posted, not a copy; a reply
                        // missing "polyline" still leaves the new arrival time set.
                        UpdateDriverLocation tracker = UpdateDriverLocation.getInstance();
                        tracker.setArrivalTime(reply.getString("arrival_time"));
                        tracker.setPolyLineString(reply.getString("polyline"));
                        return tracker;
                    }
                });
    }

    // endregion

    // region Rides

    /**
     * Reply: {"booking_details": {...}, "rider_details": {...}}, posted as text (EnRouteActivity
     * gets it as its "response").
     */
    public void acceptBookingRequest(long driverId, String bookingNo, String token) {
        call("acceptBookingRequest", body("driver_id", driverId, "booking_no", bookingNo), token, 0, text());
    }

    /**
     * Tells the rider the driver has arrived; a list holding the server's message is posted.
     */
    public void confirmPickup(long driverId, int riderId, int bookingId, String token) {
        call("confirmPickup", body("driver_id", driverId, "rider_id", riderId, "booking_id", bookingId), token, 0,
                new Reply() {
                    @Override
                    public Object handle(JSONObject reply) throws JSONException {
                        ArrayList<String> messages = new ArrayList<>();
                        messages.add(reply.getString("message"));
                        return messages;
                    }
                });
    }

    /**
     * Reply: {"title": ...}.
     */
    public void startTrip(int bookingId, double latitude, double longitude, String token) {
        call("startTrip", body("booking_id", bookingId, "latitude", latitude, "longitude", longitude), token, 0,
                generic());
    }

    /**
     * Reply: {"total_fare", "fare_details": [{"title", "value"}...]}. distance is in metres,
     * polyline the encoded path driven.
     */
    public void completeTrip(int bookingId, double latitude, double longitude, String token, String polyline,
                             double distance) {
        call("completeTrip", body("booking_id", bookingId, "latitude", latitude, "longitude", longitude,
                "polyline", polyline, "distance", distance), token, 0, object());
    }

    /**
     * confirm is 0 on the first try and 1 once the driver confirmed; charge_rider 0 or 1. Reply:
     * {"status", "message"}, posted as text; status 2 asks for the confirmation.
     */
    public void cancelBooking(long driverId, int bookingId, int confirm, int chargeRider, String token,
                              String reasonId, String reasonText) {
        call("cancelBooking", body("driver_id", driverId, "booking_id", bookingId, "confirm", confirm,
                "charge_rider", chargeRider, "reason_id", reasonId, "reason_text", reasonText), token, 0, text());
    }

    /**
     * Fills SessionController's reasons list (reply: {"reasons": [...]}); nothing is posted, as
     * EnRouteActivity would misread any reply.
     */
    public void getCancellationReasonsDriver(String token) {
        call("getCancellationReasonsDriver", new JSONObject(), token, 4, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                ArrayList<CancelReasonModel> reasons = SessionController.getInstance().getReasonsList();
                // The list is cleared before the new one is parsed, so a reply that can't be read
                // leaves it empty. It is refilled in place, so holders of the list see the change.
                reasons.clear();
                reasons.addAll(list(reply.getJSONArray("reasons"), CancelReasonModel.class));
                // Null, so nothing is posted on success.
                return null;
            }
        });
    }

    public void cashCollected(int bookingId, long driverId, String token) {
        call("cashCollected", body("booking_id", bookingId, "driver_id", driverId), token, 0, message());
    }

    /**
     * Reply: {"title", "value"}; value is shown to the driver.
     */
    public void rateRider(int riderId, float rating, int bookingId, String token) {
        call("rateRider", body("rider_id", riderId, "rating", rating, "booking_id", bookingId), token, 0, generic());
    }

    // endregion

    // region Earnings

    public void getDriverEarnings(long driverId, String token) {
        call("getDriverEarnings", body("driver_id", driverId), token, 0, object());
    }

    public void getDriverBalance(long driverId, int offset, String token) {
        call("getDriverBalance", body("driver_id", driverId, "offset", offset), token, 0, object());
    }

    public void getPastWeeks(long driverId, int offset, String token) {
        call("getPastWeeks", body("driver_id", driverId, "offset", offset), token, 0, array("weeks"));
    }

    public void getWeeklySummary(long driverId, String weekStartDate, String weekEndDate, String token) {
        call("getWeeklySummary", body("driver_id", driverId, "week_start_date", weekStartDate,
                "week_end_date", weekEndDate), token, 0, object());
    }

    /**
     * Posted as text.
     */
    public void getDailyEarning(long driverId, String date, String token) {
        call("getDailyEarning", body("driver_id", driverId, "date", date), token, 0, text());
    }

    public void getTripDetails(long driverId, int bookingId, String token) {
        call("getTripDetails", body("driver_id", driverId, "booking_id", bookingId), token, 0, object());
    }

    public void getDriverPastTrips(long driverId, int offset, String token) {
        call("getDriverPastTrips", body("driver_id", driverId, "offset", offset), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                return list(reply.getJSONArray("trips"), TripHistoryModel.class);
            }
        });
    }

    public void getWayBills(long driverId, String token) {
        call("getWayBills", body("driver_id", driverId), token, 0, object());
    }

    public void getInvites(long driverId, String token) {
        call("getInvites", body("driver_id", driverId), token, 0, object());
    }

    public void getPromotions(long driverId, String token) {
        call("getPromotions", body("driver_id", driverId), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                return list(reply.getJSONArray("promotions"), PromotionQuestModel.class);
            }
        });
    }

    public void getQuestDetails(long driverId, int questId, String token) {
        call("getQuestDetails", body("driver_id", driverId, "quest_id", questId), token, 0, object());
    }

    /**
     * date is now, "yyyy-MM-dd HH:mm:ss": the quests that ended before it.
     */
    public void getPreviousQuests(long driverId, String date, int offset, String token) {
        call("getPreviousQuests", body("driver_id", driverId, "date", date, "offset", offset), token, 0,
                new Reply() {
                    @Override
                    public Object handle(JSONObject reply) throws JSONException {
                        return list(reply.getJSONArray("quests"), PromotionHistoryModel.class);
                    }
                });
    }

    // endregion

    // region Ratings

    /**
     * Posted as text.
     */
    public void getRatingSummary(long driverId, String token) {
        call("getRatingSummary", body("driver_id", driverId), token, 0, text());
    }

    public void getRatingDetails(long driverId, String token) {
        call("getRatingDetails", body("driver_id", driverId), token, 0, object());
    }

    public void getConfirmationDetails(long driverId, String token) {
        call("getConfirmationDetails", body("driver_id", driverId), token, 0, object());
    }

    public void getCancellationDetails(long driverId, String token) {
        call("getCancellationDetails", body("driver_id", driverId), token, 0, object());
    }

    public void getDriverFeedback(long driverId, int offset, String token) {
        call("getDriverFeedback", body("driver_id", driverId, "offset", offset), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                return list(reply.getJSONArray("feedback"), FeedbackModel.class);
            }
        });
    }

    /**
     * Reply: {"compliments": [...]}. Posted whole for the compliments screen; with badges only the
     * list is posted, for the badges tab.
     */
    public void getDriverCompliments(long driverId, final boolean badges, String token) {
        call("getDriverCompliments", body("driver_id", driverId), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                // Posts a JSONArray with badges and a JSONObject without; EventBus sends each only
                // to subscribers of that type.
                return badges ? reply.getJSONArray("compliments") : reply;
            }
        });
    }

    /**
     * Reply: {"notes": [...]}. With page, a later page for the notes tab, posted as a list of
     * notes; without, the first load, posted as text.
     */
    public void getDriverNotes(long driverId, final boolean page, int offset, String token) {
        call("getDriverNotes", body("driver_id", driverId, "offset", offset), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                // Posts an ArrayList of notes or a String, so the two loads reach different
                // subscribers.
                return page ? list(reply.getJSONArray("notes"), NoteModel.class) : reply.toString();
            }
        });
    }

    // endregion

    // region Payment

    public void getPaymentMethods(String driverId, String token) {
        call("getPaymentMethods", body("driver_id", driverId), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                return gson.fromJson(reply.toString(), CardResponse.class);
            }
        });
    }

    public void setDefaultPaymentMethod(String driverId, String isDefault, String cardId, String token) {
        call("setDefaultPaymentMethod", body("driver_id", driverId, "is_default", isDefault, "card_id", cardId),
                token, 0, object());
    }

    public void deleteRiderCreditCard(String driverId, String cardId, String token) {
        call("deleteRiderCreditCard", body("driver_id", driverId, "card_id", cardId), token, 0, object());
    }

    /**
     * Success is posted as ErrorModel code 1 with the server's message (PaymentAddCardActivity
     * shows it and closes); a failure is code 0.
     */
    public void addCreditCard(String driverId, String cardNumber, String holderName, String cvc, String expMonth,
                              String expYear, String countryId, String token) {
        call("addCreditCard", body("driver_id", driverId, "card_number", cardNumber, "holder_name", holderName,
                "cvc", cvc, "exp_month", expMonth, "exp_year", expYear, "country_id", countryId), token, 0,
                new Reply() {
                    @Override
                    public Object handle(JSONObject reply) throws JSONException {
                        return new ErrorModel(1, reply.getString("message"));
                    }
                });
    }

    /**
     * Reply: {"bank_details": {...}}. A failure is code 1, which BankAccountActivity keeps quiet
     * (a driver with no bank account yet gets an empty form).
     */
    public void getBankAccount(long driverId, String token) {
        call("getBankAccount", body("driver_id", driverId), token, 1, new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                return gson.fromJson(reply.toString(), BankAccountResponse.class);
            }
        });
    }

    public void getBanks(long driverId, String token) {
        call("getBanks", body("driver_id", driverId), token, 0, object());
    }

    /**
     * businessType is "0" for an individual, "1" for a company; routingNumber is always empty at
     * the only caller. The outcome, success or failure, is posted as ErrorModel code 0 with the
     * server's message: BankAccountActivity shows it and closes (a JSON reply would be read as the
     * bank list).
     */
    public void updateBankAccount(long driverId, String holderName, String accountNumber, String bankId,
                                  String routingNumber, String businessType, String address, String city,
                                  String phoneNumber, String dob, String nationality, String cnic, String token) {
        call("updateBankAccount", body("driver_id", driverId, "holder_name", holderName,
                "account_number", accountNumber, "bank_id", bankId, "routing_number", routingNumber,
                "business_type", businessType, "address", address, "city", city, "phone_number", phoneNumber,
                "dob", dob, "nationality", nationality, "cnic", cnic), token, 0, new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                return new ErrorModel(0, reply.getString("message"));
            }
        });
    }

    // endregion

    // region Plumbing

    /**
     * Turns the server's reply into the event to post, or null to post nothing.
     */
    private interface Reply {
        /**
         * Throws Exception, so any failure in a handler, not only a JSON one, becomes an
         * ErrorModel in enqueue.
         */
        Object handle(JSONObject reply) throws Exception;
    }

    /**
     * EventBus delivers by class: every call using object() posts a JSONObject, and every screen
     * on the bus that subscribes to JSONObject gets it.
     */
    private static Reply object() {
        return new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                return reply;
            }
        };
    }

    /**
     * text(), field() and message() all post a String, so a String subscriber receives any of
     * them.
     */
    private static Reply text() {
        return new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                return reply.toString();
            }
        };
    }

    private static Reply field(final String name) {
        return new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                // A missing key throws; a number or boolean is turned into text.
                return reply.getString(name);
            }
        };
    }

    private static Reply message() {
        return field("message");
    }

    private static Reply array(final String name) {
        return new Reply() {
            @Override
            public Object handle(JSONObject reply) throws JSONException {
                // A missing or non-array key throws, which becomes an ErrorModel.
                return reply.getJSONArray(name);
            }
        };
    }

    private static Reply nothing() {
        return new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                // Used where the screen in front would take any posted reply for its own.
                return null;
            }
        };
    }

    private Reply generic() {
        return new Reply() {
            @Override
            public Object handle(JSONObject reply) {
                return gson.fromJson(reply.toString(), GenericModel.class);
            }
        };
    }

    /**
     * If one element isn't an object, this throws and the whole list is lost.
     */
    private <T> ArrayList<T> list(JSONArray array, Class<T> cls) throws JSONException {
        ArrayList<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(gson.fromJson(array.getJSONObject(i).toString(), cls));
        }
        return items;
    }

    /**
     * Pairs of name, then value: body("driver_id", 42L, "offset", 0) gives
     * {"driver_id":42,"offset":0}, with each value keeping its type. An odd count throws
     * ArrayIndexOutOfBoundsException, and a null value leaves the key out.
     */
    private static JSONObject body(Object... namesAndValues) {
        JSONObject body = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(body, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return body;
    }

    private static void put(JSONObject body, String name, Object value) {
        try {
            body.put(name, value);
        } catch (JSONException e) {
            // Only a NaN or infinite number is refused.
            throw new IllegalArgumentException(name, e);
        }
    }

    private void call(String api, JSONObject params, String token, int errorCode, Reply reply) {
        // Every call() is a POST that reports errors and has no loader.
        enqueue(Request.Method.POST, api, JSON, params.toString().getBytes(UTF_8), token, errorCode, true, null,
                reply);
    }

    /**
     * Queues one request. On a 200 reply the loader is hidden and the handled reply posted; on a
     * failure, or a reply the handler can't read, ErrorModel(errorCode, message) is posted when
     * reportErrors is set.
     */
    private void enqueue(int method, final String api, String contentType, byte[] body, String token,
                         final int errorCode, final boolean reportErrors, final View loader, final Reply reply) {
        Response.Listener<String> onReply = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before the reply is handled, so the loader goes away even when the
                // handler fails.
                if (loader != null) {
                    loader.setVisibility(View.GONE);
                }
                Object event;
                try {
                    // An empty body or a top-level JSON array fails here and is reported like any
                    // other unreadable reply.
                    event = reply.handle(new JSONObject(response));
                } catch (Exception e) {
                    Log.e(TAG, api + ": unreadable reply " + response, e);
                    if (reportErrors) {
                        EventBus.getDefault().post(new ErrorModel(errorCode, String.valueOf(e.getMessage())));
                    }
                    return;
                }
                // A null event means nothing is posted.
                if (event != null) {
                    EventBus.getDefault().post(event);
                }
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loader != null) {
                    loader.setVisibility(View.GONE);
                }
                String message = messageOf(error);
                Log.e(TAG, api + ": " + message, error);
                if (reportErrors) {
                    EventBus.getDefault().post(new ErrorModel(errorCode, message));
                }
            }
        };
        ApiRequest request = new ApiRequest(method, URLs.baseURL + api, contentType, body, token, onReply, onError);
        // Tagged with the API name, so cancelPendingRequests("getDriverFeedback") stops every
        // pending call to that API.
        AppController.getInstance().addToRequestQueue(request, api);
    }

    /**
     * The server's "message" when it answered; with no answer at all, the no-connection text.
     */
    private static String messageOf(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // No response at all means no connection or the 30 s timeout; both show the no-connection
        // text.
        if (response == null) {
            return AppController.getInstance().getString(R.string.internet_connection_error);
        }
        String text = response.data == null ? "" : new String(response.data, UTF_8);
        try {
            return new JSONObject(text).getString("message");
        } catch (JSONException e) {
            // A 500 with an empty body gives "HTTP 500"; a body that isn't JSON, such as an HTML
            // page, is shown as it is.
            return text.isEmpty() ? "HTTP " + response.statusCode : text;
        }
    }

    private static byte[] multipart(JSONObject params, String boundary) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Iterator<String> names = params.keys();
        while (names.hasNext()) {
            String name = names.next();
            // getString turns numbers and booleans into text, so every field goes as text.
            String value = params.getString(name);
            out.write(("--" + boundary + "\r\n").getBytes(UTF_8));
            if (FILE_KEYS.contains(name)) {
                File file = new File(value);
                // Every file part is labelled application/octet-stream, whatever the file holds.
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
                // A missing file throws FileNotFoundException, an IOException, which uploadPhoto
                // reports as code 0.
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value)
                        .getBytes(UTF_8));
            }
            // This CRLF ends the part; the next boundary line follows it.
            out.write("\r\n".getBytes(UTF_8));
        }
        // The closing boundary has "--" after it; without that the server doesn't see the end of
        // the form.
        out.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
        return out.toByteArray();
    }

    /**
     * A request with a ready-made body whose reply is read as UTF-8 text. Nothing is cached and
     * nothing re-sent: these calls change things on the server.
     */
    private static class ApiRequest extends Request<String> {

        private final String contentType;
        private final byte[] body;
        private final String token;
        private final Response.Listener<String> listener;

        ApiRequest(int method, String url, String contentType, byte[] body, String token,
                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.contentType = contentType;
            this.body = body;
            this.token = token;
            this.listener = listener;
            setShouldCache(false);
            // One attempt with a 30000 ms timeout and no retry: a slow reply fails after 30 s
            // rather than being sent again.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            // driverSignIn and forgotPassword pass null, so they send no header.
            if (token != null) {
                headers.put("Authorization", token);
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return contentType;
        }

        @Override
        public byte[] getBody() {
            return body;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The reply is decoded as UTF-8 whatever charset its headers name. The cache entry is
            // never used, since caching is off.
            return Response.success(new String(response.data, UTF_8), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            // Volley delivers on the main thread, so handlers, loader changes and EventBus posts
            // all happen there.
            listener.onResponse(response);
        }
    }

    // endregion
}
