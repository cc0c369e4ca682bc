/*
 * Implements LocationDao on a RoomDatabase. The constructor builds an insert-or-replace adapter
 * that binds a LocationObject's pid, locationArray, bearing, polylineString and arrivalTime, and
 * insert runs it inside a transaction. getLocation maps the first row of the `location` table back
 * into a new LocationObject, column by column.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.pelvedor.swiftrydedriver.models.LocationObject;

/**
 * Room DAO for the `location` table, holding the single LocationObject row.
 */
@SuppressWarnings("unchecked")
public class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLocationObject;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationObject = new EntityInsertionAdapter<LocationObject>(__db) {
      @Override
      public String createQuery() {
        // Every LocationObject carries the same pid, so OR REPLACE swaps out the stored row.
        return "INSERT OR REPLACE INTO `location`(`pid`,`locationArray`,`bearing`,`polylineString`,`arrivalTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationObject value) {
        // The public fields are read directly.
        stmt.bindLong(1, value.pid);
        // Each string column gets SQL NULL when its field is null, so a partly filled object is
        // stored and read back with the same nulls.
        if (value.locationArray == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.locationArray);
        }
        if (value.bearing == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.bearing);
        }
        if (value.polylineString == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.polylineString);
        }
        if (value.arrivalTime == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.arrivalTime);
        }
      }
    };
  }

  @Override
  public void insert(LocationObject locationObject) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back, leaving the previously stored row in place.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationObject.insert(locationObject);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LocationObject getLocation() {
    final String _sql = "SELECT * FROM location LIMIT 1";
    // No placeholders, so zero bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are found by name, so the column order of SELECT * does not matter; a missing
      // column throws.
      final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
      final int _cursorIndexOfLocationArray = _cursor.getColumnIndexOrThrow("locationArray");
      final int _cursorIndexOfBearing = _cursor.getColumnIndexOrThrow("bearing");
      final int _cursorIndexOfPolylineString = _cursor.getColumnIndexOrThrow("polylineString");
      final int _cursorIndexOfArrivalTime = _cursor.getColumnIndexOrThrow("arrivalTime");
      final LocationObject _result;
      // An empty table gives null.
      if(_cursor.moveToFirst()) {
        _result = new LocationObject();
        // With LIMIT 1 at most one row is read, and it fills every field of the result.
        _result.pid = _cursor.getInt(_cursorIndexOfPid);
        _result.locationArray = _cursor.getString(_cursorIndexOfLocationArray);
        _result.bearing = _cursor.getString(_cursorIndexOfBearing);
        _result.polylineString = _cursor.getString(_cursorIndexOfPolylineString);
        _result.arrivalTime = _cursor.getString(_cursorIndexOfArrivalTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on every path, including the empty-table case that returns null.
      _cursor.close();
      _statement.release();
    }
  }
}
