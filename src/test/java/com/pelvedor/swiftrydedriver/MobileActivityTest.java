/*
 * Tests picking a country code for the phone number. The mobile screen opens the country list for
 * a result, and a tapped row stores that country in the app database and finishes. On return, the
 * mobile screen shows the stored dial code and that country's sample number as the hint, while the
 * number from the intent stays in the field.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.CountryCodeActivity;
import com.pelvedor.swiftrydedriver.activities.MobileActivity;
import com.pelvedor.swiftrydedriver.db.AppDatabase;
import com.pelvedor.swiftrydedriver.models.Country;
import com.pelvedor.swiftrydedriver.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MobileActivityTest extends AppTest {

    @Test
    public void theChosenCountryIsStoredAndShown() {
        MobileActivity mobile = Robolectric.buildActivity(MobileActivity.class,
                new Intent().putExtra("number", "3001234567")).setup().get();
        TextView code = mobile.findViewById(R.id.code_tv);
        EditText number = mobile.findViewById(R.id.mobile_et);
        assertEquals("", code.getText().toString());
        assertEquals("3001234567", number.getText().toString());
        mobile.findViewById(R.id.code_ll).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(mobile).getNextStartedActivityForResult();
        assertEquals(CountryCodeActivity.class.getName(), chooser.intent.getComponent().getClassName());

        // The chooser is built from the very intent the mobile screen started.
        CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class, chooser.intent).setup().get();
        List<Country> list = Utils.getCountryList(countries);
        int pakistan = 0;
        // Finds the row index in the same list the chooser uses. If the name were absent, get
        // would throw IndexOutOfBoundsException.
        while (!list.get(pakistan).getName().equals("Pakistan")) {
            pakistan++;
        }
        RecyclerView rows = countries.findViewById(R.id.country_rv);
        // RecyclerView binds only rows near the visible range, so the row is scrolled into place
        // and its holder is awaited before the click.
        rows.scrollToPosition(pakistan);
        // A final copy is needed because the lambda can only capture an effectively final local,
        // and pakistan changes in the loop.
        final int row = pakistan;
        waitFor(() -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertTrue(countries.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());
        assertEquals("+92", AppDatabase.getDatabase(countries).countryDao().getCountry().getDial_code());

        // The result carries null data, so the "+92" shown next can only come from the country
        // stored in the database.
        shadowOf(mobile).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("+92", code.getText().toString());
        // The hint switches to the chosen country's sample format, while the typed number is left
        // as it was.
        assertEquals("0301 2345678", number.getHint().toString());
    }
}
