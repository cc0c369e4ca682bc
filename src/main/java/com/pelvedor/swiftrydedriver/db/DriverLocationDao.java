package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import com.pelvedor.swiftrydedriver.models.DriverLocationModel;

import java.util.List;

/**
 * The route points of the trip in progress, stored in the `driver_location` table.
 */
@Dao
public interface DriverLocationDao {

    /**
     * No conflict strategy, so Room's default ABORT makes the insert throw on an already stored
     * key.
     */
    @Insert
    void insert(DriverLocationModel locationModel);

    /**
     * Clears every stored route point at once.
     */
    @Query("DELETE FROM driver_location")
    void deleteAll();

    @Query("SELECT * FROM driver_location")
    List<DriverLocationModel> getAllLocations();
}
