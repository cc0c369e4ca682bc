/*
 * Room DAO for the `user` table of DriverModel rows. Callers can write a driver, delete one or all
 * rows, and read every row, a single row by id or the row count.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.pelvedor.swiftrydedriver.models.DriverModel;

import java.util.List;

/**
 * The signed-in driver, stored in the `user` table.
 */
@Dao
public interface DriverDao {

    /**
     * A row with the same primary key is replaced rather than raising a conflict, so saving the
     * driver again updates the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplaceUser(DriverModel user);

    @Delete
    void delete(DriverModel user);

    /**
     * Removes every row whatever its id, unlike delete, which matches the given model's primary
     * key.
     */
    @Query("DELETE FROM user")
    void deleteAll();

    @Query("SELECT * FROM user")
    List<DriverModel> getAllUsers();

    /**
     * Returns null when no stored driver has this id.
     */
    @Query("select * from user where id = :driver_id")
    DriverModel getUserById(long driver_id);

    /**
     * An empty table gives 0.
     */
    @Query("SELECT COUNT(*) from user")
    int countUser();
}
