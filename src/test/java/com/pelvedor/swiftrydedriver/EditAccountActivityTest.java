/*
 * Tests the account edit screen's photo upload and the email update screen against the test
 * backend. The photo pick is simulated end to end. A real PNG is written to the cache, and the
 * Gallery provider is registered as the "media" authority. The photo dialog's gallery item is
 * clicked, and the started ACTION_PICK is answered with a media Uri. Gallery then serves the
 * file's path, or only its content. The static row, text and type helpers are also imported by
 * DriverProfileActivityTest.
 */
package com.pelvedor.swiftrydedriver;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvedor.swiftrydedriver.activities.EditAccountActivity;
import com.pelvedor.swiftrydedriver.activities.UpdateEmailActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.db.AppDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class EditAccountActivityTest extends AppTest {
    /** A small PNG written where a picked photo would be. */
    static File imageFile(String name) throws IOException {
        // The file lives in the app's cache directory, so the screen under test can read it
        // through the same path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            writePng(out);
        }
        return file;
    }

    static void writePng(OutputStream out) {
        // Creates an 8 by 8 ARGB bitmap that is compressed to PNG, giving a real image file with a
        // known, nonzero length for the size check.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    /**
     * The gallery's answer for a file: a media Uri whose MediaStore DATA column gives the file's
     * path, which is how the screens turn the pick into a file to upload.
     */
    static Intent galleryResult(File file) {
        // Robolectric creates the provider instance itself, so the file and path mode reach it
        // through static fields. These must be set before the screen queries the Uri.
        Gallery.file = file;
        Gallery.pathShown = true;
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The "media" authority matches the provider registered above. Gallery ignores the rest of
        // the Uri, so the id is not checked.
        return new Intent().setData(Uri.parse("content://media/external/images/media/7"));
    }

    /** The gallery's answer for a photo with no file path (a cloud photo): only its content is read. */
    static Intent cloudResult(File file) {
        Intent picked = galleryResult(file);
        // galleryResult resets pathShown to true, so it is cleared afterwards. The query then
        // returns a null DATA column, and the screen can only read the photo through openFile.
        Gallery.pathShown = false;
        return picked;
    }

    /** Chooses the gallery item of the photo dialog that shows and answers the ACTION_PICK that the screen started. */
    static void pickFromGallery(Activity screen, Intent picked) {
        // Item 1 is the second entry of the photo dialog, the gallery choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Taking the started request also checks that the screen really asked for a pick, before
        // its result is delivered.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult sends RESULT_OK with the picked Uri back to the screen, matched to the
        // request it started.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
    }

    /** The media store, holding the one picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * These fields are shared by every Gallery instance and keep their values between tests
         * until galleryResult sets them again.
         */
        static File file;
        static boolean pathShown;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // The cursor holds a single row, whatever the Uri or projection; its path is null when
            // pathShown is false.
            cursor.addRow(new Object[]{pathShown ? file.getAbsolutePath() : null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only, and throws FileNotFoundException if it has not been
            // written.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    /** The intent of the next activity this one started, once it has started one. */
    static Intent startedIntent(Activity activity) {
        // Same pattern as EarningFragmentTest.nextIntent: the intent is popped from the queue
        // once, then kept in the array.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static JsonObject row(String table, long id) {
        // Scans the table's rows in order and returns the first whose "id" matches. A missing row
        // fails the test with a message such as "no drivers row 1".
        for (JsonElement row : backend.rows(table)) {
            if (row.getAsJsonObject().get("id").getAsLong() == id) {
                return row.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + table + " row " + id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only sets the text; any checking happens when the test clicks the screen's button.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aPickedPhotoIsUploadedAndKept() throws Exception {
        signedIn("alex@swiftryde.test", "secret123");
        // Granting both permissions up front lets the photo dialog open without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        EditAccountActivity screen = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        File photo = imageFile("me.png");
        screen.findViewById(R.id.profile_iv).performClick();
        pickFromGallery(screen, galleryResult(photo));
        // The stored image path ends with the picked file's name once the upload has been
        // answered.
        waitFor(() -> SessionController.getInstance().getDriverModel().getImage().endsWith("/me.png"));
        JsonObject upload = backend.rows("uploads").get(0).getAsJsonObject();
        // The uploaded size must equal the file's length, so the whole PNG was sent.
        assertEquals(photo.length(), upload.get("size").getAsLong());
        // The uploaded URL must end up in three places: the backend driver row, the session
        // (checked above) and the local Room database.
        assertEquals(upload.get("url").getAsString(), row("drivers", 1).get("image").getAsString());
        assertEquals(upload.get("url").getAsString(),
                AppDatabase.getDatabase(screen).driverDao().getUserById(1).getImage());
    }

    @Test
    public void anUploadAnsweredWhileTheScreenIsPausedIsKept() throws Exception {
        signedIn("alex@swiftryde.test", "secret123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ActivityController<EditAccountActivity> edit = Robolectric.buildActivity(EditAccountActivity.class).setup();
        edit.get().findViewById(R.id.profile_iv).performClick();
        synchronized (backend) { // the backend answers from inside its lock: the upload can't answer before the pause
            pickFromGallery(edit.get(), galleryResult(imageFile("me.png")));
            // The pick is delivered and the screen is paused before the lock is released, so the
            // upload's answer arrives while the screen is paused.
            edit.pause();
        }
        // The answer must still update the session even though the screen was paused when it came.
        waitFor(() -> SessionController.getInstance().getDriverModel().getImage().endsWith("/me.png"));
        edit.resume();
        // After resuming, the loading bar must be hidden, not left showing from before the pause.
        assertEquals(View.GONE, edit.get().findViewById(R.id.loading_bar).getVisibility());
    }

    @Test
    public void aNewEmailShowsOnReturn() {
        signedIn("alex@swiftryde.test", "secret123");
        ActivityController<EditAccountActivity> edit = Robolectric.buildActivity(EditAccountActivity.class).setup();
        edit.get().findViewById(R.id.email_ll).performClick();
        assertEquals(UpdateEmailActivity.class.getName(), nextStarted(edit.get()));
        // Pausing the edit screen mirrors leaving it for the email screen, so the resume below
        // must reload the email.
        edit.pause();
        UpdateEmailActivity screen = Robolectric.buildActivity(UpdateEmailActivity.class).setup().get();
        type(screen, R.id.email_et, "alex.morgan@swiftryde.test");
        screen.findViewById(R.id.update_btn).performClick();
        assertEquals(screen.getString(R.string.check_email_for_verification), dialogText(R.id.info_tv));
        // No wait is needed here: the backend row is expected to be updated by the time the
        // verification dialog shows.
        assertEquals("alex.morgan@swiftryde.test", row("drivers", 1).get("email").getAsString());
        edit.resume();
        assertEquals("alex.morgan@swiftryde.test", text(edit.get(), R.id.email_tv));
    }

    @Test
    public void anInvalidEmailIsNotSent() {
        signedIn("alex@swiftryde.test", "secret123");
        UpdateEmailActivity screen = Robolectric.buildActivity(UpdateEmailActivity.class).setup().get();
        // An address with no dot after the @ is rejected before sending: the field shows an error
        // and no dialog opens.
        type(screen, R.id.email_et, "alex@swiftryde");
        screen.findViewById(R.id.update_btn).performClick();
        assertEquals(screen.getString(R.string.enter_correct_email),
                ((EditText) screen.findViewById(R.id.email_et)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anotherDriversEmailIsRefused() {
        signedIn("alex@swiftryde.test", "secret123");
        UpdateEmailActivity screen = Robolectric.buildActivity(UpdateEmailActivity.class).setup().get();
        type(screen, R.id.email_et, "sam@swiftryde.test");
        screen.findViewById(R.id.update_btn).performClick();
        // The backend refuses an email that is held by another driver. The dialog shows its
        // message, and the session keeps the old email.
        assertEquals("sam@swiftryde.test is used by another account.", dialogText(R.id.info_tv));
        assertEquals("alex@swiftryde.test", SessionController.getInstance().getDriverModel().getEmail());
    }
}
