package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.pelvedor.swiftrydedriver.models.LanguageModel;

import java.util.List;

/**
 * The languages the driver has selected, stored in the `language` table by language id.
 */
@Dao
public interface LanguageDao {

    /**
     * Every stored row; an empty table gives an empty list.
     */
    @Query("SELECT * FROM language")
    List<LanguageModel> getAllLanguages();

    /**
     * Replaces a stored language with the same id, so signing in again keeps one row per language.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LanguageModel languageModel);

    /**
     * Matches on the language id alone; the other fields of the argument are not compared.
     */
    @Delete
    void delete(LanguageModel languageModel);
}
