/*
 * Tests the forgot-password screen. ask opens the screen, types an email and submits it, and the
 * tests then read the dialog that answers. A known email gets a confirmation, creates one
 * "password_resets" row, and closes the screen once OK is pressed. An unknown email gets an error,
 * and the screen stays open after OK.
 */
package com.pelvedor.swiftrydedriver;

import android.widget.EditText;

import com.pelvedor.swiftrydedriver.activities.ForgotPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ForgotPasswordActivityTest extends AppTest {

    private static ForgotPasswordActivity ask(String email) {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_et)).setText(email);
        activity.findViewById(R.id.forgot_btn).performClick();
        return activity;
    }

    @Test
    public void knownEmailGetsTheMessageAndCloses() {
        ForgotPasswordActivity activity = ask("alex@swiftryde.test");
        assertEquals("We have sent instructions for a new password to alex@swiftryde.test.", dialogText(R.id.info_tv));
        // Pressing OK on the confirmation dialog is what finishes the screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(activity.isFinishing());
        // Exactly one reset request must be stored for the one submission.
        assertEquals(1, backend.rows("password_resets").size());
    }

    @Test
    public void unknownEmailGetsAnError() {
        ForgotPasswordActivity activity = ask("nobody@swiftryde.test");
        assertEquals("No driver account uses nobody@swiftryde.test.", dialogText(R.id.info_tv));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // After the error dialog is dismissed the screen stays open, so the user can correct the
        // email.
        assertFalse(activity.isFinishing());
    }
}
