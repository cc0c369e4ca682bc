/*
 * Drives an accepted ride through its later stages against the test backend. The stages are
 * notifying the rider, starting, tracking and completing the trip, the fare screen, rating the
 * rider from the main screen, cancelling with a reason and a charge, and a rider's cancellation by
 * push. Helpers from RideRequestTest set up the accepted ride, answer confirmation dialogs, read
 * the current booking and return the next started intent. leaveTheFrontScreen runs after each test
 * to take the ride out of the foreground, and one test also calls it mid-test to pause the ride.
 * drive is the shared core: it starts the trip, feeds PATH to the location service as GPS fixes,
 * completes the trip and returns the fare screen's intent.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;
import com.pelvedor.swiftrydedriver.activities.EnRouteActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.NavigationProviderActivity;
import com.pelvedor.swiftrydedriver.activities.RateRiderActivity;
import com.pelvedor.swiftrydedriver.activities.ShareTripActivity;
import com.pelvedor.swiftrydedriver.activities.TripEndedActivity;
import com.pelvedor.swiftrydedriver.fragment.DirectionFragment;
import com.pelvedor.swiftrydedriver.models.DirectionStepsModel;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;
import com.pelvedor.swiftrydedriver.services.UpdateDriverLocation;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static com.pelvedor.swiftrydedriver.RideRequestTest.acceptedRide;
import static com.pelvedor.swiftrydedriver.RideRequestTest.answerYes;
import static com.pelvedor.swiftrydedriver.RideRequestTest.booking;
import static com.pelvedor.swiftrydedriver.RideRequestTest.deliver;
import static com.pelvedor.swiftrydedriver.RideRequestTest.open;
import static com.pelvedor.swiftrydedriver.RideRequestTest.push;
import static com.pelvedor.swiftrydedriver.RideRequestTest.started;
import static com.pelvedor.swiftrydedriver.RideRequestTest.text;
import static com.pelvedor.swiftrydedriver.RideRequestTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trip: EnRouteActivity from notifying the rider to completing or cancelling, TripEndedActivity
 * and rating the rider, a rider's cancellation, and the trip's smaller screens.
 */
public class TripTest extends AppTest {

    /** Fixes from Queen's Park to Harbourfront Centre, about 3 km. */
    private static final double[][] PATH = {{43.6641, -79.3920}, {43.6532, -79.3860}, {43.6387, -79.3817}};

