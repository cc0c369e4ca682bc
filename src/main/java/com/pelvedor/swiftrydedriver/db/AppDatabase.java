package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.pelvedor.swiftrydedriver.models.Country;
import com.pelvedor.swiftrydedriver.models.DriverLocationModel;
import com.pelvedor.swiftrydedriver.models.DriverModel;
import com.pelvedor.swiftrydedriver.models.LanguageModel;
import com.pelvedor.swiftrydedriver.models.LocationObject;
import com.pelvedor.swiftrydedriver.models.RecommendModel;
import com.pelvedor.swiftrydedriver.utils.Constants;

/**
 * The app's local database. One instance serves the whole process; Room finds the generated
 * AppDatabase_Impl beside this class.
 */
@Database(entities = {DriverModel.class, DriverLocationModel.class, LocationObject.class,
        LanguageModel.class, RecommendModel.class, Country.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Volatile so that a thread which sees a non-null INSTANCE outside the lock also sees a fully
    // built database.
    private static volatile AppDatabase INSTANCE;

    public abstract DriverDao driverDao();

    public abstract DriverLocationDao driverLocationDao();

    public abstract LocationDao locationDao();

    public abstract LanguageDao languageDao();

    public abstract RecommendDao recommendDao();

    public abstract CountryDao countryDao();

    /**
     * Builds the database on first use. Main-thread queries are allowed because the screens and
     * the location service read and write it directly on the thread they run on.
     */
    public static AppDatabase getDatabase(Context context) {
        // The outer check skips the lock once the database is built. The inner check stops two
        // racing threads from both building one.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // Uses the application context so the database never holds on to the Activity
                    // or Service that called first.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, Constants.DB_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
