package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.pelvedor.swiftrydedriver.models.RecommendModel;

import java.util.List;

/**
 * The "ask me about" topics the driver has selected, stored in the `recommend` table by topic id.
 */
@Dao
public interface RecommendDao {

    @Query("SELECT * FROM recommend")
    List<RecommendModel> getAllRecommend();

    /**
     * Saving the same topic again keeps one row per topic id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(RecommendModel recommendModel);

    /**
     * Matches on the topic id alone; the name and isSelected of the argument are not compared.
     */
    @Delete
    void delete(RecommendModel recommendModel);
}
