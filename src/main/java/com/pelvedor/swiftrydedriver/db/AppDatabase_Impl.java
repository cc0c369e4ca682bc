/*
 * Opens the SQLite database behind AppDatabase and hands out one shared instance of each of its
 * six DAOs. The first open creates the six entity tables plus room_master_table at version 1.
 * Later opens compare the stored identity hash with the one given to RoomOpenHelper, and after any
 * migration validateMigration checks every table's shape against the expected one. The DAO getters
 * build each DAO lazily under a lock on this database. clearAllTables empties all six tables in
 * one transaction and then compacts the file.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteOpenHelper.Callback;
import android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.RoomOpenHelper.Delegate;
import android.arch.persistence.room.util.TableInfo;
import android.arch.persistence.room.util.TableInfo.Column;
import android.arch.persistence.room.util.TableInfo.ForeignKey;
import android.arch.persistence.room.util.TableInfo.Index;

import java.lang.IllegalStateException;
import java.lang.Override;
import java.lang.String;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Room's implementation of AppDatabase, found by Room.databaseBuilder by its name. It creates the
 * six tables at version 1 and hands out one instance of each DAO.
 */
@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is filled once by its getter. volatile lets the unlocked first
   * check in the getter see a DAO that another thread has just built.
   */
  private volatile DriverDao _driverDao;

  private volatile DriverLocationDao _driverLocationDao;

  private volatile LocationDao _locationDao;

  private volatile LanguageDao _languageDao;

  private volatile RecommendDao _recommendDao;

  private volatile CountryDao _countryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is the schema version and matches version = 1 on AppDatabase. The hash string
    // passed after the delegate is what Room compares with the value kept in room_master_table, so
    // it can spot a schema change even when the version number stays the same.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column except pid may be null. pid is a plain primary key with no AUTOINCREMENT,
        // so inserting a user whose pid already exists fails unless the insert uses a conflict
        // rule.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`pid` INTEGER NOT NULL, `secret_key` TEXT, `id` INTEGER, `firstname` TEXT, `lastname` TEXT, `image` TEXT, `mobile` TEXT, `email` TEXT, `country_id` INTEGER, `state_id` INTEGER, `city_id` INTEGER, `country_name` TEXT, `state_name` TEXT, `city_name` TEXT, `vehicle_type_id` INTEGER, `vehicle_type` TEXT, `location` TEXT, `postal_code` TEXT, `gender` INTEGER, `carImage` TEXT, `carNumberPlate` TEXT, `referral_code` TEXT, `online_status` INTEGER, PRIMARY KEY(`pid`))");
        // Only this table uses AUTOINCREMENT, so SQLite picks pid for each new row and does not
        // reuse the pid of a deleted row. latitude and longitude are NOT NULL, so every row must
        // carry both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `driver_location` (`pid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`pid` INTEGER NOT NULL, `locationArray` TEXT, `bearing` TEXT, `polylineString` TEXT, `arrivalTime` TEXT, PRIMARY KEY(`pid`))");
        // isSelected is nullable here but NOT NULL in `recommend` on the next line. Any recommend
        // row must therefore always carry a value for it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `language` (`id` INTEGER NOT NULL, `name` TEXT, `symbol` TEXT, `isSelected` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recommend` (`id` INTEGER NOT NULL, `name` TEXT, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `country` (`pid` INTEGER NOT NULL, `name` TEXT, `dial_code` TEXT, `country_code` TEXT, `flag` TEXT, PRIMARY KEY(`pid`))");
        // room_master_table holds a single row under the fixed id 42, and INSERT OR REPLACE
        // rewrites that row rather than adding another. The hash written into it must equal the
        // one handed to RoomOpenHelper, otherwise every later open fails the identity check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fb2dbaaa141f2b69a6ca457853b11e2b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the six entity tables and leaves room_master_table in place; createAllTables
        // rewrites its row anyway.
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `driver_location`");
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `language`");
        _db.execSQL("DROP TABLE IF EXISTS `recommend`");
        _db.execSQL("DROP TABLE IF EXISTS `country`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Passes the first creation on to any callbacks registered on the builder. mCallbacks may
        // be null when none were added, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase has to be set before the invalidation tracker starts, because the tracker
        // works through this open database. Builder callbacks run only after both steps.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of `user`: 23 columns, and the map is sized to match. pid is the only NOT
        // NULL column and sits at primary-key position 1. Position 0 on every other column means
        // it is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(23);
        _columnsUser.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1));
        _columnsUser.put("secret_key", new TableInfo.Column("secret_key", "TEXT", false, 0));
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", false, 0));
        _columnsUser.put("firstname", new TableInfo.Column("firstname", "TEXT", false, 0));
        _columnsUser.put("lastname", new TableInfo.Column("lastname", "TEXT", false, 0));
        _columnsUser.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsUser.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsUser.put("country_id", new TableInfo.Column("country_id", "INTEGER", false, 0));
        _columnsUser.put("state_id", new TableInfo.Column("state_id", "INTEGER", false, 0));
        _columnsUser.put("city_id", new TableInfo.Column("city_id", "INTEGER", false, 0));
        _columnsUser.put("country_name", new TableInfo.Column("country_name", "TEXT", false, 0));
        _columnsUser.put("state_name", new TableInfo.Column("state_name", "TEXT", false, 0));
        _columnsUser.put("city_name", new TableInfo.Column("city_name", "TEXT", false, 0));
        _columnsUser.put("vehicle_type_id", new TableInfo.Column("vehicle_type_id", "INTEGER", false, 0));
        _columnsUser.put("vehicle_type", new TableInfo.Column("vehicle_type", "TEXT", false, 0));
        _columnsUser.put("location", new TableInfo.Column("location", "TEXT", false, 0));
        _columnsUser.put("postal_code", new TableInfo.Column("postal_code", "TEXT", false, 0));
        _columnsUser.put("gender", new TableInfo.Column("gender", "INTEGER", false, 0));
        _columnsUser.put("carImage", new TableInfo.Column("carImage", "TEXT", false, 0));
        _columnsUser.put("carNumberPlate", new TableInfo.Column("carNumberPlate", "TEXT", false, 0));
        _columnsUser.put("referral_code", new TableInfo.Column("referral_code", "TEXT", false, 0));
        _columnsUser.put("online_status", new TableInfo.Column("online_status", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        // TableInfo.read takes the live schema from SQLite. Any difference in column names, types,
        // nullability, key position, foreign keys or indices makes equals return false. The open
        // then fails with both the expected and the found shape in the message. The same check
        // repeats for each of the other five tables.
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          throw new IllegalStateException("Migration didn't properly handle user(com.pelvedor.swiftrydedriver.models.DriverModel).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }

        final HashMap<String, TableInfo.Column> _columnsDriverLocation = new HashMap<String, TableInfo.Column>(3);
        _columnsDriverLocation.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1));
        _columnsDriverLocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsDriverLocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriverLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriverLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriverLocation = new TableInfo("driver_location", _columnsDriverLocation, _foreignKeysDriverLocation, _indicesDriverLocation);
        final TableInfo _existingDriverLocation = TableInfo.read(_db, "driver_location");
        if (! _infoDriverLocation.equals(_existingDriverLocation)) {
          throw new IllegalStateException("Migration didn't properly handle driver_location(com.pelvedor.swiftrydedriver.models.DriverLocationModel).\n"
                  + " Expected:\n" + _infoDriverLocation + "\n"
                  + " Found:\n" + _existingDriverLocation);
        }

        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(5);
        _columnsLocation.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1));
        _columnsLocation.put("locationArray", new TableInfo.Column("locationArray", "TEXT", false, 0));
        _columnsLocation.put("bearing", new TableInfo.Column("bearing", "TEXT", false, 0));
        _columnsLocation.put("polylineString", new TableInfo.Column("polylineString", "TEXT", false, 0));
        _columnsLocation.put("arrivalTime", new TableInfo.Column("arrivalTime", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (! _infoLocation.equals(_existingLocation)) {
          throw new IllegalStateException("Migration didn't properly handle location(com.pelvedor.swiftrydedriver.models.LocationObject).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }

        final HashMap<String, TableInfo.Column> _columnsLanguage = new HashMap<String, TableInfo.Column>(4);
        _columnsLanguage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLanguage.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsLanguage.put("symbol", new TableInfo.Column("symbol", "TEXT", false, 0));
        _columnsLanguage.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLanguage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLanguage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLanguage = new TableInfo("language", _columnsLanguage, _foreignKeysLanguage, _indicesLanguage);
        final TableInfo _existingLanguage = TableInfo.read(_db, "language");
        if (! _infoLanguage.equals(_existingLanguage)) {
          throw new IllegalStateException("Migration didn't properly handle language(com.pelvedor.swiftrydedriver.models.LanguageModel).\n"
                  + " Expected:\n" + _infoLanguage + "\n"
                  + " Found:\n" + _existingLanguage);
        }

        final HashMap<String, TableInfo.Column> _columnsRecommend = new HashMap<String, TableInfo.Column>(3);
        _columnsRecommend.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRecommend.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        // This NOT NULL flag must stay in step with the CREATE statement for `recommend`. Changing
        // one without the other makes this validation throw.
        _columnsRecommend.put("isSelected", new TableInfo.Column("isSelected", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecommend = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecommend = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecommend = new TableInfo("recommend", _columnsRecommend, _foreignKeysRecommend, _indicesRecommend);
        final TableInfo _existingRecommend = TableInfo.read(_db, "recommend");
        if (! _infoRecommend.equals(_existingRecommend)) {
          throw new IllegalStateException("Migration didn't properly handle recommend(com.pelvedor.swiftrydedriver.models.RecommendModel).\n"
                  + " Expected:\n" + _infoRecommend + "\n"
                  + " Found:\n" + _existingRecommend);
        }

        final HashMap<String, TableInfo.Column> _columnsCountry = new HashMap<String, TableInfo.Column>(5);
        _columnsCountry.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1));
        _columnsCountry.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCountry.put("dial_code", new TableInfo.Column("dial_code", "TEXT", false, 0));
        _columnsCountry.put("country_code", new TableInfo.Column("country_code", "TEXT", false, 0));
        _columnsCountry.put("flag", new TableInfo.Column("flag", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCountry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCountry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCountry = new TableInfo("country", _columnsCountry, _foreignKeysCountry, _indicesCountry);
        final TableInfo _existingCountry = TableInfo.read(_db, "country");
        if (! _infoCountry.equals(_existingCountry)) {
          throw new IllegalStateException("Migration didn't properly handle country(com.pelvedor.swiftrydedriver.models.Country).\n"
                  + " Expected:\n" + _infoCountry + "\n"
                  + " Found:\n" + _existingCountry);
        }
      }
    }, "fb2dbaaa141f2b69a6ca457853b11e2b");
    // The file name comes from the configuration, which is Constants.DB_NAME as passed in
    // AppDatabase.getDatabase. The callback built above drives creation, opening and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These six names are the tables whose changes the tracker watches. A table left out here
    // would not notify observers when its rows change.
    return new InvalidationTracker(this, "user","driver_location","location","language","recommend","country");
  }

  @Override
  public void clearAllTables() {
    // Runs Room's main-thread check before the database is touched. The builder in AppDatabase
    // allows main-thread queries, and Room lets the call through in that case.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction. If any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back the whole clear.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `driver_location`");
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `language`");
      _db.execSQL("DELETE FROM `recommend`");
      _db.execSQL("DELETE FROM `country`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The finally block runs even after a failed clear. The checkpoint flushes the write-ahead
      // log into the main file. VACUUM, which SQLite refuses inside a transaction, runs only when
      // no outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DriverDao driverDao() {
    // The first check runs without the lock so the common case is fast. The second check inside
    // synchronized(this) stops two threads from each building a DriverDao_Impl. The other five
    // getters follow the same pattern.
    if (_driverDao != null) {
      return _driverDao;
    } else {
      synchronized(this) {
        if(_driverDao == null) {
          _driverDao = new DriverDao_Impl(this);
        }
        return _driverDao;
      }
    }
  }

  @Override
  public DriverLocationDao driverLocationDao() {
    if (_driverLocationDao != null) {
      return _driverLocationDao;
    } else {
      synchronized(this) {
        if(_driverLocationDao == null) {
          _driverLocationDao = new DriverLocationDao_Impl(this);
        }
        return _driverLocationDao;
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public LanguageDao languageDao() {
    if (_languageDao != null) {
      return _languageDao;
    } else {
      synchronized(this) {
        if(_languageDao == null) {
          _languageDao = new LanguageDao_Impl(this);
        }
        return _languageDao;
      }
    }
  }

  @Override
  public RecommendDao recommendDao() {
    if (_recommendDao != null) {
      return _recommendDao;
    } else {
      synchronized(this) {
        if(_recommendDao == null) {
          _recommendDao = new RecommendDao_Impl(this);
        }
        return _recommendDao;
      }
    }
  }

  @Override
  public CountryDao countryDao() {
    if (_countryDao != null) {
      return _countryDao;
    } else {
      synchronized(this) {
        if(_countryDao == null) {
          // Each DAO is given this database, so its queries and transactions go through the same
          // open helper as every other DAO.
          _countryDao = new CountryDao_Impl(this);
        }
        return _countryDao;
      }
    }
  }
}
