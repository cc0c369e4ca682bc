/*
 * Tests the invite-a-friend flow: the invitations screen shows the code, the reward message and
 * the latest invitee, the reminder sheet offers a call button, and granting the contacts
 * permission opens the contact picker. The picker tests swap the system contacts authority for the
 * in-memory Contacts provider and fill it through addContact. They then open the picker with the
 * extras that contactsScreen builds, which are the same four extras the first test expects the
 * invitations screen to send. Choosing contacts is checked through the reward total, the selection
 * marks and the SMS intent built from the chosen numbers.
 */
package com.pelvedor.swiftrydedriver;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.pelvedor.swiftrydedriver.activities.InvitationsActivity;
import com.pelvedor.swiftrydedriver.activities.InviteContactActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static com.pelvedor.swiftrydedriver.EarningFragmentTest.nextIntent;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.row;
import static com.pelvedor.swiftrydedriver.EarningFragmentTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InvitationsActivityTest extends AppTest {

    /** The phone's contacts: people, and the phone numbers of some of them. */
    public static class Contacts extends ContentProvider {
        /**
         * Each person row is {id as Long, display name}, and the ids come from insert, starting at
         * 1.
         */
        private final List<Object[]> people = new ArrayList<>();
        /**
         * Each phone row is {contact id as Long, number}. Several rows may share one contact id,
         * and a person with no row here is reported without a phone number.
         */
        private final List<Object[]> phones = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI other than the contacts list is answered as a phone query, so only these two
            // shapes are served.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (Object[] person : people) {
                    int numbers = 0;
                    for (Object[] phone : phones) {
                        // Counts the phone rows of this person, comparing Long with Long. A
                        // contact added with a null number has no phone rows, so the count stays 0
                        // and HAS_PHONE_NUMBER is 0.
                        numbers += phone[0].equals(person[0]) ? 1 : 0;
                    }
                    cursor.addRow(new Object[]{person[0], person[1], numbers > 0 ? 1 : 0});
                }
                return cursor;
            }
            // Phone rows are added exactly as stored, so their columns must be CONTACT_ID then
            // NUMBER. The contact id has to be the first selection argument, because args is read
            // directly.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER});
            for (Object[] phone : phones) {
                // The comparison is done as text, so the stored Long id 3 matches the argument
                // "3".
                if (phone[0].toString().equals(args[0])) {
                    cursor.addRow(phone);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // The id is the new list size, so the first three inserts get 1, 2 and 3. Delete
                // removes nothing, so ids never repeat.
                long id = people.size() + 1;
                people.add(new Object[]{id, values.getAsString(ContactsContract.Contacts.DISPLAY_NAME)});
                // addContact reads this appended id back with parseId to link its phone row.
                return ContentUris.withAppendedId(uri, id);
            }
            // Any other URI is taken as a phone insert. getAsLong keeps the id a Long, so it
            // equals the person's id in query.
            phones.add(new Object[]{values.getAsLong(Phone.CONTACT_ID), values.getAsString(Phone.NUMBER)});
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Adds a contact to the phone, with a phone number unless it is null. */
    private static void addContact(String name, String number) {
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // This goes through the app's content resolver, so it reaches whatever provider the test
        // registered for the contacts authority. setupContentProvider must therefore come first.
        Uri added = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, person);
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, ContentUris.parseId(added));
            phone.put(Phone.NUMBER, number);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, phone);
        }
    }

    /** The contacts screen as the invitations screen opens it. */
    private static Intent contactsScreen() {
        // These four extras match what the first test expects the invitations screen to pass, so
        // the picker opens as it would from that screen.
        return new Intent().putExtra("code", "ALEX50").putExtra("currency", "$")
                .putExtra("promotionalURL", "https://driverapp.example/en/invite/ALEX50").putExtra("invite_reward", 50);
    }

    @Test
    public void invitationsShowTheCodeAndOpenContacts() {
        signedIn("alex@swiftryde.test", "secret123");
        InvitationsActivity invitations = Robolectric.buildActivity(InvitationsActivity.class).setup().get();
        View latest = row((RecyclerView) invitations.findViewById(R.id.invite_rv), 2, 0);
        assertEquals("ALEX50", text(invitations, R.id.invite_code_tv));
        assertEquals("Earn $50.00 for each friend who completes 20 trips", text(invitations, R.id.invite_msg_tv));
        assertEquals("Tom Reed", text(latest, R.id.title_tv));
        assertEquals("20", text(latest, R.id.remaining_tv));
        assertEquals("0 of 20 trips completed", text(latest, R.id.detail_tv));

        // Remind expands the bottom sheet, and the call button is clicked only after the expanded
        // state is seen.
        latest.findViewById(R.id.remind_tv).performClick();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(invitations.findViewById(R.id.bottom_layout_invite));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        invitations.findViewById(R.id.call_btn).performClick();
        Intent call = nextIntent(invitations);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The scheme-specific part is the dialled number without the URI scheme.
        assertEquals("+14165550302", call.getData().getSchemeSpecificPart());

        invitations.findViewById(R.id.invite_ll).performClick();
        // Robolectric records the permission request but does not answer it, so the test passes
        // the result to onRequestPermissionsResult itself, using the recorded code.
        ShadowActivity.PermissionsRequest request = shadowOf(invitations).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        invitations.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent contacts = nextIntent(invitations);
        assertEquals(InviteContactActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals("ALEX50", contacts.getStringExtra("code"));
        assertEquals("$", contacts.getStringExtra("currency"));
        assertEquals("https://driverapp.example/en/invite/ALEX50", contacts.getStringExtra("promotionalURL"));
        assertEquals(50, contacts.getIntExtra("invite_reward", 0));
    }

    @Test
    public void refusedContactsPermissionSaysWhy() {
        signedIn("alex@swiftryde.test", "secret123");
        InvitationsActivity invitations = Robolectric.buildActivity(InvitationsActivity.class).setup().get();
        invitations.findViewById(R.id.invite_ll).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(invitations).getLastRequestedPermission();
        invitations.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the explanation dialog instead of opening the picker.
        assertEquals(invitations.getString(R.string.contacts_required), dialogText(R.id.info_tv));
    }

    @Test
    public void chosenContactsGetOneInviteMessage() {
        // Registers a new Contacts provider for this test, so its people and phone lists start
        // empty.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        addContact("Anna Fox", "+14165550401");
        // This contact has no number, so the provider reports HAS_PHONE_NUMBER 0 for it.
        addContact("Cara Diaz", null);
        addContact("Ben Cole", "+14165550402");
        InviteContactActivity screen = Robolectric.buildActivity(InviteContactActivity.class, contactsScreen()).setup().get();
        RecyclerView list = screen.findViewById(R.id.contact_rv);
        assertEquals("ALEX50", text(screen, R.id.code_tv));
        assertEquals("Anna Fox", text(row(list, 2, 0), R.id.title_tv));
        row(list, 2, 0).performClick();
        row(list, 2, 1).performClick();
        // Two chosen contacts at a reward of 50 each give 2 × 50 = $100.
        assertEquals("$100", text(screen, R.id.money_tv));
        assertEquals(View.VISIBLE, row(list, 2, 1).findViewById(R.id.select_iv).getVisibility());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.bottom_layout_invite_contact));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);

        screen.findViewById(R.id.send_invites_btn).performClick();
        Intent sms = nextIntent(screen);
        assertEquals("sms:", sms.getData().toString());
        // The chosen numbers are joined with ";" in list order.
        assertEquals("+14165550401;+14165550402", sms.getStringExtra("address"));
        assertEquals("https://driverapp.example/en/invite/ALEX50", sms.getStringExtra("sms_body"));
        // After sending, the selection mark is hidden again, so the choice has been cleared.
        assertEquals(View.GONE, row(list, 2, 1).findViewById(R.id.select_iv).getVisibility());
    }

    @Test
    public void aContactFoundBySearchIsTheOneChosen() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        addContact("Anna Fox", "+14165550401");
        addContact("Ben Cole", "+14165550402");
        InviteContactActivity screen = Robolectric.buildActivity(InviteContactActivity.class, contactsScreen()).setup().get();
        RecyclerView list = screen.findViewById(R.id.contact_rv);
        row(list, 2, 0);
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("be", false);
        assertEquals("Ben Cole", text(row(list, 1, 0), R.id.title_tv));
        row(list, 1, 0).performClick();
        // One chosen contact at 50 gives $50, and the address then holds that single number with
        // no separator.
        assertEquals("$50", text(screen, R.id.money_tv));
        screen.findViewById(R.id.send_invites_btn).performClick();
        assertEquals("+14165550402", nextIntent(screen).getStringExtra("address"));
    }

    @Test
    public void noContactsSaysSo() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        InviteContactActivity screen = Robolectric.buildActivity(InviteContactActivity.class, contactsScreen()).setup().get();
        // The provider is registered but empty, so the contacts query returns no rows and the
        // picker shows the not-found dialog.
        assertEquals(screen.getString(R.string.contacts_not_found), dialogText(R.id.info_tv));
    }
}
