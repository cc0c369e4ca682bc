// Stand-in for Twitter Kit's Callback (com.twitter.sdk.android:twitter-core), which no registry reachable here
// serves. It holds just the members this app calls: the success and failure halves of an asynchronous result.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
