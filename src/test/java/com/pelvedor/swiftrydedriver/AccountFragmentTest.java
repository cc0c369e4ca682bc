/*
 * Checks the account tab for the signed-in driver: the profile and the default car appear, the
 * pink-slip row is hidden after a plain sign-in, and both the help row and the pink-slip row open
 * PinkSlipActivity with the expected page address in the URL extra. The second test first goes
 * online through the main screen's switch, then waits for the row to show.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.view.View;

import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.PinkSlipActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;

import org.junit.Test;

import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.startedIntent;
import static com.pelvedor.swiftrydedriver.MainActivityTest.showTab;
import static com.pelvedor.swiftrydedriver.MainActivityTest.signedInMain;
import static com.pelvedor.swiftrydedriver.MainActivityTest.text;
import static org.junit.Assert.assertEquals;

public class AccountFragmentTest extends AppTest {

    @Test
    public void showsTheProfileTheDefaultCarAndTheHelpPage() {
        MainActivity main = signedInMain();
        showTab(main, R.id.account_nav);
        View root = main.getWindow().getDecorView();
        // The fragment fills its views after an asynchronous load, so the test waits for the car
        // name before reading the other fields.
        waitFor(() -> root.findViewById(R.id.car_name_tv) != null && "Toyota Camry 2019".equals(text(root, R.id.car_name_tv)));
        assertEquals("SwiftRyde X", text(root, R.id.car_type_tv));
        assertEquals("Alex Morgan", text(root, R.id.driver_name_tv));
        assertEquals(View.GONE, root.findViewById(R.id.pink_ll).getVisibility());
        root.findViewById(R.id.help_ll).performClick();
        Intent help = startedIntent(main);
        assertEquals(PinkSlipActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://rides.example/en/faqs", help.getStringExtra("URL"));
    }

    @Test
    public void anOnlineDriverWithACarHasAPinkSlip() {
        MainActivity main = signedInMain();
        main.findViewById(R.id.switchLL).performClick();
        // The online state is set asynchronously, so the tab is opened only after the session
        // reports it.
        waitFor(() -> SessionController.getInstance().isDriverOnline());
        showTab(main, R.id.account_nav);
        waitFor(() -> main.findViewById(R.id.pink_ll) != null && main.findViewById(R.id.pink_ll).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.pink_ll).performClick();
        Intent pinkSlip = startedIntent(main);
        assertEquals(PinkSlipActivity.class.getName(), pinkSlip.getComponent().getClassName());
        assertEquals("https://rides.example/en/pink-slip/1", pinkSlip.getStringExtra("URL"));
    }
}
