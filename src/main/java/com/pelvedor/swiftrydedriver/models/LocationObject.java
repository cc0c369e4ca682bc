package com.pelvedor.swiftrydedriver.models;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * The batch of location data UpdateDriverLocation sends every 10 s, kept in a single row of the
 * `location` table: the points gathered since the last reset, the latest bearing, and the route
 * polyline and arrival time of the trip in progress.
 */
@Entity(tableName = "location")
public class LocationObject {

    /**
     * Every instance has the same key, so each insert replaces the one stored row.
     */
    @PrimaryKey
    public int pid;

    /**
     * JSON array text of {latitude, longitude} objects; "" means no points yet.
     */
    public String locationArray = "";

    /**
     * Bearing of the latest fix in degrees, as text.
     */
    public String bearing = "0.0";

    /**
     * Both trip fields default to empty text rather than null.
     */
    public String polylineString = "";

    public String arrivalTime = "";

    /**
     * The other fields are public, so Room and callers use them directly; this is the only getter.
     */
    public String getBearing() {
        return bearing;
    }
}
