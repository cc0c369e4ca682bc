// Stand-in for Twitter Kit's TwitterAuthToken (com.twitter.sdk.android:twitter-core), which no registry
// reachable here serves. The app only receives it from TwitterSession.getAuthToken().
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
