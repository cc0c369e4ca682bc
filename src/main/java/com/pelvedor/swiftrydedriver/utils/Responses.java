package com.pelvedor.swiftrydedriver.utils;

/**
 * Callback whose "getTime()" method receives the pickup time range chosen in the trip time picker dialog.
 */
public abstract class Responses {

    /**
     * The default does nothing, so subclasses override only if they need the range, e.g. "05:35 AM
     * - 05:50 AM".
     */
    public void getTime(String timeRange) {
    }
}
