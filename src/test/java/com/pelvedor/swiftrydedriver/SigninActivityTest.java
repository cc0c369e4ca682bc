/*
 * Checks sign-in through Robolectric. signIn builds the screen, types both fields and presses sign
 * in. The tests then look at the screen started next, the server's refusal message, or the field
 * errors.
 */
package com.pelvedor.swiftrydedriver;

import android.widget.EditText;

import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.SigninActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        // Correct credentials start MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(signIn("alex@swiftryde.test", "secret123")));
    }

    @Test
    public void refusedSignInShowsTheServerMessage() {
        signIn("alex@swiftryde.test", "wrong-password");
        assertEquals("The password is incorrect.", dialogText(R.id.info_tv));
        signIn("nobody@swiftryde.test", "secret123");
        // The second refusal is polled for, so the test goes on only once the dialog shows the
        // unknown-email message instead of the wrong-password one.
        waitFor(() -> dialogText(R.id.info_tv).equals("No driver account uses nobody@swiftryde.test."));
    }

    @Test
    public void emptyFieldsShowTheScreensOwnMessage() {
        // Empty fields are refused on the screen itself: each field shows its own required message
        // and no dialog appears.
        SigninActivity activity = signIn("", "");
        assertEquals(activity.getString(R.string.email_is_required),
                ((EditText) activity.findViewById(R.id.email_et)).getError().toString());
        assertEquals(activity.getString(R.string.password_is_required),
                ((EditText) activity.findViewById(R.id.password_et)).getError().toString());
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
