/*
 * Tests UpdateAddressActivity against the test backend. The country, state and city lists load
 * when the screen opens. The update button then either stores the address on the server and in the
 * session's driver model, or refuses with a required-fields dialog. loadedScreen waits until the
 * city spinner has an adapter and the loading bar is gone, because the spinners fill after the
 * screen is built.
 */
package com.pelvedor.swiftrydedriver;

import android.view.View;
import android.widget.Spinner;

import com.pelvedor.swiftrydedriver.activities.UpdateAddressActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.models.DriverModel;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.row;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.type;
import static org.junit.Assert.assertEquals;

public class UpdateAddressActivityTest extends AppTest {

    /** Opens the screen and waits until the country, state and city lists are in. */
    private static UpdateAddressActivity loadedScreen() {
        UpdateAddressActivity screen = Robolectric.buildActivity(UpdateAddressActivity.class).setup().get();
        waitFor(() -> ((Spinner) screen.findViewById(R.id.city_spinner)).getAdapter() != null
                && screen.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void aNewAddressIsStored() {
        signedIn("alex@swiftryde.test", "secret123");
        UpdateAddressActivity screen = loadedScreen();
        Spinner city = screen.findViewById(R.id.city_spinner);
        // The driver's own city starts selected. Choosing the second state reloads the cities, so
        // the test waits until both the shown city and getSelectedCity report the new one, id 3.
        assertEquals("Toronto", city.getSelectedItem());
        ((Spinner) screen.findViewById(R.id.state_spinner)).setSelection(1);
        waitFor(() -> "Vancouver".equals(city.getSelectedItem()) && screen.getSelectedCity().getCity_id() == 3);
        type(screen, R.id.address_et, "1 Robson St");
        type(screen, R.id.postal_code_et, "V6B 1A1");
        screen.findViewById(R.id.update_btn).performClick();
        // After the update the server row holds city 3 and state 2. The session's driver model has
        // the typed address, the postal code and the names of the chosen city and state.
        assertEquals("Your address is updated to 1 Robson St, Vancouver.", dialogText(R.id.info_tv));
        assertEquals(3, row("drivers", 1).get("city_id").getAsInt());
        assertEquals(2, row("drivers", 1).get("state_id").getAsInt());
        DriverModel driver = SessionController.getInstance().getDriverModel();
        assertEquals("1 Robson St, V6B 1A1, Vancouver, British Columbia",
                driver.getLocation() + ", " + driver.getPostal_code() + ", " + driver.getCity_name() + ", " + driver.getState_name());
    }

    @Test
    public void anAddressWithoutItsListsIsNotSent() {
        signedIn("alex@swiftryde.test", "secret123");
        // The lists fail to arrive: the session has ended on the server.
        new MyPreference(RuntimeEnvironment.getApplication()).saveStringInPrefrence("authToken", "ended-session");
        UpdateAddressActivity screen = Robolectric.buildActivity(UpdateAddressActivity.class).setup().get();
        // Only the loading bar is awaited here, since the city list never gets an adapter. With no
        // lists the button must refuse just as it does for empty fields.
        waitFor(() -> screen.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        screen.findViewById(R.id.update_btn).performClick();
        assertEquals(screen.getString(R.string.all_fields_are_required), dialogText(R.id.info_tv));
    }

    @Test
    public void aMissingFieldIsNotSent() {
        signedIn("alex@swiftryde.test", "secret123");
        UpdateAddressActivity screen = loadedScreen();
        // Clearing one field is enough to block the send, and the server keeps the old postal
        // code.
        type(screen, R.id.postal_code_et, "");
        screen.findViewById(R.id.update_btn).performClick();
        assertEquals(screen.getString(R.string.all_fields_are_required), dialogText(R.id.info_tv));
        assertEquals("M5H 1A1", row("drivers", 1).get("postal_code").getAsString());
    }
}
