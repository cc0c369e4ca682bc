/*
 * Tests the driver profile screen and the screens that edit it, checking the results against the
 * test backend's rows. Expected values are computed from the "bookings" and "ratings" rows, or
 * read from row("drivers", 1), which these tests treat as the signed-in driver's record. The row,
 * text and type helpers come from EditAccountActivityTest. The edit and tick helpers take one
 * sub-screen from build to save or back press. The profile is paused during such edits and must
 * show the new values once it resumes.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvedor.swiftrydedriver.activities.DescribeActivity;
import com.pelvedor.swiftrydedriver.activities.DriverProfileActivity;
import com.pelvedor.swiftrydedriver.activities.FunActivity;
import com.pelvedor.swiftrydedriver.activities.LanguageActivity;
import com.pelvedor.swiftrydedriver.activities.RecommendActivity;
import com.pelvedor.swiftrydedriver.activities.StoryActivity;
import com.pelvedor.swiftrydedriver.activities.WhereFromActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.db.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.row;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.text;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DriverProfileActivityTest extends AppTest {

    /** Types the value on one of the profile's edit screens and saves it. */
    private static void edit(Class<? extends Activity> screenClass, int field, String value) {
        // setup() takes the screen through create, start and resume, so its views exist before any
        // text is typed.
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        type(screen, field, value);
        screen.findViewById(R.id.save_btn).performClick();
        // The screen finishes only when the value passes its check, so a value it rejects fails
        // here; anEmptyTextIsNotSent covers that case.
        assertTrue(screen.isFinishing());
    }

    /** Opens a list screen of the profile, taps the rows at the positions given and leaves. */
    private static void tick(Class<? extends Activity> screenClass, int listId, int rows, int... positions) {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        RecyclerView list = screen.findViewById(listId);
        // The rows arrive after setup, so the test waits for exactly rows children. The positions
        // index visible children, so each one must be below rows.
        waitFor(() -> list.getChildCount() == rows);
        for (int position : positions) {
            list.getChildAt(position).performClick();
        }
        // These list screens have no save button; the caller waits for the backend row to change
        // after the screen is left.
        screen.onBackPressed();
    }

    /**
     * Returns the column's JSON text, such as "[1,2,3]", so the callers' checks depend on both the
     * order and the formatting of the ids.
     */
    private static String ids(String key) {
        return row("drivers", 1).get(key).toString();
    }

    @Test
    public void showsThePublicProfile() {
        signedIn("alex@swiftryde.test", "secret123");
        DriverProfileActivity screen = Robolectric.buildActivity(DriverProfileActivity.class).setup().get();
        // Rebuilds the numbers the screen should show from the raw rows, so the assertions follow
        // the seeded data rather than fixed counts.
        int trips = 0;
        double stars = 0;
        int ratings = 0;
        for (JsonElement booking : backend.rows("bookings")) {
            JsonObject b = booking.getAsJsonObject();
            // Counts a booking only when it belongs to driver 1 and its status is exactly
            // "completed".
            trips += b.get("driver_id").getAsInt() == 1 && b.get("status").getAsString().equals("completed") ? 1 : 0;
        }
        for (JsonElement rating : backend.rows("ratings")) {
            if (rating.getAsJsonObject().get("driver_id").getAsInt() == 1) {
                stars += rating.getAsJsonObject().get("stars").getAsInt();
                ratings++;
            }
        }
        // Locale.US keeps a dot as the decimal mark. For example, ratings of 5 and 4 give 9 / 2 =
        // 4.5, which prints as "4.50". With no ratings this is 0.0 / 0, which is NaN for doubles.
        String rating = String.format(Locale.US, "%.2f", stars / ratings);
        // Waits on the rating text, then reads the other fields directly, expecting them to be
        // filled by then.
        waitFor(() -> text(screen, R.id.rating_tv).equals(rating));
        assertEquals(String.valueOf(trips), text(screen, R.id.trips_tv));
        assertEquals("15", text(screen, R.id.months_tv));
        assertEquals("Knows English and French", text(screen, R.id.knows_tv));
        assertEquals("Ask me about Best coffee nearby", text(screen, R.id.about_tv));
        assertEquals("From Toronto", text(screen, R.id.from_tv));
        assertEquals("Calm driver who knows the city.", text(screen, R.id.describe_tv));
        // Counts through the adapter, so the two compliments are checked even if they have not
        // been laid out as children.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.compliment_rv)).getAdapter().getItemCount());
    }

    @Test
    public void theTextsAreEditedOnTheirScreens() {
        signedIn("alex@swiftryde.test", "secret123");
        ActivityController<DriverProfileActivity> profile = Robolectric.buildActivity(DriverProfileActivity.class).setup();
        // Waiting for the months value makes sure the profile has loaded before it is paused.
        waitFor(() -> text(profile.get(), R.id.months_tv).equals("15"));
        // Pausing the profile first matches the user leaving it for each edit screen. The resume
        // below must then bring the changes back.
        profile.pause();
        edit(DescribeActivity.class, R.id.about_et, "Quiet, careful, on time.");
        edit(FunActivity.class, R.id.value_et, "I juggle.");
        edit(StoryActivity.class, R.id.value_et, "A rider proposed in my car.");
        edit(WhereFromActivity.class, R.id.location_et, "Hamilton");
        // WhereFromActivity is the last edit, so once the "area" column reads Hamilton, the
        // earlier saves are also expected to be stored.
        waitFor(() -> row("drivers", 1).get("area").getAsString().equals("Hamilton"));
        JsonObject driver = row("drivers", 1);
        // Joining the three columns with spaces checks all three saved texts in one comparison.
        assertEquals("Quiet, careful, on time. I juggle. A rider proposed in my car.",
                driver.get("describe_yourself").getAsString() + " " + driver.get("fun_fact").getAsString() + " "
                        + driver.get("favourite_story").getAsString());
        profile.resume();
        // The resumed profile shows the area with "From " in front of it.
        waitFor(() -> text(profile.get(), R.id.from_tv).equals("From Hamilton"));
        assertEquals("I juggle.", text(profile.get(), R.id.fun_tv));
    }

    @Test
    public void anEmptyTextIsNotSent() {
        signedIn("alex@swiftryde.test", "secret123");
        DescribeActivity screen = Robolectric.buildActivity(DescribeActivity.class).setup().get();
        // Three spaces count as empty: the screen stays open, shows the required-field error, and
        // the stored text keeps its seeded value.
        type(screen, R.id.about_et, "   ");
        screen.findViewById(R.id.save_btn).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.field_is_required),
                ((EditText) screen.findViewById(R.id.about_et)).getError().toString());
        assertEquals("Calm driver who knows the city.", row("drivers", 1).get("describe_yourself").getAsString());
    }

    @Test
    public void aLanguageIsAddedToThoseChosenAtSignIn() {
        signedIn("alex@swiftryde.test", "secret123");
        // The list holds 4 languages and position 2 is tapped. The expected "[1,2,3]" implies ids
        // 1 and 2 were already chosen.
        tick(LanguageActivity.class, R.id.language_rv, 4, 2);
        waitFor(() -> ids("language_ids").equals("[1,2,3]"));
        // The new choice must reach the local Room table and the session's partner model as well
        // as the backend.
        assertEquals(3, AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).languageDao().getAllLanguages().size());
        assertEquals(3, SessionController.getInstance().getPartnerModel().getKnownLanguages().size());
    }

    @Test
    public void topicsAreChosen() {
        signedIn("alex@swiftryde.test", "secret123");
        // The list holds 3 topics and positions 1 and 2 are tapped, which the expected "[2,3]"
        // maps to ids 2 and 3.
        tick(RecommendActivity.class, R.id.recommend_rv, 3, 1, 2);
        waitFor(() -> ids("ask_about_ids").equals("[2,3]"));
        assertEquals(2, SessionController.getInstance().getPartnerModel().getRecommendList().size());
    }

    @Test
    public void leavingTopicsBeforeTheyArriveSendsNothing() {
        signedIn("alex@swiftryde.test", "secret123");
        // Saved so the check below can show the column did not change.
        String before = ids("ask_about_ids");
        RecommendActivity screen;
        synchronized (backend) { // the backend answers from inside its lock: the topics can't arrive meanwhile
            screen = Robolectric.buildActivity(RecommendActivity.class).setup().get();
            screen.onBackPressed();
        }
        // The screen must close even though its topics never loaded, and the stored list must stay
        // as it was before.
        assertTrue(screen.isFinishing());
        assertEquals(before, ids("ask_about_ids"));
    }
}
