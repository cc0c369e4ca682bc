package com.pelvedor.swiftrydedriver;

import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.SigninActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.EditText;

import static org.junit.Assert.assertEquals;

public class SigninActivityTest extends AppTest {

    /** Types the email and password on the sign-in screen and presses sign in. */
    static SigninActivity signIn(String email, String password) {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_et)).setText(email);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.signin_btn).performClick();
        return activity;
    }

    @Test
    public void signInOpensMain() {
        assertEquals(MainActivity.class.getName(), nextStarted(signIn("alex@swiftryde.test", "secret123")));
    }
}
