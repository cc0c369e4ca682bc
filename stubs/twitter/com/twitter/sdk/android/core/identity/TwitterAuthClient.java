// Stand-in for Twitter Kit's TwitterAuthClient (com.twitter.sdk.android:twitter-core), which no registry
// reachable here serves. It holds just the members this app calls. There is no Twitter service to sign in
// with here, so authorize reports a failure to the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // This fails before authorize returns; the real client answers later, after the user signs
        // in.
        callback.failure(new TwitterException("Twitter sign-in is not available"));
    }

    /** authorize starts no activity, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
