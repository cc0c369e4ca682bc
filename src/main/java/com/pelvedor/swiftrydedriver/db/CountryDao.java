package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.pelvedor.swiftrydedriver.models.Country;

/**
 * The country picked for the phone number: the single row of the `country` table.
 */
@Dao
public interface CountryDao {

    /**
     * Replaces the stored pick, since every Country has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Country country);

    /**
     * Returns null until a country has been inserted.
     */
    @Query("SELECT * FROM country LIMIT 1")
    Country getCountry();
}
