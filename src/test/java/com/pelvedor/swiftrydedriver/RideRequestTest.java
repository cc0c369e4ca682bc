/*
 * Drives a ride request through Robolectric: a push map goes straight to a created
 * NotificationReceiver, and the activity it starts is opened with that intent. Taps on accept or
 * decline are then checked against started activities, the bookings row in the backend, media
 * players, dialogs and toasts. A static front controller holds the screen in front, so open can
 * pause and stop it in host order, and the @After method pauses it. Every test begins with
 * signedInWithALocation, directly or through acceptedRide, which clears front. started, waitFor
 * and idle poll, letting background replies land while the main looper is advanced.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvedor.swiftrydedriver.activities.EnRouteActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.RequestNotifyActivity;
import com.pelvedor.swiftrydedriver.controllers.NetworkController;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.db.AppDatabase;
import com.pelvedor.swiftrydedriver.models.ErrorModel;
import com.pelvedor.swiftrydedriver.models.LocationObject;
import com.pelvedor.swiftrydedriver.models.NotificationRequestModel;
import com.pelvedor.swiftrydedriver.route.AbstractRouting;
import com.pelvedor.swiftrydedriver.route.Route;
import com.pelvedor.swiftrydedriver.route.RouteException;
import com.pelvedor.swiftrydedriver.route.Routing;
import com.pelvedor.swiftrydedriver.route.RoutingListener;
import com.pelvedor.swiftrydedriver.services.NotificationReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ride request: the push, checkBooking, the request screen and its accept. The trip itself is
 * in TripTest, which starts from {@link #acceptedRide()}.
 */
public class RideRequestTest extends AppTest {

    /** The booking the seed offers driver 1 (Alex), for rider Daniel Kim at Queen's Park. */
    static final String REQUEST = "SR109";

    /** The screen in front; opening another pauses it, as the host does. */
    private static ActivityController<?> front;

