package com.pelvedor.swiftrydedriver.models;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One point of the route driven during a trip, stored in the `driver_location` table while the trip
 * is running; EnRouteActivity sums and encodes the points when the trip completes.
 */
@Entity(tableName = "driver_location")
public class DriverLocationModel {

    /**
     * Left at 0 so the insert lets SQLite assign the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    private int pid;

    private double latitude;

    private double longitude;

    public int getPid() {
        return pid;
    }

    /**
     * Leave pid at 0 for a new point. A non-zero value is inserted as that row id and can clash
     * with a stored point.
     */
    public void setPid(int pid) {
        this.pid = pid;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
