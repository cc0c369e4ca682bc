/*
 * Stores driver coordinates as rows of the `driver_location` table and reads them all back as
 * DriverLocationModel objects. The constructor builds an insert adapter and a shared delete-all
 * statement. insert and deleteAll each run inside a transaction that rolls back if the write
 * throws. getAllLocations copies every row into a new model and closes its cursor and query in a
 * finally block.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.pelvedor.swiftrydedriver.models.DriverLocationModel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DriverLocationDao_Impl implements DriverLocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDriverLocationModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DriverLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDriverLocationModel = new EntityInsertionAdapter<DriverLocationModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a pid of 0 into NULL before it is stored, while any other pid is
        // written as given. OR ABORT makes a conflicting pid raise a constraint error, which
        // escapes insert, so that transaction rolls back.
        return "INSERT OR ABORT INTO `driver_location`(`pid`,`latitude`,`longitude`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriverLocationModel value) {
        stmt.bindLong(1, value.getPid());
        // Latitude and longitude are bound as doubles without any null check.
        stmt.bindDouble(2, value.getLatitude());
        stmt.bindDouble(3, value.getLongitude());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM driver_location";
        return _query;
      }
    };
  }

  @Override
  public void insert(DriverLocationModel locationModel) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfDriverLocationModel.insert(locationModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released after endTransaction in
    // the finally block, so it is returned even if the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<DriverLocationModel> getAllLocations() {
    final String _sql = "SELECT * FROM driver_location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      // An empty table gives an empty list, not null.
      final List<DriverLocationModel> _result = new ArrayList<DriverLocationModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriverLocationModel _item;
        _item = new DriverLocationModel();
        final int _tmpPid;
        // pid is read with getInt with no isNull check, so the value read back is whatever the
        // table holds for that row.
        _tmpPid = _cursor.getInt(_cursorIndexOfPid);
        _item.setPid(_tmpPid);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