    /**
     * Starts the trip, drives PATH (the location service stores each fix) and completes it, at the
     * second try when the first one fails (the session has ended on the server meanwhile).
     */
    private static Intent drive(EnRouteActivity ride, boolean afterAFailure) {
        // The same trip button does two jobs. The first confirmed press starts the trip and
        // relabels the button Complete trip, and later presses complete it.
        ride.findViewById(R.id.trip_rl).performClick();
        answerYes();
        waitFor(() -> "Trip to Harbourfront Centre started".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("started", booking().get("status").getAsString());
        assertEquals(ride.getString(R.string.complete_trip), text(ride, R.id.trip_button_text));

        // The service is created and given one start command so it is running before fixes arrive.
        // onLocationChanged is called directly, so no location provider is involved.
        ServiceController<UpdateDriverLocation> tracker =
                Robolectric.buildService(UpdateDriverLocation.class).create().startCommand(0, 1);
        // The three fixes are about 1.3 km and 1.65 km apart, 2.95 km in all. That is inside the
        // 0.15 km tolerance around 3.0 that the tests allow.
        for (double[] point : PATH) {
            Location fix = new Location("gps");
            fix.setLatitude(point[0]);
            fix.setLongitude(point[1]);
            fix.setAccuracy(5f);
            tracker.get().onLocationChanged(fix);
        }
        tracker.destroy();

        // The real token is saved first and swapped for one the server rejects, so this press ends
        // in the session dialog. The real token is then put back; without that the second
        // completion would fail too.
        if (afterAFailure) {
            MyPreference preferences = new MyPreference(ride);
            String token = preferences.getStringPrefrence("authToken", "");
            preferences.saveStringInPrefrence("authToken", "ended-session");
            ride.findViewById(R.id.trip_rl).performClick();
            answerYes();
            waitForDialog(R.id.info_tv, "Your session is not valid. Please sign in again.");
            preferences.saveStringInPrefrence("authToken", token);
        }
        ride.findViewById(R.id.trip_rl).performClick();
        answerYes();
        // Completion finishes EnRouteActivity and starts TripEndedActivity, whose intent is
        // returned so the caller can open it.
        Intent ended = started();
        assertEquals(TripEndedActivity.class.getName(), ended.getComponent().getClassName());
        assertTrue(ride.isFinishing());
        return ended;
    }

    /**
     * Gives the amount the fare screen should show: fare plus tax with two decimals. The US locale
     * keeps the decimal point a dot, so fare 10 and tax 1 give $11.00.
     */
    private static String money(JsonObject trip) {
        return String.format(Locale.US, "$%.2f", trip.get("fare").getAsDouble() + trip.get("tax").getAsDouble());
    }

    /** The latest bottom sheet showing. */
    private static BottomSheetDialog sheet() {
        // A one-element array lets the lambda hand the dialog out, since a local used in a lambda
        // must be effectively final.
        BottomSheetDialog[] found = new BottomSheetDialog[1];
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a showing BottomSheetDialog counts, so a dismissed sheet or a dialog of another
            // type keeps the wait going.
            found[0] = latest instanceof BottomSheetDialog && latest.isShowing() ? (BottomSheetDialog) latest : null;
            return found[0] != null;
        });
        return found[0];
    }

    @After
    public void leaveTheFrontScreen() {
        RideRequestTest.leave();
    }

    @Test
    public void tripRunsFromNotifyingTheRiderToTheFare() {
        EnRouteActivity ride = acceptedRide();
        // Notifying the rider moves the booking from accepted to arrived and relabels the button.
        ride.findViewById(R.id.notify_rider).performClick();
        waitFor(() -> text(ride, R.id.notify_rider).equals(ride.getString(R.string.rider_notified)));
        assertEquals("arrived", booking().get("status").getAsString());

        TripEndedActivity ended = open(TripEndedActivity.class, drive(ride, false));
        JsonObject trip = booking();
        assertEquals("completed", trip.get("status").getAsString());
        // PolyUtil.decode turns the stored encoded polyline back into points, and three points
        // means each PATH fix was kept.
        assertEquals(3, PolyUtil.decode(trip.get("polyline").getAsString()).size());
        assertEquals(3.0, trip.get("distance_km").getAsDouble(), 0.15);
        assertEquals(money(trip), text(ended, R.id.money_tv));
        RecyclerView lines = ended.findViewById(R.id.fare_rv);
        assertEquals(3, lines.getAdapter().getItemCount());
    }

    @Test
    public void cashCollectedOpensMainWhereTheRiderIsRated() {
        TripEndedActivity ended = open(TripEndedActivity.class, drive(acceptedRide(), false));
        ended.findViewById(R.id.cash_collected_btn).performClick();
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is opened with this intent, which carries showRating, and the rating dialog
        // is then expected there.
        assertTrue(main.getBooleanExtra("showRating", false));
        assertEquals(1, booking().get("cash_collected").getAsInt());

        open(MainActivity.class, main);
        Dialog[] rating = new Dialog[1];
        // The rating dialog is picked from all shown dialogs by having a rating bar, since it need
        // not be the latest one.
        waitFor(() -> (rating[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.rating_bar) != null).findFirst().orElse(null)) != null);
        assertEquals("Daniel Kim", ((TextView) rating[0].findViewById(R.id.name_tv)).getText().toString());
        ((RatingBar) rating[0].findViewById(R.id.rating_bar)).setRating(4f);
        rating[0].findViewById(R.id.complete_rl).performClick();
        // A single 4-star rating gives the rider an average of 4.0 over one trip. The stored row
        // ties the stars to booking 109.
        waitForDialog(R.id.info_tv, "You rated Daniel 4 stars. Daniel's rating is now 4.0 from 1 trip.");
        JsonObject stored = backend.rows("rider_ratings").get(0).getAsJsonObject();
        assertEquals(109, stored.get("booking_id").getAsInt());
        assertEquals(4.0, stored.get("stars").getAsDouble(), 0);
    }

    @Test
    public void cancellingNeedsConfirmingThenReturnsToMain() {
        EnRouteActivity ride = acceptedRide();
        ride.findViewById(R.id.name_ll).performClick();
        ride.findViewById(R.id.cancel_btn).performClick();
        answerYes();
        // After the yes, the latest dialog becomes the reason picker. Its list fills later, so the
        // test waits for three reasons before choosing the first.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cancel_reason_rv) != null);
        Dialog reasonDialog = ShadowDialog.getLatestDialog();
        RecyclerView reasons = reasonDialog.findViewById(R.id.cancel_reason_rv);
        waitFor(() -> reasons.getChildCount() == 3);
        reasons.getChildAt(0).performClick();
        reasonDialog.findViewById(R.id.done_tv).performClick();

        // Two sheets follow in order: whether to charge the rider, then a warning about the
        // cancellation rate. The booking stays accepted until the second yes.
        BottomSheetDialog charge = sheet();
        assertEquals(ride.getString(R.string.charge_the_rider_title), ((TextView) charge.findViewById(R.id.title_tv)).getText().toString());
        charge.findViewById(R.id.yes_btn).performClick();
        BottomSheetDialog confirm = sheet();
        String warning = ((TextView) confirm.findViewById(R.id.message_tv)).getText().toString();
        assertTrue(warning, warning.startsWith("Cancelling this ride raises your cancellation rate to "));
        assertTrue(warning, warning.endsWith("The rider will be charged a cancellation fee. Cancel it anyway?"));
        assertEquals("accepted", booking().get("status").getAsString());

        confirm.findViewById(R.id.yes_btn).performClick();
        waitForDialog(R.id.info_tv, "The booking is cancelled. The rider will be charged a cancellation fee.");
        JsonObject cancelled = booking();
        // The first reason has id 1 and the text shown. charge_rider is 1 because the charge sheet
        // was answered yes.
        assertEquals("cancelled_driver", cancelled.get("status").getAsString());
        assertEquals(1, cancelled.get("cancel_reason_id").getAsInt());
        assertEquals("Rider didn't show up", cancelled.get("cancel_reason_text").getAsString());
        assertEquals(1, cancelled.get("charge_rider").getAsInt());
        // Pressing OK on the result dialog is what returns the driver to MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aCompletionAfterAFailedOneSendsTheDistanceOnce() {
        EnRouteActivity ride = acceptedRide();
        drive(ride, true);
        // Had the failed completion also counted the path, the stored distance would be near 5.9
        // km, outside the 0.15 km tolerance.
        assertEquals(3.0, booking().get("distance_km").getAsDouble(), 0.15);
    }

    /** A paused ride leaves a rider's cancellation to the status check it makes on its return. */
    @Test
    public void aPausedRideTakesNoCancellation() {
        EnRouteActivity ride = acceptedRide();
        // The ride is taken out of the foreground before the push is delivered, so the push
        // arrives while it is paused.
        leaveTheFrontScreen();
        deliver(push("TripCancelled", RideRequestTest.REQUEST, "Daniel Kim cancelled the ride."));
        waitFor(() -> true);
        assertFalse(ride.isFinishing());
    }

    @Test
    public void riderCancellationReachesTheRideAndMain() {
        EnRouteActivity ride = acceptedRide();
        // With the ride in front, the cancellation finishes the ride and starts MainActivity with
        // a TripCancelled flag. Main then shows the push message.
        deliver(push("TripCancelled", RideRequestTest.REQUEST, "Daniel Kim cancelled the ride."));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("TripCancelled", false));
        assertTrue(ride.isFinishing());
        open(MainActivity.class, main);
        waitForDialog(R.id.info_tv, "Daniel Kim cancelled the ride.");
    }

    /** A direction step comes back when the system recreates the screen that shows it. */
    @Test
    public void aDirectionStepSurvivesItsScreenBeingRecreated() {
        DirectionStepsModel step = new DirectionStepsModel();
        step.setDistance("200 m");
        step.setInstruction("Turn left onto Bay St");
        step.setDirection("turn-left");
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DirectionFragment(step), "step").commitNow();
        // Recreation rebuilds the fragment through the framework, not through the constructor that
        // takes the step. The step has to reach the new instance some other way for these texts to
        // appear.
        screen.recreate();
        View shown = screen.get().getSupportFragmentManager().findFragmentByTag("step").getView();
        assertEquals("200 m", ((TextView) shown.findViewById(R.id.direction_tv)).getText().toString());
        assertEquals("Turn left onto Bay St", ((TextView) shown.findViewById(R.id.instruction_tv)).getText().toString());
    }

    @Test
    public void callMessageAndNavigateHandOnTheirIntents() {
        EnRouteActivity ride = acceptedRide();
        ride.findViewById(R.id.call_btn).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // Call and SMS put the same number in the scheme-specific part of a tel and an sms URI.
        assertEquals("+14165550202", call.getData().getSchemeSpecificPart());
        ride.findViewById(R.id.sms_btn).performClick();
        Intent sms = started();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("+14165550202", sms.getData().getSchemeSpecificPart());
        ride.findViewById(R.id.nav_iv).performClick();
        // Navigation puts the coordinates in the daddr query parameter. The longitude reads
        // -79.392 because a double prints without the trailing zero of -79.3920.
        assertEquals("43.6641,-79.392", started().getData().getQueryParameter("daddr"));
    }

    @Test
    public void navigationProviderShowsWhetherGoogleMapsIsInstalled() {
        CheckBox without = Robolectric.buildActivity(NavigationProviderActivity.class).setup().get().findViewById(R.id.map_cb);
        assertFalse(without.isChecked());
        // The checkbox reflects the package manager when the screen is created. The first screen
        // is built with no maps package. A package with that name is then registered through
        // Robolectric's shadow, and the second screen is built with it present.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        CheckBox with = Robolectric.buildActivity(NavigationProviderActivity.class).setup().get().findViewById(R.id.map_cb);
        assertTrue(with.isChecked());
    }

    @Test
    public void rateRiderAndShareTripScreensWork() {
        RateRiderActivity rate = Robolectric.buildActivity(RateRiderActivity.class).setup().get();
        // The complete button stays hidden until a rating is set, and setting 3 stars shows it.
        assertEquals(View.GONE, rate.findViewById(R.id.complete_rating_btn).getVisibility());
        ((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(3f);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.complete_rating_btn).getVisibility());

        ShareTripActivity share = Robolectric.buildActivity(ShareTripActivity.class).setup().get();
        assertEquals(share.getString(R.string.share_my_trip), share.getSupportActionBar().getTitle().toString());
        // onSupportNavigateUp is called directly to check that Up finishes the screen.
        share.onSupportNavigateUp();
        assertTrue(share.isFinishing());
    }
}
