/*
 * Tests the main screen's bottom tabs, sign-out, and the refusal of an ended session, all as the
 * first seeded driver. Other tests reuse signedInMain and showTab to reach a tab the way a user
 * would. Session checks read the backend's "sessions" rows and match them by token.
 */
package com.pelvedor.swiftrydedriver;

import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.BalanceActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.StartActivity;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MainActivityTest extends AppTest {

    /** Signs in as driver 1 and opens MainActivity as the sign-in does. */
    static MainActivity signedInMain() {
        signedIn("alex@swiftryde.test", "secret123");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * setSelectedItemId runs the navigation listener just as a tap does, so the tab's content
     * loads.
     */
    static void showTab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(item);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not found under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTabLoadsItsData() {
        MainActivity main = signedInMain();
        showTab(main, R.id.earning_nav);
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.trips_tv).equals("3"));
        showTab(main, R.id.ratings_nav);
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.rating_star_tv).equals("4.4"));
        showTab(main, R.id.account_nav);
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.driver_name_tv).startsWith("Alex"));
        showTab(main, R.id.home_nav);
        waitFor(() -> main.findViewById(R.id.map_view) != null);
        // No dialog has appeared after all four tabs, so none of the loads raised an error dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signOutEndsTheSession() {
        MainActivity main = signedInMain();
        showTab(main, R.id.account_nav);
        waitFor(() -> main.findViewById(R.id.logout_ll) != null);
        // The token is read before logout so that it can be found among the session rows
        // afterwards.
        String token = new MyPreference(main).getStringPrefrence("authToken", "");
        main.findViewById(R.id.logout_ll).performClick();
        assertEquals(StartActivity.class.getName(), nextStarted(main));
        // After sign-out, a fresh splash also routes to the start screen.
        assertEquals(StartActivity.class.getName(), SplashActivityTest.routeAfterSplash());
        // The match is made on the JSON text, so it depends on driver_id coming right after token
        // in the serialized row.
        waitFor(() -> backend.rows("sessions").toString().contains(token + "\",\"driver_id\":1"));
        assertEquals(true, findSession(token).get("ended").getAsBoolean());
    }

    @Test
    public void aStaleTokenIsRefused() {
        MainActivity main = signedInMain();
        // Replaces the stored token, so the next screen's request is made with a session the
        // backend reports as ended.
        new MyPreference(main).saveStringInPrefrence("authToken", "seed-alex-ended");
        Robolectric.buildActivity(BalanceActivity.class).setup();
        assertEquals("Your session has ended. Please sign in again.", dialogText(R.id.info_tv));
    }

    private static JsonObject findSession(String token) {
        // Returns the first row whose token matches. If there is none, it throws an AssertionError
        // that names the token, which fails the test.
        for (JsonElement row : backend.rows("sessions")) {
            if (row.getAsJsonObject().get("token").getAsString().equals(token)) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError("no session " + token);
    }
}
