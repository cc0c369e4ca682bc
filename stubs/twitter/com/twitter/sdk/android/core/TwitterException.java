// Stand-in for Twitter Kit's TwitterException (com.twitter.sdk.android:twitter-core), which no registry
// reachable here serves. It holds just the members this app calls.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
