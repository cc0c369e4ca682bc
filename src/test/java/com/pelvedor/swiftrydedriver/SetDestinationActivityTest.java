/*
 * Drives the set-destination flow across MainActivity, SetDestinationActivity, AddPlaceActivity
 * and a bottom-sheet time picker. Each is built as a separate Robolectric activity that the test
 * links by hand: openFrom uses the intent MainActivity started, and the picker's result is passed
 * back with receiveResult. One test sets a place and an arrival time, checks them on the main
 * screen, then removes the destination. Two more press set destination while offline and answer
 * the go-online prompt, once for an approved driver and once for a driver the server refuses.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.pelvedor.swiftrydedriver.activities.AddPlaceActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.SetDestinationActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.fragment.BottomSetDestinationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Setting a destination: the counts, a place, the arrival time, removing it, the go-online prompt. */
public class SetDestinationActivityTest extends AppTest {

    /** Opens SetDestinationActivity from MainActivity's icon, MainActivity going to the background. */
    private static ActivityController<SetDestinationActivity> openFrom(ActivityController<MainActivity> main) {
        // Pausing MainActivity puts it in the background, so a later resume() makes it load again
        // and show the destination.
        main.get().findViewById(R.id.set_destination_iv).performClick();
        main.pause();
        return Robolectric.buildActivity(SetDestinationActivity.class,
                GoingOnlineTest.nextIntent(main.get(), SetDestinationActivity.class)).setup();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Robolectric runs a Filter at once on the calling thread; with this empty shadow the real one
     * runs, on its own thread as on a device, where the place search may wait for its answer.
     */
    @Implements(Filter.class)
    public static class DeviceFilter {
    }

    @Test
    @Config(shadows = DeviceFilter.class)
    public void aChosenPlaceAndTimeShowOnMainUntilRemoved() {
        ActivityController<MainActivity> main = GoingOnlineTest.alexMain();
        GoingOnlineTest.goOnline(main.get());
        ActivityController<SetDestinationActivity> screen = openFrom(main);
        SetDestinationActivity destination = screen.get();
        // The totals load after setup, so the test waits on total_tv: 2 destinations in total, 1
        // remaining.
        waitFor(() -> text(destination, R.id.total_tv).equals("2"));
        assertEquals("1", text(destination, R.id.remaining_tv));

        destination.findViewById(R.id.set_destination_btn).performClick();
        Intent pick = GoingOnlineTest.nextIntent(destination, AddPlaceActivity.class);
        AddPlaceActivity picker = Robolectric.buildActivity(AddPlaceActivity.class, pick).setup().get();
        ((AutoCompleteTextView) picker.findViewById(R.id.place_actv)).setText("Union");
        ListView places = picker.findViewById(R.id.places_lv);
        waitFor(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
        places.performItemClick(null, 0, 0);
        waitFor(picker::isFinishing);
        // The picker and destination screens are built apart, so the picker's result code and
        // intent are handed to the destination by hand, matched by the same request intent.
        shadowOf(destination).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Union Station", text(destination, R.id.destination_tv));
        assertEquals(View.GONE, shown(destination, R.id.set_destination_btn));

        // Running the queued main-thread work lets the bottom sheet posted after the place was
        // chosen be added as the only fragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = destination.getSupportFragmentManager().getFragments().get(0);
        assertEquals(BottomSetDestinationFragment.class, sheet.getClass());
        // 3 PM where the test runs: the picker opens on that hour of the day.
        TimeZone zone = TimeZone.getDefault();
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Picks the UTC offset that makes the local time 15:00 now. With utcHour 10 the offset is
        // (15 - 10 + 36) % 24 - 12 = +5, and with utcHour 20 it is 31 % 24 - 12 = -5. The +36
        // keeps the left side of % positive, and the -12 keeps the offset between -12 and +11
        // hours.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - utcHour + 36) % 24 - 12)));
        sheet.getView().findViewById(R.id.time_tv).performClick();
        // The default zone is restored right after the click has read the hour, so the rest of the
        // run uses the real zone.
        TimeZone.setDefault(zone);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(15, shadowOf(time).getHourOfDay());
        time.updateTime(17, 35);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen 17:35 is saved in 12-hour form as a window ending 15 minutes later, at 05:50
        // PM. The sheet is gone afterwards.
        assertEquals("05:35 PM - 05:50 PM", SessionController.getInstance().getSavedPlacesModel().getArrival_time());
        assertEquals(0, destination.getSupportFragmentManager().getFragments().size());

        destination.onBackPressed();
        screen.pause();
        main.resume();
        // Back on MainActivity, the destination label is checked only after its reload ends.
        waitFor(() -> main.get().findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, shown(main.get(), R.id.destination_tv));
        assertEquals("Union Station", text(main.get(), R.id.destination_tv));

        SetDestinationActivity again = openFrom(main).get();
        assertEquals(View.VISIBLE, shown(again, R.id.destination_ll));
        // The cross clears the destination: its row hides, the set button returns, and every
        // destinations row in the backend has is_set 0. MainActivity then hides its label after
        // the next resume.
        again.findViewById(R.id.cross_iv).performClick();
        waitFor(() -> shown(again, R.id.destination_ll) == View.GONE);
        assertEquals(View.VISIBLE, shown(again, R.id.set_destination_btn));
        for (JsonElement row : backend.rows("destinations")) {
            assertEquals(0, row.getAsJsonObject().get("is_set").getAsInt());
        }
        again.onBackPressed();
        main.resume();
        assertEquals(View.GONE, shown(main.get(), R.id.destination_tv));
    }

    /** Presses set destination while offline and answers the go-online prompt with Go Online. */
    private static SetDestinationActivity goOnlineFromThePrompt(String email, String password) {
        // GoingOnlineTest.main is used here instead of goOnline, so the driver is still offline
        // when set destination is pressed and the prompt dialog appears.
        SetDestinationActivity destination = openFrom(GoingOnlineTest.main(email, password)).get();
        destination.findViewById(R.id.set_destination_btn).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.go_online_btn).performClick();
        return destination;
    }

    @Test
    public void offlineTheGoOnlinePromptTurnsAvailabilityOnAndGoesOn() {
        SetDestinationActivity destination = goOnlineFromThePrompt("alex@swiftryde.test", "secret123");
        // The place picker is started once the driver is online. The backend row for driver 1 and
        // the session's driver model both record online status 1.
        GoingOnlineTest.nextIntent(destination, AddPlaceActivity.class);
        assertEquals(1, GoingOnlineTest.driver(1).get("online_status").getAsInt());
        assertEquals(1, SessionController.getInstance().getDriverModel().getOnline_status().intValue());
    }

    @Test
    public void aRefusalFromThePromptIsShown() {
        goOnlineFromThePrompt("jo@swiftryde.test", "newdriver1");
        // The refused driver sees the server's NOT_APPROVED text, and driver 3's online status
        // stays 0.
        assertEquals(GoingOnlineTest.NOT_APPROVED, dialogText(R.id.info_tv));
        assertEquals(0, GoingOnlineTest.driver(3).get("online_status").getAsInt());
    }
}
