package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.pelvedor.swiftrydedriver.models.LocationObject;

/**
 * The single row of the `location` table: the location batch UpdateDriverLocation sends.
 */
@Dao
public interface LocationDao {

    /**
     * Replaces the stored row, since every LocationObject has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LocationObject locationObject);

    /**
     * Returns null until a row has been inserted (MainActivity inserts one on going online).
     */
    @Query("SELECT * FROM location LIMIT 1")
    LocationObject getLocation();
}
