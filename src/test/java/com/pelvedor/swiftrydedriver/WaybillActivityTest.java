/*
 * Tests the waybill screen, which lists a trip section and a driver section as title and value
 * rows. waybill signs in and waits for the driver list to show, because the screen fills it after
 * it is built. rows reads the backing list of the WaybillAdapter behind a RecyclerView, so the
 * checks see the data rather than laid-out views. A driver with a ride in progress gets six trip
 * rows, and one without has the trip heading and list hidden and the list empty.
 */
package com.pelvedor.swiftrydedriver;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvedor.swiftrydedriver.activities.WaybillActivity;
import com.pelvedor.swiftrydedriver.adapter.WaybillAdapter;
import com.pelvedor.swiftrydedriver.models.GenericModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class WaybillActivityTest extends AppTest {

    /** Signs in and opens the waybill, once the driver section shows. */
    private static WaybillActivity waybill(String email, String password) {
        signedIn(email, password);
        WaybillActivity waybill = Robolectric.buildActivity(WaybillActivity.class).setup().get();
        waitFor(() -> waybill.findViewById(R.id.driver_rv).getVisibility() == View.VISIBLE);
        return waybill;
    }

    private static List<GenericModel> rows(WaybillActivity waybill, int id) {
        // The cast expects the list at that id to use a WaybillAdapter. Reading getList avoids
        // depending on which rows are on screen.
        return ((WaybillAdapter) ((RecyclerView) waybill.findViewById(id)).getAdapter()).getList();
    }

    private static void assertRow(String title, String value, GenericModel row) {
        assertEquals(title, row.getTitle());
        assertEquals(value, row.getValue());
    }

    @Test
    public void theRideInProgressAndTheDriverAreListed() {
        WaybillActivity waybill = waybill("sam@swiftryde.test", "ride2024");
        assertEquals(View.VISIBLE, waybill.findViewById(R.id.trip_rv).getVisibility());
        List<GenericModel> trip = rows(waybill, R.id.trip_rv);
        assertEquals(6, trip.size());
        assertRow("Booking number", "SR202", trip.get(0));
        assertRow("Rider", "Maria Lopez", trip.get(1));
        assertRow("Destination", "Toronto Pearson Airport", trip.get(3));
        assertRow("Payment", "Cash", trip.get(5));
        List<GenericModel> driver = rows(waybill, R.id.driver_rv);
        assertRow("Driver", "Sam Patel", driver.get(0));
        assertRow("Number plate", "ELAN 789", driver.get(4));
    }

    @Test
    public void withNoRideOnlyTheDriverIsListed() {
        WaybillActivity waybill = waybill("alex@swiftryde.test", "secret123");
        assertEquals(View.GONE, waybill.findViewById(R.id.trip_tv).getVisibility());
        assertEquals(View.GONE, waybill.findViewById(R.id.trip_rv).getVisibility());
        // Even when hidden, the trip list still has an adapter, holding no rows.
        assertEquals(0, rows(waybill, R.id.trip_rv).size());
        assertRow("Vehicle", "Toyota Camry 2019", rows(waybill, R.id.driver_rv).get(2));
    }
}
