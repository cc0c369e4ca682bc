/*
 * String keys for trip state, passed data, index and booking id, plus the local database name.
 */
package com.pelvedor.swiftrydedriver.utils;

public class Constants {

    public static final String TRIP_STARTED="trip_started";
    public static final String DATA = "DATA";
    public static final String INDEX = "INDEX";
    public static final String BOOKING_ID = "booking_id";
    public static final String DB_NAME="swiftryde_driver";
}
