package com.pelvedor.swiftrydedriver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import org.robolectric.shadows.ShadowDialog;



import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SignUpStepsTest extends AppTest {

    /** Presses continue and opens the step it starts. */
    private static <T extends Activity> T continueTo(Activity step, Class<T> next) {
        step.findViewById(R.id.continue_btn).performClick();
        Intent intent = shadowOf(step).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** Takes a photo from the gallery: the gallery hands back the picked image, which the step shows at its size. */
    private static void pickPhoto(Activity step, Intent picked) {
        ImageView photo = step.findViewById(R.id.license_iv);
        waitFor(() -> photo.getWidth() > 0);
        step.findViewById(R.id.take_photos_btn).performClick();
        EditAccountActivityTest.pickFromGallery(step, picked);
        assertEquals(photo.getWidth(), ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theStepsRunFromVehicleTypeToMain() throws Exception {
        Intent picked = EditAccountActivityTest.galleryResult(EditAccountActivityTest.imageFile("picked.png"));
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
}
