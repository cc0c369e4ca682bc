/*
 * Tests picking a car on VehicleInfoActivity. Clicking the second of two listed cars makes it the
 * default on the server and clears the flag on the first. The click also copies the car's vehicle
 * type to the driver row and the session model, and finishes the screen. A driver with no cars
 * gets a no-value dialog instead.
 */
package com.pelvedor.swiftrydedriver;

import android.support.v7.widget.RecyclerView;

import com.pelvedor.swiftrydedriver.activities.VehicleInfoActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.models.DriverModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.row;
import static org.junit.Assert.assertEquals;

public class VehicleInfoActivityTest extends AppTest {

    @Test
    public void theChosenCarBecomesTheDrivers() {
        signedIn("alex@swiftryde.test", "secret123");
        VehicleInfoActivity screen = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get();
        RecyclerView cars = screen.findViewById(R.id.vehicle_rv);
        waitFor(() -> cars.getChildCount() == 2);
        cars.getChildAt(1).performClick();
        waitFor(screen::isFinishing);
        assertEquals(1, row("cars", 2).get("is_default").getAsInt());
        assertEquals(0, row("cars", 1).get("is_default").getAsInt());
        assertEquals(2, row("drivers", 1).get("vehicle_type_id").getAsInt());
        DriverModel driver = SessionController.getInstance().getDriverModel();
        // The session model now pairs the second car's number plate with its vehicle type name.
        assertEquals("ODYS 456 SwiftRyde XL", driver.getCarNumberPlate() + " " + driver.getVehicle_type());
    }

    @Test
    public void aDriverWithNoCarIsToldSo() {
        nextStarted(SigninActivityTest.signIn("jo@swiftryde.test", "newdriver1"));
        VehicleInfoActivity screen = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get();
        assertEquals(screen.getString(R.string.no_value_found), dialogText(R.id.info_tv));
    }
}
