package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvedor.swiftrydedriver.activities.SigninActivity;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.db.AppDatabase;
import com.pelvedor.swiftrydedriver.fragment.AccountFragment;
import com.pelvedor.swiftrydedriver.fragment.EarningFragment;
import com.pelvedor.swiftrydedriver.fragment.RatingFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in backend, which the app reaches through its
 * baseURL system property. Each test starts from the seed data and a fresh session and database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * One backend serves every test class run in this process; only the static field keeps it
     * between classes.
     */
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() {
        // @BeforeClass runs again for each subclass, so the backend is started only the first
        // time.
        if (backend == null) {
            backend = Backend.start();
            // This must be set before any activity is built, so the app's requests go to this
            // backend.
            System.setProperty("baseURL", backend.baseUrl());
        }
    }

    @Before
    public void freshState() throws Exception {
        // Restores the seed rows, so earlier tests' writes and uploads don't carry over.
        backend.reset();
        // Clearing these singletons makes the next use build a new one; otherwise the database,
        // session and bus subscribers of destroyed activities would leak into this test.
        clearStatic(AppDatabase.class, "INSTANCE");
        clearStatic(SessionController.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
        // The tab fragments keep one instance for the process; each test starts a new MainActivity.
        clearStatic(EarningFragment.class, "earningInstance");
        clearStatic(RatingFragment.class, "ratingInstance");
        // The name must match the declared field exactly; if the field is renamed,
        // getDeclaredField throws and every test fails here.
        clearStatic(AccountFragment.class, "accountInstace");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver is valid only because each field is static.
        field.set(null, null);
    }

    /**
     * Signs in through the sign-in screen; once it has started MainActivity, the sign-in screen is
     * paused and stopped as the system would, so it leaves the bus.
     */
    protected static void signedIn(String email, String password) {
        ActivityController<SigninActivity> signIn = Robolectric.buildActivity(SigninActivity.class).setup();
        ((EditText) signIn.get().findViewById(R.id.email_et)).setText(email);
        ((EditText) signIn.get().findViewById(R.id.password_et)).setText(password);
        signIn.get().findViewById(R.id.signin_btn).performClick();
        // MainActivity is started only once the sign-in reply has been handled, so this also waits
        // for the sign-in call.
        nextStarted(signIn.get());
        signIn.pause().stop();
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds: replies arrive from
     * Volley's threads.
     */
    protected static void waitFor(Callable<Boolean> condition) {
        // Gives up after 30 seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling moves the looper clock 20 ms so delayed tasks run too; the sleep then
                // gives Volley's threads real time to post their replies.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails at once instead of being retried until the
            // timeout.
            throw new AssertionError(e);
        }
        fail("timed out waiting for the app");
    }

    /** Turns the network off or on: the app asks the ConnectivityManager before each call. */
    protected static void setOnline(boolean online) {
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi is always left off, so the mobile entry alone decides whether the app sees a
        // connection.
        manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Scrolls to the end of the list offline, where the screen says so and asks for nothing, and comes back online. */
    protected static void scrollToTheEndOffline(Activity screen, RecyclerView list) {
        setOnline(false);
        // A million pixels is more than any list here, so this always reaches the end.
        list.scrollBy(0, 1000000);
        assertEquals(screen.getString(R.string.internet_connection_error), dialogText(R.id.info_tv));
        setOnline(true);
    }

    /** Scrolls to the end of the list again: a little up, then down past the end (only a scroll down asks for more). */
    protected static void scrollToTheEndAgain(RecyclerView list) {
        // Scrolling up first lets the next scroll move down again; scrolling down from the end
        // alone would not.
        list.scrollBy(0, -100);
        list.scrollBy(0, 1000000);
    }

    /**
     * Opens the screen and sends it to the background before its first reply can land: the
     * backend answers from inside its lock, which the test holds meanwhile.
     */
    protected static <T extends Activity> ActivityController<T> pausedBeforeTheReply(Class<T> screen, Intent intent) {
        // The backend can't reply while the test holds its monitor, so setup and pause both finish
        // before the first reply.
        synchronized (backend) {
            return Robolectric.buildActivity(screen, intent).setup().pause();
        }
    }

    /** The class name of the next activity that this one started, once it has started one. */
    protected static String nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent: getNextStartedActivity removes it from the
        // queue, so a second call would not return it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /**
     * The text of the view with this id in the latest dialog, once a showing dialog holds it (a
     * picker closed just before may still be the latest one).
     */
    protected static String dialogText(int id) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
        });
        // The wait above guarantees that the latest dialog is showing and holds this view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
