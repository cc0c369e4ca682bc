/*
 * Tests changing and verifying the phone number. changeNumber opens UpdatePhoneActivity, types
 * digits unless given an empty string, presses update and builds VerifyPhoneActivity from the
 * intent that starts. sentCode reads the code of the last row in phone_verifications, so after a
 * resend it returns the newest code. The tests check that the server stores the number the session
 * holds, that only the newest code verifies, that an untouched field sends the current number
 * again, and that a blank field is stopped before any dialog.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.pelvedor.swiftrydedriver.activities.UpdatePhoneActivity;
import com.pelvedor.swiftrydedriver.activities.VerifyPhoneActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.row;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.startedIntent;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UpdatePhoneActivityTest extends AppTest {

    /** Sends a new number from UpdatePhoneActivity; answers the verification screen it opens. */
    private static VerifyPhoneActivity changeNumber(String digits) {
        UpdatePhoneActivity update = Robolectric.buildActivity(UpdatePhoneActivity.class).setup().get();
        // An empty string skips typing, so the field keeps the number the screen filled in.
        if (!digits.isEmpty()) {
            type(update, R.id.mobile_et, digits);
        }
        update.findViewById(R.id.update_btn).performClick();
        Intent verify = startedIntent(update);
        assertEquals(VerifyPhoneActivity.class.getName(), verify.getComponent().getClassName());
        return Robolectric.buildActivity(VerifyPhoneActivity.class, verify).setup().get();
    }

    private static String sentCode() {
        // The loop keeps the last element. With no rows, last stays null and the call below
        // throws.
        JsonElement last = null;
        for (JsonElement verification : backend.rows("phone_verifications")) {
            last = verification;
        }
        return last.getAsJsonObject().get("code").getAsString();
    }

    @Test
    public void aNewNumberIsVerifiedWithTheCodeSent() {
        signedIn("alex@swiftryde.test", "secret123");
        VerifyPhoneActivity verify = changeNumber("4165550199");
        // The server row and the message are checked against the session's number, not against the
        // typed digits.
        String mobile = SessionController.getInstance().getDriverModel().getMobile();
        assertEquals(mobile, row("drivers", 1).get("mobile").getAsString());
        type(verify, R.id.code_et, sentCode());
        verify.findViewById(R.id.verify_code_btn).performClick();
        assertEquals("Your phone number " + mobile + " is verified.", dialogText(R.id.info_tv));
        assertEquals(1, row("drivers", 1).get("mobile_verified").getAsInt());
    }

    @Test
    public void aResentCodeReplacesTheFirst() {
        signedIn("alex@swiftryde.test", "secret123");
        VerifyPhoneActivity verify = changeNumber("4165550199");
        String first = sentCode();
        // A resend writes a new code. The OK press closes the success dialog so that the next
        // dialogText reads the verify result.
        verify.findViewById(R.id.click_here_ll).performClick();
        assertEquals(verify.getString(R.string.code_sent_success), dialogText(R.id.info_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // After a resend the first code must fail, and mobile_verified stays 0.
        type(verify, R.id.code_et, first);
        verify.findViewById(R.id.verify_code_btn).performClick();
        assertEquals("The verification code is incorrect.", dialogText(R.id.info_tv));
        assertEquals(0, row("drivers", 1).get("mobile_verified").getAsInt());
    }

    @Test
    public void anUnchangedNumberIsSentAsItIs() {
        signedIn("alex@swiftryde.test", "secret123");
        changeNumber("4165550199");
        String mobile = SessionController.getInstance().getDriverModel().getMobile();
        // The second call types nothing, so the number from the first change is sent again and the
        // row keeps it.
        changeNumber("");
        assertEquals(mobile, row("drivers", 1).get("mobile").getAsString());
    }

    @Test
    public void anEmptyNumberIsNotSent() {
        signedIn("alex@swiftryde.test", "secret123");
        UpdatePhoneActivity update = Robolectric.buildActivity(UpdatePhoneActivity.class).setup().get();
        // A single space counts as empty: the field shows an error, no dialog opens and the
        // original number stays.
        type(update, R.id.mobile_et, " ");
        update.findViewById(R.id.update_btn).performClick();
        assertEquals(update.getString(R.string.field_is_required),
                ((EditText) update.findViewById(R.id.mobile_et)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("+14165550101", row("drivers", 1).get("mobile").getAsString());
    }
}
