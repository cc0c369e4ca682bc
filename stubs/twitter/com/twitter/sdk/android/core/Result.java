// Stand-in for Twitter Kit's Result (com.twitter.sdk.android:twitter-core), which no registry reachable here
// serves. It holds just the members this app calls: the value a successful call delivers.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
