/*
 * Tests the documents screen, which has a list of driver documents and a list of vehicle
 * documents. Tapping an item offers a photo source, and the chosen image is uploaded. The returned
 * URL is then written to the backend row and to the screen's own list. loadedScreen grants camera
 * and storage before the screen opens, so a tap goes straight to the choice dialog; one test
 * revokes them afterwards. Image helpers and backend row reads come from EditAccountActivityTest,
 * and each test checks its upload as upload 1 in the backend's uploads table.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pelvedor.swiftrydedriver.activities.DocumentsActivity;
import com.pelvedor.swiftrydedriver.activities.ViewDocumentActivitry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.cloudResult;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.galleryResult;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.imageFile;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.pickFromGallery;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.row;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.startedIntent;
import static com.pelvedor.swiftrydedriver.EditAccountActivityTest.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class DocumentsActivityTest extends AppTest {

    /** Signs in, grants the camera and storage, and opens the screen with its lists shown. */
    private static DocumentsActivity loadedScreen() {
        signedIn("alex@swiftryde.test", "secret123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        DocumentsActivity screen = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        // The child count is the number of laid-out rows. Two rows in each list means both replies
        // have arrived and been displayed.
        waitFor(() -> list(screen, R.id.driver_doc_rv).getChildCount() == 2
                && list(screen, R.id.driver_vehicle_rv).getChildCount() == 2);
        return screen;
    }

    private static RecyclerView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** Picks the item of the latest list dialog. */
    private static void choose(int item) {
        // Clicks an item in the latest AlertDialog, which is the source-choice list that the row
        // tap opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static JsonObject upload(long id) {
        return row("uploads", id);
    }

    @Test
    public void aDriverDocumentIsPhotographedAndUploaded() throws Exception {
        DocumentsActivity screen = loadedScreen();
        // Row index 1 of the driver list is backed by driver_documents row 2, the row checked
        // below.
        list(screen, R.id.driver_doc_rv).getChildAt(1).performClick();
        choose(0);
        // Choice 0 starts the camera for a result, and its intent carries the output Uri where the
        // screen expects the photo.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera writes the photo to the file behind its output Uri (external-path ".").
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The PNG is written before the result is delivered. The result carries null data, so the
        // screen has to find the image behind the Uri.
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()))) {
            writePng(out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> !row("driver_documents", 2).get("doc_file").getAsString().isEmpty());
        // The stored doc_file must equal the URL that the upload returned, and the upload must
        // have been made through the updateDocument call.
        assertEquals(upload(1).get("url"), row("driver_documents", 2).get("doc_file"));
        assertEquals("updateDocument", upload(1).get("call").getAsString());
        // The screen's own list must also pick up the same URL, not only the backend row.
        waitFor(() -> screen.getDocList().get(1).getDoc_file().equals(upload(1).get("url").getAsString()));
    }

    /** Denied for good (no rationale), the permissions are not asked again; granted, the photo dialog opens once. */
    @Test
    public void thePhotoDialogWaitsForBothPermissions() {
        DocumentsActivity screen = loadedScreen();
        // Permissions are revoked after the screen has opened, so the tap has to request them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        list(screen, R.id.driver_doc_rv).getChildAt(1).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        // Getting back the same request object shows that no second request followed the denial.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        // Counting the shown dialogs before the granted result lets the check prove that exactly
        // one new dialog opened.
        int shown = ShadowDialog.getShownDialogs().size();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aVehicleDocumentWithNoFilePathIsUploaded() throws Exception {
        DocumentsActivity screen = loadedScreen();
        list(screen, R.id.driver_vehicle_rv).getChildAt(0).performClick();
        choose(0);
        File photo = imageFile("cloud.png");
        // The uploaded size must equal the image file's length in bytes.
        pickFromGallery(screen, cloudResult(photo));
        waitFor(() -> !screen.getVehList().get(0).getVehicle_insurance().isEmpty());
        assertEquals(photo.length(), upload(1).get("size").getAsLong());
    }

    @Test
    public void aVehicleDocumentIsPickedUploadedAndViewed() throws Exception {
        DocumentsActivity screen = loadedScreen();
        list(screen, R.id.driver_vehicle_rv).getChildAt(0).performClick();
        choose(0);
        // galleryResult hands back insurance.png, and the returned upload URL ends up in the
        // vehicle_insurance field of cars row 1.
        pickFromGallery(screen, galleryResult(imageFile("insurance.png")));
        waitFor(() -> !screen.getVehList().get(0).getVehicle_insurance().isEmpty());
        String url = row("cars", 1).get("vehicle_insurance").getAsString();
        assertEquals(upload(1).get("url").getAsString(), url);
        list(screen, R.id.driver_vehicle_rv).getChildAt(0).findViewById(R.id.view_document).performClick();
        Intent view = startedIntent(screen);
        ArrayList<String> files = view.getStringArrayListExtra("DATA");
        // The viewer receives three entries, the uploaded URL followed by two empty strings, and
        // its list shows all three, including the blanks.
        assertEquals(Arrays.asList(url, "", ""), files);
        ViewDocumentActivitry viewer = Robolectric.buildActivity(ViewDocumentActivitry.class, view).setup().get();
        assertEquals(3, list(viewer, R.id.img_rv).getAdapter().getItemCount());
    }
}
