/*
 * Produces a screenshot of the screen the splash leads to. It builds SplashActivity, reads the
 * class the splash starts next, then builds and shows that class with an explicit intent. It draws
 * the class's decor view into a bitmap, saves it as a PNG and prints the backend URL and the
 * route. Native graphics mode and a fixed 360dp by 640dp xhdpi screen make the drawing real and
 * its size the same on every run.
 */
package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelvedor.swiftrydedriver.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;


/**
 * The start example (README): with the stand-in backend running, launches SplashActivity, lets the
 * splash pass, opens the screen it routes to, prints that screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String next = nextStarted(splash);
        // An explicit intent naming the class from the splash lets the screen be built as if the
        // splash had launched it.
        Intent intent = new Intent().setClassName(splash, next);
        Activity screen = Robolectric.buildActivity(Class.forName(next).asSubclass(Activity.class), intent)
                .setup().visible().get();
        waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so visible() has to run first: with a
        // zero width or height createBitmap throws. PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Backend at " + backend.baseUrl() + "; the splash routed to " + next
                + "; its screen is in target/start.png");
    }
}
