/*
 * Tests the Home tab of MainActivity after a sign-in through SigninActivityTest's real screen.
 * main waits for the loading bar to hide before returning. goOnline then clicks the status row and
 * waits for the switch to settle. The tests check the backend's "drivers" and "driver_locations"
 * rows and the UpdateDriverLocation service's start, stop and timer. They also check the IsDriving
 * broadcast, the push token, and the hand-off to EnRouteActivity when a ride is in progress.
 * Replies posted on the EventBus are caught by registering an Arrays subscriber.
 */
package com.pelvedor.swiftrydedriver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvedor.swiftrydedriver.activities.EnRouteActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.db.AppDatabase;
import com.pelvedor.swiftrydedriver.fragment.HomeFragment;
import com.pelvedor.swiftrydedriver.services.TokenService;
import com.pelvedor.swiftrydedriver.services.UpdateDriverLocation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Home screen: going online and offline, location reports, status, push token, ride resume. */
public class GoingOnlineTest extends AppTest {

    /**
     * The message the backend gives driver 3, jo, whose account is not yet approved.
     */
    static final String NOT_APPROVED = "Your account is waiting for approval; you can go online once it is approved.";

    /** Signs in through the real screen and opens MainActivity, once its status check answered. */
    static ActivityController<MainActivity> main(String email, String password) {
        // The intent that sign-in starts is only consumed. A MainActivity is built here instead,
        // so the test holds its controller.
        nextStarted(SigninActivityTest.signIn(email, password));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The hidden loading bar marks that the status check has been answered.
        waitFor(() -> main.get().findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        return main;
    }

    static ActivityController<MainActivity> alexMain() {
        return main("alex@swiftryde.test", "secret123");
    }

    static SwitchCompat statusSwitch(Activity main) {
        return main.findViewById(R.id.status_switch);
    }

    static void goOnline(MainActivity main) {
        main.findViewById(R.id.switchLL).performClick();
        // Both conditions are required: the switch turns on, and the request that caused it has
        // finished.
        waitFor(() -> statusSwitch(main).isChecked() && main.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
    }

    /** The next activity started, once one is, after checking its class. */
    static Intent nextIntent(Activity from, Class<?> expected) {
        Intent[] next = new Intent[1];
        // The intent is popped once and kept in the array, then its target class is checked.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static JsonObject driver(long id) {
        for (JsonElement row : backend.rows("drivers")) {
            if (row.getAsJsonObject().get("id").getAsLong() == id) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError("no driver " + id);
    }

    @Test
    public void theSwitchGoesOnlineAndAsksBeforeGoingOffline() {
        MainActivity main = alexMain().get();
        // The approval banner stays hidden for alex, whose account is approved.
        assertEquals(View.GONE, main.findViewById(R.id.approved_tv).getVisibility());
        goOnline(main);
        assertEquals(main.getString(R.string.online), statusSwitch(main).getText().toString());
        assertEquals(1, driver(1).get("online_status").getAsInt());
        // Going online must start the location service; getNextStartedService pops that start from
        // the queue.
        assertEquals(UpdateDriverLocation.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Emptying the stopped-service queue here means the check after going offline sees only
        // the stop that going offline causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // the stops of the first status checks, while offline
        }

        main.findViewById(R.id.switchLL).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to go offline?", shadowOf(ask).getMessage().toString());
        // Going offline happens only after the positive button confirms the question.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !statusSwitch(main).isChecked() && main.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals(0, driver(1).get("online_status").getAsInt());
        assertEquals(UpdateDriverLocation.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refusedAvailabilityTurnsTheSwitchBack() {
        MainActivity main = main("jo@swiftryde.test", "newdriver1").get();
        main.findViewById(R.id.switchLL).performClick();
        assertEquals(NOT_APPROVED, dialogText(R.id.info_tv));
        // The switch is turned back off and the loading bar hidden, and driver 3's stored status
        // stays 0.
        assertFalse(statusSwitch(main).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.loading_bar).getVisibility());
        assertEquals(0, driver(3).get("online_status").getAsInt());
    }

    @Test
    public void anUnapprovedDriverSeesTheApprovalBanner() {
        MainActivity main = main("jo@swiftryde.test", "newdriver1").get();
        waitFor(() -> main.findViewById(R.id.approved_tv).getVisibility() == View.VISIBLE);
        assertFalse(statusSwitch(main).isChecked());
    }

    /** A second start of the location service, as each resume of the ride makes, keeps one send timer. */
    @Test
    public void aSecondStartKeepsOneLocationTimer() {
        goOnline(alexMain().get());
        // Counts every timer thread in the JVM, so the check compares against this starting number
        // rather than an absolute count.
        int before = timers();
        // Builds the service from the intent that going online started, then starts it twice, with
        // start ids 1 and 2, as two resumes would.
        ServiceController<UpdateDriverLocation> service = Robolectric.buildService(UpdateDriverLocation.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        try {
            // Exactly one more timer thread must exist; a second one would keep the count at
            // before + 2.
            waitFor(() -> timers() == before + 1);
        } finally {
            // Destroying the service in finally stops its timer, so it does not remain for later
            // tests.
            service.destroy();
        }
    }

    /** The live timer threads (a java.util.Timer names its thread "Timer-n"). */
    private static int timers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void whileOnlineLocationBatchesAreSent() {
        Context app = RuntimeEnvironment.getApplication();
        goOnline(alexMain().get());
        // The permission is granted before the service is built, so it can receive the fixes
        // simulated below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<UpdateDriverLocation> service = Robolectric.buildService(UpdateDriverLocation.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // -1 is a value the broadcast is not expected to send, so it means no IsDriving broadcast
        // has arrived yet.
        int[] driving = {-1};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                driving[0] = intent.getIntExtra("DATA", -1);
            }
        }, new IntentFilter("IsDriving"));
        try {
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).simulateLocation(fix(43.6426, -79.3871, 0));
            // The second fix is 10 seconds after the first, and the service's IsDriving broadcast
            // is expected to report 0.
            shadowOf(locations).simulateLocation(fix(43.6453, -79.3806, 10));
            waitFor(() -> driving[0] != -1);
        } finally {
            service.destroy();
        }
        assertEquals(0, driving[0]);
        // Reads every stored point in backend order, checking that each belongs to driver 1.
        List<String> stored = new ArrayList<>();
        for (JsonElement row : backend.rows("driver_locations")) {
            JsonObject point = row.getAsJsonObject();
            assertEquals(1, point.get("driver_id").getAsInt());
            stored.add(point.get("latitude").getAsDouble() + "," + point.get("longitude").getAsDouble());
        }
        // Both fixes are stored in the order they were simulated.
        assertEquals("[43.6426,-79.3871, 43.6453,-79.3806]", stored.toString());
        // The driver's own row keeps the latitude of the latest fix.
        assertEquals(43.6453, driver(1).get("latitude").getAsDouble(), 0);
        // The local location buffer is expected to be empty once its batch has been sent.
        assertEquals("", AppDatabase.getDatabase(app).locationDao().getLocation().locationArray);
    }

    private static Location fix(double latitude, double longitude, int seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall time and elapsed time are both moved forward by the same amount. For 10 seconds
        // that is 10000 ms and 10,000,000,000 ns.
        location.setTime(System.currentTimeMillis() + seconds * 1000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + TimeUnit.SECONDS.toNanos(seconds));
        return location;
    }

    @Test
    public void theFirebaseTokenIsSentAndKept() {
        // The token event is delivered before sign-in, so the token must still reach the driver
        // row once alex signs in.
        Robolectric.buildService(TokenService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        alexMain();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> token.equals(driver(1).get("notification_token").getAsString()));
    }

    @Test
    public void aRideInProgressReopensEnRoute() throws Exception {
        ActivityController<MainActivity> main = main("sam@swiftryde.test", "ride2024");
        // Signing in as sam, who has a ride in progress, must start EnRouteActivity with the
        // ride's JSON in the "response" extra.
        Intent enRoute = nextIntent(main.get(), EnRouteActivity.class);
        JSONObject ride = new JSONObject(enRoute.getStringExtra("response"));
        assertEquals(202, ride.getJSONObject("booking_details").getInt("booking_id"));
        // The main screen finishes after handing the ride over.
        assertTrue(main.get().isFinishing());
    }

    /** Catches the JSONArray replies posted on the bus (getCurrentRide's, here). */
    public static class Arrays {
        /**
         * Collects every JSONArray posted on the bus, in the order they arrive.
         */
        final List<JSONArray> seen = new ArrayList<>();

        @Subscribe
        public void on(JSONArray array) {
            seen.add(array);
        }
    }

    @Test
    public void theHomeTabShowsTheMapAndStaysWithoutARide() {
        Arrays replies = new Arrays();
        // The subscriber is registered before the main screen is built, so the current-ride reply
        // cannot arrive before it is listening.
        EventBus.getDefault().register(replies);
        MainActivity main = alexMain().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof HomeFragment);
        assertNotNull(main.findViewById(R.id.map_view));
        waitFor(() -> !replies.seen.isEmpty());
        // The reply "[{}]" is an array holding one empty object, meaning there is no ride in
        // progress.
        assertEquals("[{}]", replies.seen.get(0).toString());
        // Running the main looper's pending work first means that anything the reply led to would
        // have happened before the checks that nothing started and the screen stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
