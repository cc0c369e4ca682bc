/*
 * Tests the in-app web page screen and the places that open it: registration from the start
 * screen, the Account tab rows, and links clicked inside a page. The helper next waits for a
 * started intent, and each call takes the next one in order, so the Account test reads its intents
 * in click order. Pages are checked through the shadow WebView's last loaded address and the
 * WebViewClient that the screen installs.
 */
package com.pelvedor.swiftrydedriver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.PaymentActivity;
import com.pelvedor.swiftrydedriver.activities.PinkSlipActivity;
import com.pelvedor.swiftrydedriver.activities.SettingsActivity;
import com.pelvedor.swiftrydedriver.activities.SigninActivity;
import com.pelvedor.swiftrydedriver.activities.StartActivity;
import com.pelvedor.swiftrydedriver.activities.WaybillActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages (WebActivity is this screen) and the Account tab rows that open them. */
public class PinkSlipActivityTest extends AppTest {

    /** The next intent the activity starts, once it has started one. */
    private static Intent next(Activity activity) {
        // A one-element array lets the lambda store the intent it finds.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the one found is kept here
        // instead of being asked for again.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String loadedUrl(PinkSlipActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void registrationOpensTheDriverPage() {
        // Granting both permissions first lets registration start the page without any permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.register_btn).performClick();
        PinkSlipActivity page = Robolectric.buildActivity(PinkSlipActivity.class, next(start)).setup().get();
        assertEquals("Registration", page.getSupportActionBar().getTitle());
        assertEquals("https://rides.example/en/driver", loadedUrl(page));
        // The page never allows mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) page.findViewById(R.id.web_view)).getSettings().getMixedContentMode());
    }

    @Test
    public void registrationDeniedForGoodIsNotAskedAgain() {
        // Nothing is granted here, so register asks for the permissions.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.register_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The same request object means that denying both did not trigger a new request.
        assertSame(asked, shadowOf(start).getLastRequestedPermission());
    }

    @Test
    public void accountRowsOpenTheirPagesAndScreens() {
        MainActivity main = MainActivityTest.signedInMain();
        MainActivityTest.showTab(main, R.id.account_nav);
        waitFor(() -> main.findViewById(R.id.pink_ll) != null);
        main.findViewById(R.id.help_ll).performClick();
        Intent help = next(main);
        assertEquals(PinkSlipActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://rides.example/en/faqs", help.getStringExtra("URL"));
        assertEquals(main.getString(R.string.help), help.getStringExtra("title"));
        main.findViewById(R.id.pink_ll).performClick();
        PinkSlipActivity pinkSlip = Robolectric.buildActivity(PinkSlipActivity.class, next(main)).setup().get();
        // The pink slip address ends with the signed-in driver's id, 1.
        assertEquals("https://rides.example/en/pink-slip/1", loadedUrl(pinkSlip));
        main.findViewById(R.id.waybill_ll).performClick();
        assertEquals(WaybillActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.payment_ll).performClick();
        assertEquals(PaymentActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.setting_ll).performClick();
        assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void aDriverLoginLinkOpensSignInAndOtherLinksStayInThePage() {
        // Opened directly with the URL and title extras, as the Account rows pass them.
        Intent intent = new Intent().putExtra("URL", "https://rides.example/en/driver").putExtra("title", "Registration");
        PinkSlipActivity page = Robolectric.buildActivity(PinkSlipActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A driver sign-in link is taken out of the page and opens SigninActivity instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://rides.example/en/driver-login"));
        assertEquals(SigninActivity.class.getName(), nextStarted(page));
        // True is returned here as well, yet the address then becomes the page's last loaded one,
        // so the client loads other links into the same WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://rides.example/en/driver/vehicle"));
        assertEquals("https://rides.example/en/driver/vehicle", loadedUrl(page));
    }
}
