package com.pelvedor.swiftrydedriver.models;

/**
 * Reply to "checkBooking": is_valid is 1 while the pushed booking request can still be shown.
 */
public class CheckStatusModel {
    /**
     * A reply without is_valid leaves 0, so the request counts as no longer valid.
     */
    public int is_valid;
}
