// Stand-in for Twitter Kit's Twitter entry point (com.twitter.sdk.android:twitter-core), which no registry
// reachable here serves. It holds just the member the app's Application calls: initialize records the
// application context, as the kit needs one before its clients are used.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private static Context context;

    private Twitter() {
    }

    public static void initialize(Context context) {
        Twitter.context = context.getApplicationContext();
    }
}
