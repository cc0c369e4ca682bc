package com.pelvedor.swiftrydedriver;

import android.app.Activity;
import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.db.AppDatabase;
import com.pelvedor.swiftrydedriver.models.DriverModel;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;
import com.twitter.sdk.android.core.Twitter;

/**
 * The application object: a process-wide singleton that holds the Volley request queue, remembers
 * the activity in the foreground, starts the Facebook and Twitter SDKs and restores the signed-in
 * driver into the session at start-up.
 */
public class AppController extends Application {

    /**
     * Set in onCreate; until then getInstance returns null, and NetworkController and every screen
     * reach the request queue through it.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;

    /**
     * Set by each screen in its onResume, so it is the last screen that came to the front.
     */
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // The sign-in screen builds Facebook's CallbackManager and login button and Twitter's
        // TwitterAuthClient, which need their SDKs started first.
        FacebookSdk.sdkInitialize(getApplicationContext());
        Twitter.initialize(this);

        loadSignedInDriver();
    }

    /**
     * A signed-in driver is kept as a stored user id (saved at sign-in, reset to 0 at sign-out)
     * plus its row in the user table. The row is put into the session so that SplashActivity sees
     * a non-zero driver id and the screens have the driver's data; with no stored id, or no row,
     * the session keeps its signed-out driver with id 0.
     */
    private void loadSignedInDriver() {
        // Zero is both the default and the signed-out value, so a driver id of 0 never stands for
        // a real driver.
        long userId = new MyPreference(this).getLongPrefrence(getString(R.string.userId), 0);
        if (userId != 0) {
            // Read here, on the main thread and before any screen starts, so SplashActivity
            // already finds the driver in the session.
            DriverModel driverModel = AppDatabase.getDatabase(this).driverDao().getUserById(userId);
            if (driverModel != null) {
                SessionController.getInstance().setDriverModel(driverModel);
            }
        }
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    private RequestQueue getRequestQueue() {
        // Made on first use; until a request has been added, cancelPendingRequests has nothing to
        // cancel.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Tags the request so that it can be cancelled later with {@link #cancelPendingRequests(Object)},
     * then queues it.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // NetworkController tags each request with its API name, so one tag covers every pending
        // call to that API.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Cancels every queued or running request that carries this tag.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
