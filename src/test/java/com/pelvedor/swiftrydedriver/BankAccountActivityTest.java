/*
 * Tests the banking form reached from the payment screen. The form fills from the driver's stored
 * account, refuses to save while a field is empty, and saves to the backend's bank_accounts table.
 * bank() opens the form and waits until the bank spinner holds its two entries. alexsBank then
 * also waits for the stored account to fill the holder name. Saved data is checked by reading
 * backend rows through account, so each test verifies what was sent as well as what the screen
 * reports.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvedor.swiftrydedriver.activities.BankAccountActivity;
import com.pelvedor.swiftrydedriver.activities.PaymentActivity;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BankAccountActivityTest extends AppTest {
    /** Signs in and opens the banking info from the payment screen, once the banks are in. */
    private static BankAccountActivity bank(String email, String password) {
        signedIn(email, password);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        payment.findViewById(R.id.bank_ll).performClick();
        // The tap has already started BankAccountActivity when it returns, so the next started
        // intent is read at once rather than through nextStarted.
        Intent next = shadowOf(payment).getNextStartedActivity();
        assertEquals(BankAccountActivity.class.getName(), next.getComponent().getClassName());
        BankAccountActivity bank = Robolectric.buildActivity(BankAccountActivity.class, next).setup().get();
        waitFor(() -> ((Spinner) bank.findViewById(R.id.bank_name_spinner)).getCount() == 2);
        return bank;
    }

    /** Driver 1's form, once the stored account has filled it. */
    private static BankAccountActivity alexsBank() {
        BankAccountActivity bank = bank("alex@swiftryde.test", "secret123");
        // The stored account arrives separately from the bank list, so the holder name is waited
        // for on its own.
        waitFor(() -> text(bank, R.id.account_holder_et).equals("Alex Morgan"));
        return bank;
    }

    private static String text(BankAccountActivity bank, int id) {
        return ((TextView) bank.findViewById(id)).getText().toString();
    }

    private static void type(BankAccountActivity bank, int id, String text) {
        ((EditText) bank.findViewById(id)).setText(text);
    }

    /**
     * Scans bank_accounts for the row with this driver_id. It returns null when the driver has
     * none, which the tests for driver 3 rely on.
     */
    private static JsonObject account(long driverId) {
        for (JsonElement row : backend.rows("bank_accounts")) {
            if (row.getAsJsonObject().get("driver_id").getAsLong() == driverId) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void theStoredAccountIsShownAndChanged() {
        BankAccountActivity bank = alexsBank();
        Spinner banks = bank.findViewById(R.id.bank_name_spinner);
        Spinner type = bank.findViewById(R.id.business_type_spinner);
        assertEquals("Royal Bank", banks.getSelectedItem());
        assertEquals("Individual", type.getSelectedItem());
        assertEquals("Toronto", text(bank, R.id.city_et));
        assertEquals("1988-04-02", text(bank, R.id.dob_tv));
        type(bank, R.id.bank_account_et, "000987654321");
        type(bank, R.id.city_et, "Ottawa");
        type(bank, R.id.cnic_et, "C-778899");
        // Bank spinner position 1 is saved as bank_id 2, the bank named in the success message.
        // Business type position 1 is saved as 1.
        banks.setSelection(1);
        type.setSelection(1);
        bank.findViewById(R.id.dob_tv).performClick();
        // pickDate answers the date dialog that the dob field opened; month 2 reads back as "Mar".
        // The field's display text, not a 1988-04-02 style date, is what ends up stored as dob.
        PaymentAddCardActivityTest.pickDate(1990, 2, 2);
        assertEquals("Fri, Mar 1990", text(bank, R.id.dob_tv));
        bank.findViewById(R.id.save_btn).performClick();
        assertEquals("Your bank account at TD Canada Trust is saved.", dialogText(R.id.info_tv));
        // Tapping OK on the success dialog finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(bank.isFinishing());
        JsonObject account = account(1);
        assertEquals(2, account.get("bank_id").getAsInt());
        assertEquals(1, account.get("business_type").getAsInt());
        assertEquals("000987654321", account.get("account_number").getAsString());
        assertEquals("Ottawa", account.get("city").getAsString());
        assertEquals("Fri, Mar 1990", account.get("dob").getAsString());
    }

    @Test
    public void aMissingFieldIsAskedForBeforeSending() {
        BankAccountActivity bank = alexsBank();
        type(bank, R.id.bank_account_et, "000987654321");
        type(bank, R.id.cnic_et, "C-778899");
        // Clearing nationality alone blocks the save. The error dialog appears, the screen stays
        // open, and the stored account number keeps its old value.
        type(bank, R.id.nationality_et, "");
        bank.findViewById(R.id.save_btn).performClick();
        assertEquals(bank.getString(R.string.all_fields_are_required), dialogText(R.id.info_tv));
        assertEquals(bank.getString(R.string.error), dialogText(R.id.tvAlertHeader));
        assertFalse(bank.isFinishing());
        assertEquals("000123456789", account(1).get("account_number").getAsString());
    }

    @Test
    public void saveWithoutTheBankListAsksForABank() {
        signedIn("jo@swiftryde.test", "newdriver1");
        // The bank list fails to arrive: the session has ended on the server.
        new MyPreference(RuntimeEnvironment.getApplication()).saveStringInPrefrence("authToken", "ended-session");
        BankAccountActivity bank = Robolectric.buildActivity(BankAccountActivity.class).setup().get();
        // The first dialog to appear is taken as the failed bank-list reply; the fields are filled
        // only after it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Every text field gets the same value, so the form differs from a complete one only in
        // the unchosen bank and the untouched date of birth. The save still stops at the
        // required-fields dialog, and no row is created for driver 3.
        for (int field : new int[]{R.id.account_holder_et, R.id.bank_account_et, R.id.address_et, R.id.city_et,
                R.id.phone_et, R.id.nationality_et, R.id.cnic_et}) {
            type(bank, field, "Jo Lee");
        }
        bank.findViewById(R.id.save_btn).performClick();
        assertEquals(bank.getString(R.string.all_fields_are_required), dialogText(R.id.info_tv));
        assertNull(account(3));
    }

    @Test
    public void aDriverWithNoAccountGetsAnEmptyFormAndSavesOne() {
        // With no stored account the form starts empty and the spinners keep their first entries.
        // That is why the saved row names Royal Bank and business type 0.
        BankAccountActivity bank = bank("jo@swiftryde.test", "newdriver1");
        assertEquals("", text(bank, R.id.account_holder_et));
        type(bank, R.id.account_holder_et, "Jo Lee");
        type(bank, R.id.bank_account_et, "55501234");
        type(bank, R.id.address_et, "500 Granville St");
        type(bank, R.id.city_et, "Vancouver");
        type(bank, R.id.phone_et, "+16045550103");
        type(bank, R.id.nationality_et, "Canadian");
        type(bank, R.id.cnic_et, "C-1234");
        bank.findViewById(R.id.save_btn).performClick();
        assertEquals("Your bank account at Royal Bank is saved.", dialogText(R.id.info_tv));
        assertEquals("Jo Lee", account(3).get("holder_name").getAsString());
        assertEquals(0, account(3).get("business_type").getAsInt());
    }
}
