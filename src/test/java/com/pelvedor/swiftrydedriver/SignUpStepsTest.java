/*
 * Walks the driver sign-up steps through Robolectric in native graphics mode. continueTo presses a
 * step's continue button, checks which step was started and builds that step from the intent.
 * pickPhoto feeds a gallery result into a photo step and checks the image is scaled to the view's
 * width. The tests run the whole chain from vehicle type to the main screen, give each photo step
 * a picked image that has no file path, and take a camera photo across a recreated step.
 */
package com.pelvedor.swiftrydedriver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.pelvedor.swiftrydedriver.activities.CNICBackActivity;
import com.pelvedor.swiftrydedriver.activities.CNICFrontActivity;
import com.pelvedor.swiftrydedriver.activities.ChooseLocationActivity;
import com.pelvedor.swiftrydedriver.activities.DrivingLicenseActivity;
import com.pelvedor.swiftrydedriver.activities.GetDirectionActivity;
import com.pelvedor.swiftrydedriver.activities.MainActivity;
import com.pelvedor.swiftrydedriver.activities.RegistrationBookActivity;
import com.pelvedor.swiftrydedriver.activities.VehicleTypeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drawn with the native graphics, where a photo that can't be decoded can't be scaled or shown either. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpStepsTest extends AppTest {

    /** The steps that take a photo; DrivingLicenseActivity runs on RegistrationBookActivity's code. */
    private static final List<Class<? extends Activity>> PHOTO_STEPS =
            Arrays.asList(DrivingLicenseActivity.class, CNICBackActivity.class, CNICFrontActivity.class);

    /** Presses continue and opens the step it starts. */
    private static <T extends Activity> T continueTo(Activity step, Class<T> next) {
        // Building next from the intent it was started with keeps any extras the previous step put
        // on it.
        step.findViewById(R.id.continue_btn).performClick();
        Intent intent = shadowOf(step).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** Takes a photo from the gallery: the gallery hands back the picked image, which the step shows at its size. */
    private static void pickPhoto(Activity step, Intent picked) {
        ImageView photo = step.findViewById(R.id.license_iv);
        // The image view has no width until layout has run, and the bitmap's width is compared
        // with that width, so this wait must come first.
        waitFor(() -> photo.getWidth() > 0);
        step.findViewById(R.id.take_photos_btn).performClick();
        EditAccountActivityTest.pickFromGallery(step, picked);
        // The bitmap set on the view must be exactly as wide as the view.
        assertEquals(photo.getWidth(), ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theStepsRunFromVehicleTypeToMain() throws Exception {
        // The same picked result is reused for all four photo steps.
        Intent picked = EditAccountActivityTest.galleryResult(EditAccountActivityTest.imageFile("picked.png"));
        // With storage and camera already granted, no step stops to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);

        Activity step = Robolectric.buildActivity(VehicleTypeActivity.class).setup().get();
        step = continueTo(step, DrivingLicenseActivity.class);
        pickPhoto(step, picked);
        step = continueTo(step, RegistrationBookActivity.class);
        pickPhoto(step, picked);
        step = continueTo(step, CNICBackActivity.class);
        pickPhoto(step, picked);
        step = continueTo(step, CNICFrontActivity.class);
        pickPhoto(step, picked);
        step = continueTo(step, ChooseLocationActivity.class);
        // ChooseLocationActivity lists places, and tapping the first opens GetDirectionActivity.
        // Its sheet, the latest dialog once setup ends, leads on to MainActivity.
        RecyclerView places = step.findViewById(R.id.location_rv);
        waitFor(() -> places.getChildCount() > 0);
        places.getChildAt(0).performClick();
        Intent directions = shadowOf(step).getNextStartedActivity();
        assertEquals(GetDirectionActivity.class.getName(), directions.getComponent().getClassName());
        GetDirectionActivity direction = Robolectric.buildActivity(GetDirectionActivity.class, directions).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.get_directions_btn).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(direction));
    }

    @Test
    public void aPickedPhotoWithNoFilePathIsShown() throws Exception {
        // The cloud result's image has no file path, yet each step in PHOTO_STEPS must still show
        // it at the view's width.
        Intent picked = EditAccountActivityTest.cloudResult(EditAccountActivityTest.imageFile("cloud.png"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        for (Class<? extends Activity> step : PHOTO_STEPS) {
            pickPhoto(Robolectric.buildActivity(step).setup().get(), picked);
        }
    }

    /** The system recreates each step while the camera app is in front: the photo still shows, and its file goes. */
    @Test
    public void aPhotoTakenAcrossARecreatedStepIsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        for (Class<? extends Activity> step : PHOTO_STEPS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(step).setup();
            controller.get().findViewById(R.id.take_photos_btn).performClick();
            // Item 0 of the photo choice dialog starts the camera for a result. Its intent's
            // EXTRA_OUTPUT names where the photo is to be written.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The test writes a PNG to the file named by the output URI's last path segment in
            // external storage, which the step later reads.
            File photo = new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment());
            try (OutputStream out = new FileOutputStream(photo)) {
                EditAccountActivityTest.writePng(out);
            }
            // Recreating the activity gives a new instance, which must still find the file it
            // asked the camera to write. The result carries a null data intent because the photo
            // went to EXTRA_OUTPUT. The image must show and the file must then be deleted.
            controller.recreate();
            shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
            assertNotNull(((ImageView) controller.get().findViewById(R.id.license_iv)).getDrawable());
            assertFalse(photo.exists());
        }
    }
}