    /** The app's own ring, the one sound this host can play (it has no ringtone). */
    static DataSource titania() {
        // The android.resource URI built from the package name and raw id becomes a DataSource,
        // which the tests compare with equals against each player's source.
        Uri sound = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.titania);
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound);
    }

    /** Signs Alex in; going online has left the location row that the trip screens update. */
    static void signedInWithALocation() {
        // Clears a controller left by an earlier test, so open neither pauses nor stops it.
        front = null;
        // The ShadowMediaPlayer shadow rejects a data source with no registered media info, so the
        // ring is registered before any player is given it.
        ShadowMediaPlayer.addMediaInfo(titania(), new ShadowMediaPlayer.MediaInfo());
        signedIn("alex@swiftryde.test", "secret123");
        // The row is inserted after signedIn, so it exists before any screen opens.
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).locationDao().insert(new LocationObject());
    }

    /** Brings a screen to the front with the intent the app started it with. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Follows the platform order for switching screens: the old one pauses, setup creates,
        // starts and resumes the new one, and only then is the old one stopped.
        if (front != null) {
            front.pause();
        }
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        if (front != null) {
            front.stop();
        }
        // The new screen becomes the one the next open or leave acts on.
        front = next;
        return next.get();
    }

    /** Pauses the screen in front, so it takes no broadcasts or events after its test. */
    @After
    public void leaveTheFrontScreen() {
        leave();
    }

    static void leave() {
        // Nulling front after the pause keeps a later leave or open from pausing the same
        // controller twice.
        if (front != null) {
            front.pause();
            front = null;
        }
    }

    /** The next activity the app started, from any screen or service. */
    static Intent started() {
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes what it returns, so each call yields the next start, and a test can assert null
        // afterwards to prove nothing more started.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The data of the ride service's push, as the Firebase stand-in hands it over. */
    static Map<String, String> push(String type, String bookingNo, String body) {
        // Fixed values shared by the tests: the 30-second timeout, and two waypoints equal to the
        // pickup and destination used in the routing test; title repeats the type.
        Map<String, String> data = new HashMap<>();
        data.put("notification_type", type);
        data.put("booking_no", bookingNo);
        data.put("request_id", "7");
        data.put("title", type);
        data.put("body", body);
        data.put("timeout", "30");
        data.put("fire_time", "2024-05-15 11:58:00");
        data.put("waypoints", "[{\"latitude\":43.6641,\"longitude\":-79.392},{\"latitude\":43.6387,\"longitude\":-79.3817}]");
        data.put("max_time", "6 min");
        data.put("min_distance", "1.2 km");
        data.put("max_distance", "2.9 km");
        return data;
    }

    static void deliver(Map<String, String> data) {
        // The service is built and created, then onMessageReceived is called directly with the map
        // wrapped in a RemoteMessage.
        Robolectric.buildService(NotificationReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Pushes the open request and opens the screen the push starts. */
    static RequestNotifyActivity pushedRequest() {
        deliver(push("BookingRequest", REQUEST, "Daniel Kim at Queen's Park"));
        // The screen can only be reached through the started intent, so that intent is checked and
        // then handed to open, keeping the notifyValue extra the screen reads.
        Intent intent = started();
        assertEquals(RequestNotifyActivity.class.getName(), intent.getComponent().getClassName());
        return open(RequestNotifyActivity.class, intent);
    }

    /** Signs in, takes the pushed request and opens the ride, its cancel reasons loaded. */
    static EnRouteActivity acceptedRide() {
        signedInWithALocation();
        // Accepting waits on the backend, so started polls for the ride screen's intent rather
        // than reading it at once.
        pushedRequest().findViewById(R.id.confirm_ride).performClick();
        Intent intent = started();
        assertEquals(EnRouteActivity.class.getName(), intent.getComponent().getClassName());
        EnRouteActivity ride = open(EnRouteActivity.class, intent);
        // The cancel reasons load separately, so the ride is returned only once SessionController
        // holds all 3.
        waitFor(() -> SessionController.getInstance().getReasonsList().size() == 3);
        return ride;
    }

    /** The booking of the request as the backend holds it now. */
    static JsonObject booking() {
        // A linear scan of every bookings row for REQUEST; if none matches, the AssertionError
        // names the missing booking rather than leaving a null for later steps.
        for (JsonElement row : backend.rows("bookings")) {
            if (REQUEST.equals(row.getAsJsonObject().get("booking_no").getAsString())) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError(REQUEST + " is gone");
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException or NullPointerException if the id is not a TextView on this
        // screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses Yes on the question showing (a ChoiceDialog). */
    static void answerYes() {
        // Dialogs are scanned from newest to oldest. The first showing AlertDialog with a visible
        // positive button ends the search. A showing one without such a button leaves yes[0] null,
        // so older dialogs are still tried on that poll.
        Button[] yes = new Button[1];
        waitFor(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && yes[0] == null; i--) {
                if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog) {
                    Button button = ((AlertDialog) dialogs.get(i)).getButton(DialogInterface.BUTTON_POSITIVE);
                    yes[0] = button != null && button.getVisibility() == View.VISIBLE ? button : null;
                }
            }
            return yes[0] != null;
        });
        // The click runs outside the lambda, once the poll has returned true.
        yes[0].performClick();
    }

    /** Waits for the latest dialog's view with this id to read the text. */
    static void waitForDialog(int id, String text) {
        // The latest dialog is fetched again at each step, so one that replaces another between
        // polls is still checked; the null checks cover the time before the dialog or its view
        // exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString()));
    }

    /**
     * Runs in wall-clock time: each 20 ms of main looper time is matched by 20 ms of real sleep,
     * so background threads advance while posted UI work runs; one second is about 50 rounds.
     */
    private static void idle(Duration time) {
        long end = System.currentTimeMillis() + time.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void requestPushOpensTheRequestWithCountdownAndSoundUntilDeclined() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener gathers the shadow of every player the app makes, so the checks
        // below can find the one that plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A ring volume above zero is set before the push.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        signedInWithALocation();

        RequestNotifyActivity screen = pushedRequest();
        assertEquals(REQUEST, new Gson().fromJson(screen.getIntent().getStringExtra("notifyValue"),
                NotificationRequestModel.class).getBooking_no());
        assertEquals("SwiftRyde X", text(screen, R.id.vehicle_type_tv));
        assertEquals("6 min", text(screen, R.id.time_tv));
        assertEquals("1.2 km", text(screen, R.id.min_dist_tv));
        assertEquals("2.9 km", text(screen, R.id.max_dist_tv));
        assertTrue(players.stream().anyMatch(p -> titania().equals(p.getDataSource()) && p.isReallyPlaying()));
        ProgressBar countdown = screen.findViewById(R.id.timeout_pb);
        // The push's timeout of 30 seconds becomes a maximum of 30 × 1000 = 30000 ms.
        assertEquals(30000, countdown.getMax());

        // Two seconds of looper time must bring the countdown to at most 30000 − 2000 = 28000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(countdown.getProgress() <= 28000);

        screen.findViewById(R.id.no_btn).performClick();
        // Declining stops every player, starts MainActivity and finishes the request screen.
        assertFalse(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The flash cycle ends with the request, and a ring plays in silent mode too. */
    @Test
    public void theFlashStopsWithTheRequestAndSilentModeStillRings() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The raw id as a string is registered as a second source form, so a player given either
        // form has media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.valueOf(R.raw.titania)), new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Silent ringer mode plus a device reporting a camera flash; a player must still be
        // playing after the push.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        signedInWithALocation();
        RequestNotifyActivity screen = pushedRequest();
        assertTrue(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));

        View flash = screen.findViewById(R.id.flash_view);
        screen.findViewById(R.id.no_btn).performClick();
        // The flash view must read GONE at both one-second marks after the decline.
        for (int second = 0; second < 2; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, flash.getVisibility());
        }
    }

    /** An accept answered after the countdown would have ended still opens the ride. */
    @Test
    public void aSlowAcceptOutlastsTheCountdown() {
        signedInWithALocation();
        RequestNotifyActivity screen = pushedRequest();
        // The backend's monitor is held across the click and 31 s of looper time, one second past
        // the 30 s timeout, and nothing may start meanwhile. Once the block exits, the accept's
        // answer must open the ride.
        synchronized (backend) {
            screen.findViewById(R.id.confirm_ride).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        assertEquals(EnRouteActivity.class.getName(), started().getComponent().getClassName());
    }

    /** Each push's check shows its booking once: a service whose check was answered takes no later one. */
    @Test
    public void eachBookingCheckOpensOneRequest() {
        signedInWithALocation();
        pushedRequest();
        // A second push of the same booking gets its own check and starts one more request screen;
        // a further real second of idling must show no third start.
        deliver(push("BookingRequest", REQUEST, "Daniel Kim at Queen's Park"));
        assertEquals(RequestNotifyActivity.class.getName(), started().getComponent().getClassName());
        idle(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void acceptingOpensTheRideWithRiderAndPickup() {
        EnRouteActivity ride = acceptedRide();
        assertEquals("Daniel Kim", text(ride, R.id.rider_fname_tv));
        assertEquals("Queen's Park", text(ride, R.id.location_tv));
        assertEquals(ride.getString(R.string.payment_on_cash), text(ride, R.id.payment_type_tv));
        // Accepting writes to the backend: the booking becomes accepted, with driver 1 and car 1.
        JsonObject booking = booking();
        assertEquals("accepted", booking.get("status").getAsString());
        assertEquals(1, booking.get("driver_id").getAsInt());
        assertEquals(1, booking.get("car_id").getAsInt());
    }

    @Test
    public void pushOfABookingNoLongerOpenShowsNothing() {
        signedInWithALocation();
        // SR201 is not open, so its check must start nothing within two seconds of idling.
        deliver(push("BookingRequest", "SR201", "Aisha Khan at Square One"));
        idle(Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void acceptingARideTakenByAnotherDriverLeavesForMain() {
        signedInWithALocation();
        // The screen is opened directly with a hand-built model for SR201, skipping the push and
        // its check, so the accept reaches a booking that is already taken.
        NotificationRequestModel taken = new NotificationRequestModel();
        taken.setBooking_no("SR201");
        taken.setTimeout(30);
        // Only the waypoints are taken from push; the empty body plays no part.
        taken.setWaypoints(push("BookingRequest", "SR201", "").get("waypoints"));
        RequestNotifyActivity screen = open(RequestNotifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestNotifyActivity.class)
                        .putExtra("notifyValue", new Gson().toJson(taken)));
        screen.findViewById(R.id.confirm_ride).performClick();
        // A taken ride sends the driver back to MainActivity with a toast and finishes the request
        // screen.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("This ride has been taken by another driver.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Seen by the test on the bus, beside the screen. */
    public static class Failures {
        /**
         * Every ErrorModel posted on the bus while this is registered, in order of arrival.
         */
        final List<ErrorModel> seen = new ArrayList<>();

        @Subscribe
        public void onError(ErrorModel error) {
            seen.add(error);
        }
    }

    @Test
    public void aBackgroundFailureWithCode4KeepsTheRequest() {
        signedInWithALocation();
        RequestNotifyActivity screen = pushedRequest();
        Failures failures = new Failures();
        // Registered beside the request screen, so both receive the same ErrorModel.
        EventBus.getDefault().register(failures);
        // A request run in the background (here the cancel reasons) fails: its session has ended.
        NetworkController.getInstance().getCancellationReasonsDriver("seed-alex-ended");
        waitFor(() -> !failures.seen.isEmpty());
        // The failed call reports code 4, and the request screen must neither finish nor start
        // another activity.
        assertEquals(4, failures.seen.get(0).getCode());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The request still works after that failure: try-again opens the ride.
        screen.findViewById(R.id.tap_try_btn).performClick();
        assertEquals(EnRouteActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void routeAndDirectionsFailIntoTheirListeners() {
        EnRouteActivity ride = acceptedRide();
        LatLng pickup = new LatLng(43.6641, -79.392);
        LatLng destination = new LatLng(43.6387, -79.3817);
        // The directions call fails and its message is shown in a dialog.
        NetworkController.getInstance().directionApi(ride, pickup, destination, false);
        waitForDialog(R.id.info_tv, "Directions can't be reached right now.");

        // A one-element array lets the anonymous listener hand back the failure; the other
        // callbacks stay empty because only the failure is checked.
        RouteException[] failure = new RouteException[1];
        new Routing.Builder()
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(new RoutingListener() {
                    @Override
                    public void onRoutingStart() {
                    }

                    @Override
                    public void onRoutingFailure(RouteException e) {
                        failure[0] = e;
                    }

                    @Override
                    public void onRoutingSuccess(List<Route> route, int shortestRouteIndex) {
                    }

                    @Override
                    public void onRoutingCancelled() {
                    }
                })
                .alternativeRoutes(false)
                .waypoints(pickup, destination)
                .key(ride.getString(R.string.directionKey))
                .build()
                .execute();
        // waitFor is needed because the failure can arrive after execute returns.
        waitFor(() -> failure[0] != null);
    }
}
