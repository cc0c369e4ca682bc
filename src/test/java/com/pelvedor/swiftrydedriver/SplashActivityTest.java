/*
 * Checks where the splash screen routes. routeAfterSplash runs SplashActivity through its whole
 * setup and returns the class name of the next activity it starts. That is the start screen when
 * no one is signed in, and the main screen once a driver has signed in.
 */
package com.pelvedor.swiftrydedriver;

import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.SplashActivity;
import com.pelvedor.swiftrydedriver.activities.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SplashActivityTest extends AppTest {

    /**
     * The route is chosen while the splash is set up, so any sign-in has to happen before this
     * call.
     */
    static String routeAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return nextStarted(splash);
    }

    @Test
    public void newUserGoesToStart() {
        assertEquals(StartActivity.class.getName(), routeAfterSplash());
    }

    @Test
    public void signedInDriverGoesToMain() {
        SigninActivityTest.signIn("alex@swiftryde.test", "secret123");
        assertEquals(MainActivity.class.getName(), routeAfterSplash());
    }
}
