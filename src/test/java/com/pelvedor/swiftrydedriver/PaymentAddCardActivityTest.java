/*
 * Tests adding a payment card. form() reaches the add-card form from the cards screen and waits
 * for its three countries, send fills in and submits the form, and pickDate answers the expiry
 * date picker. An accepted number is expected to appear in groups of four, to be confirmed in a
 * dialog and to be stored as a third row in the backend's "cards" table. A refused number leaves
 * the form open and the table at two rows.
 */
package com.pelvedor.swiftrydedriver;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.pelvedor.swiftrydedriver.activities.AddCreditCardActivity;
import com.pelvedor.swiftrydedriver.activities.PaymentAddCardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentAddCardActivityTest extends AppTest {

    /** Opens the add-card form from the cards screen (which pauses) once the countries are in. */
    private static PaymentAddCardActivity form() {
        signedIn("alex@swiftryde.test", "secret123");
        ActivityController<AddCreditCardActivity> cards = Robolectric.buildActivity(AddCreditCardActivity.class).setup();
        cards.get().findViewById(R.id.continue_btn).performClick();
        Intent next = shadowOf(cards.get()).getNextStartedActivity();
        // The cards screen is paused before the form is built, as it would be once the form covers
        // it.
        cards.pause();
        assertEquals(PaymentAddCardActivity.class.getName(), next.getComponent().getClassName());
        PaymentAddCardActivity form = Robolectric.buildActivity(PaymentAddCardActivity.class, next).setup().get();
        Spinner countries = form.findViewById(R.id.country_s);
        // Waiting for all three countries ensures that position 1, used by send, holds Canada.
        waitFor(() -> countries.getCount() == 3);
        return form;
    }

    /** Sets the date in the date picker that shows and presses OK (month from 0). */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posts, so the chosen date is set
        // before the form is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the form with this card number, expiry 6/2029, in Canada, and sends it. */
    private static void send(PaymentAddCardActivity form, String number) {
        ((EditText) form.findViewById(R.id.holder_name_et)).setText("Alex Morgan");
        ((EditText) form.findViewById(R.id.number_et)).setText(number);
        ((EditText) form.findViewById(R.id.cvc_et)).setText("123");
        form.findViewById(R.id.expire_tv).performClick();
        // Month 5 counted from 0 is June, which is stored later as expiry_month 6.
        pickDate(2029, 5, 1);
        Spinner countries = form.findViewById(R.id.country_s);
        assertEquals("Canada", countries.getItemAtPosition(1));
        countries.setSelection(1);
        form.findViewById(R.id.done_btn).performClick();
    }

    @Test
    public void aCardIsAddedFromTheMaskedNumber() {
        PaymentAddCardActivity form = form();
        send(form, "4111111111111111");
        // The field shows the 16 digits in groups of four, separated by spaces.
        assertEquals("4111 1111 1111 1111", ((EditText) form.findViewById(R.id.number_et)).getText().toString());
        assertEquals("Your card ending in 1111 is saved.", dialogText(R.id.info_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(form.isFinishing());
        // Index 2 is the third row, because two cards exist before the form is sent.
        JsonObject card = backend.rows("cards").get(2).getAsJsonObject();
        // Only the last four digits of the number are stored.
        assertEquals("1111", card.get("card_no").getAsString());
        assertEquals(6, card.get("expiry_month").getAsInt());
        assertEquals(2029, card.get("expiry_year").getAsInt());
        assertEquals(1, card.get("country_id").getAsInt());
        assertEquals(0, card.get("is_default").getAsInt());
    }

    @Test
    public void aRefusedCardKeepsTheForm() {
        PaymentAddCardActivity form = form();
        // Differs from the accepted number only in its last digit, which fails the Luhn check that
        // the other number passes. It is expected to be refused.
        send(form, "4111111111111112");
        assertEquals("The card was refused: the card number is not valid.", dialogText(R.id.info_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertFalse(form.isFinishing());
        // The table still holds only the two cards it started with.
        assertEquals(2, backend.rows("cards").size());
    }
}
