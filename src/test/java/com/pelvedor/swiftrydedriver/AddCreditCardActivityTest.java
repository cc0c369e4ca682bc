/*
 * Drives the saved-card list of AddCreditCardActivity, opened from the payment screen, and checks
 * both the rows on screen and the backend's cards table. Making a card the default moves the check
 * mark and the is_default flag to it. Deleting the default card is refused with a message, while
 * deleting another card removes both its row and its table entry.
 */
package com.pelvedor.swiftrydedriver;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.pelvedor.swiftrydedriver.activities.AddCreditCardActivity;
import com.pelvedor.swiftrydedriver.activities.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddCreditCardActivityTest extends AppTest {

    /** Signs in driver 1 and opens the cards from the payment screen, once both cards show. */
    static AddCreditCardActivity cards() {
        signedIn("alex@swiftryde.test", "secret123");
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        payment.findViewById(R.id.card_ll).performClick();
        Intent next = shadowOf(payment).getNextStartedActivity();
        assertEquals(AddCreditCardActivity.class.getName(), next.getComponent().getClassName());
        AddCreditCardActivity cards = Robolectric.buildActivity(AddCreditCardActivity.class, next).setup().get();
        RecyclerView list = cards.findViewById(R.id.payment_rv);
        // The list loads asynchronously; waiting for two rows makes every later getChildAt index
        // valid.
        waitFor(() -> list.getChildCount() == 2);
        return cards;
    }

    /** Long-presses a card and picks an option of its menu (0 set default, 1 delete). */
    private static void choose(AddCreditCardActivity cards, int row, int option) {
        ((RecyclerView) cards.findViewById(R.id.payment_rv)).getChildAt(row).performLongClick();
        // Picks from the latest alert dialog, which is the menu the long press opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * Returns -1 when no row has this card id, so a deleted card reads as -1 rather than 0.
     */
    private static int isDefault(long cardId) {
        for (JsonElement card : backend.rows("cards")) {
            if (card.getAsJsonObject().get("card_id").getAsLong() == cardId) {
                return card.getAsJsonObject().get("is_default").getAsInt();
            }
        }
        return -1;
    }

    @Test
    public void anotherCardIsMadeTheDefault() {
        AddCreditCardActivity cards = cards();
        RecyclerView list = cards.findViewById(R.id.payment_rv);
        assertEquals("**** **** **** 1881", ((TextView) list.getChildAt(1).findViewById(R.id.payment_tv)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.checked_iv).getVisibility());
        // A tap shows the masked number in the info dialog before the long-press menu is used.
        list.getChildAt(1).performClick();
        assertEquals("**** **** **** 1881", dialogText(R.id.info_tv));
        choose(cards, 1, 0);
        waitFor(() -> list.getChildAt(1).findViewById(R.id.checked_iv).getVisibility() == View.VISIBLE
                && list.getChildAt(0).findViewById(R.id.checked_iv).getVisibility() == View.GONE);
        assertEquals(1, isDefault(2));
        assertEquals(0, isDefault(1));
    }

    @Test
    public void onlyACardThatIsNotTheDefaultIsDeleted() {
        AddCreditCardActivity cards = cards();
        choose(cards, 0, 1);
        // Row 0 holds the default card, so the delete is refused and the dialog shows this
        // message.
        assertEquals(cards.getString(R.string.you_can_not_delete_default_card), dialogText(R.id.info_tv));
        choose(cards, 1, 1);
        RecyclerView list = cards.findViewById(R.id.payment_rv);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, backend.rows("cards").size());
        // Card 2 was in row 1, so its table entry is gone.
        assertEquals(-1, isDefault(2));
    }
}
