/*
 * Covers four settings screens through Robolectric. Choosing a language from the settings dialog
 * saves it and restarts the app at the splash screen. The navigation-provider check box follows
 * whether Google Maps is installed. The access check boxes are kept once the screen is left with
 * back, and the change-language list has a policy link. rowText reads the language name from one
 * row of either list.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.AccessActivity;
import com.pelvedor.swiftrydedriver.activities.ChangeLanguageActivity;
import com.pelvedor.swiftrydedriver.activities.NavigationProviderActivity;
import com.pelvedor.swiftrydedriver.activities.PinkSlipActivity;
import com.pelvedor.swiftrydedriver.activities.SettingsActivity;
import com.pelvedor.swiftrydedriver.activities.SplashActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTest {

    /**
     * row indexes attached child views, so it only suits the short, unscrolled lists here.
     */
    private static String rowText(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.language_tv)).getText().toString();
    }

    @Test
    public void aChosenLanguageIsKeptAndTheAppRestarts() {
        signedIn("alex@swiftryde.test", "secret123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View loader = settings.findViewById(R.id.loading_bar);
        waitFor(() -> loader.getVisibility() == View.GONE);
        settings.findViewById(R.id.change_lang_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.language_rv);
        // The dialog's list offers 4 languages, with French in row 1.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("French", rowText(list, 1));
        list.getChildAt(1).performClick();
        dialog.findViewById(R.id.add_btn).performClick();
        // The chosen code is saved in the session, then the screen finishes and SplashActivity
        // starts in its place.
        assertEquals("fr", SessionController.getInstance().getLanguage());
        assertTrue(settings.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted(settings));
    }

    @Test
    public void navigationProviderTicksGoogleMapsOnlyWhenItIsInstalled() {
        CheckBox maps = Robolectric.buildActivity(NavigationProviderActivity.class).setup().get().findViewById(R.id.map_cb);
        // No package with the Maps name is installed yet, so the box starts unticked.
        assertFalse(maps.isChecked());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.apps.maps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The package is registered with Robolectric's package manager. Only an activity built
        // after that sees it, so a second one is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        maps = Robolectric.buildActivity(NavigationProviderActivity.class).setup().get().findViewById(R.id.map_cb);
        assertTrue(maps.isChecked());
    }

    @Test
    public void accessFlagsAreSavedOnBack() {
        AccessActivity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
        assertTrue(((CheckBox) access.findViewById(R.id.deaf_cb)).isChecked());
        // Clicking the deaf and vibrate rows changes their boxes, and back must save the state. A
        // fresh instance reads it back: deaf and vibrate unticked, and flash, which was not
        // touched, still ticked.
        access.findViewById(R.id.deaf_ll).performClick();
        access.findViewById(R.id.vibrate_ll).performClick();
        access.onBackPressed();
        assertTrue(access.isFinishing());
        AccessActivity again = Robolectric.buildActivity(AccessActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.deaf_cb)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.flash_cb)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.vibrate_switch)).isChecked());
    }

    @Test
    public void changeLanguageMarksTheTappedLanguageAndLinksItsPage() {
        ChangeLanguageActivity screen = Robolectric.buildActivity(ChangeLanguageActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.language_rv);
        // This screen lists 3 languages, one fewer than the settings dialog, with Urdu in row 1.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Urdu", rowText(list, 1));
        list.getChildAt(1).performClick();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.selected_iv).getVisibility() == View.VISIBLE);
        // Only the tapped row shows the tick; row 0's mark is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.selected_iv).getVisibility());
        screen.findViewById(R.id.policy_tv).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        // The policy link opens PinkSlipActivity and passes the page to show as its URL extra.
        assertEquals(PinkSlipActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.google.com", page.getStringExtra("URL"));
    }
}
