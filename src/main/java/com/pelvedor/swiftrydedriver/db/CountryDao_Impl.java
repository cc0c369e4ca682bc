/*
 * Turns Country objects into rows of the `country` table and back. insert writes through one
 * prepared insertion adapter inside a transaction. getCountry reads the first row and copies its
 * columns onto a new Country, looking each column up by name.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.pelvedor.swiftrydedriver.models.Country;

/**
 * Room DAO for the `country` table, holding the single picked Country row.
 */
@SuppressWarnings("unchecked")
public class CountryDao_Impl implements CountryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCountry;

  public CountryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter prepares the insert statement once and rebinds its five slots for each Country
    // passed in.
    this.__insertionAdapterOfCountry = new EntityInsertionAdapter<Country>(__db) {
      @Override
      public String createQuery() {
        // Every Country carries the same pid, so OR REPLACE swaps out the stored pick.
        return "INSERT OR REPLACE INTO `country`(`pid`,`name`,`dial_code`,`country_code`,`flag`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Country value) {
        stmt.bindLong(1, value.getPid());
        // Each text column is bound as SQL NULL when its getter returns null, because bindString
        // cannot take null.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDial_code() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDial_code());
        }
        if (value.getCountry_code() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCountry_code());
        }
        if (value.getFlag() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFlag());
        }
      }
    };
  }

  @Override
  public void insert(Country country) {
    // The insert runs in its own transaction, so the row is written whole or not at all.
    // endTransaction in finally commits only if setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCountry.insert(country);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Country getCountry() {
    final String _sql = "SELECT * FROM country LIMIT 1";
    // The query takes no arguments, hence 0 bind slots. The pooled statement is released in the
    // finally block along with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter.
      // getColumnIndexOrThrow throws if a named column is missing from the table.
      final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDialCode = _cursor.getColumnIndexOrThrow("dial_code");
      final int _cursorIndexOfCountryCode = _cursor.getColumnIndexOrThrow("country_code");
      final int _cursorIndexOfFlag = _cursor.getColumnIndexOrThrow("flag");
      final Country _result;
      // Until a country has been picked the table is empty and this returns null.
      if(_cursor.moveToFirst()) {
        _result = new Country();
        final int _tmpPid;
        _tmpPid = _cursor.getInt(_cursorIndexOfPid);
        _result.setPid(_tmpPid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpDial_code;
        _tmpDial_code = _cursor.getString(_cursorIndexOfDialCode);
        _result.setDial_code(_tmpDial_code);
        final String _tmpCountry_code;
        _tmpCountry_code = _cursor.getString(_cursorIndexOfCountryCode);
        _result.setCountry_code(_tmpCountry_code);
        final String _tmpFlag;
        _tmpFlag = _cursor.getString(_cursorIndexOfFlag);
        _result.setFlag(_tmpFlag);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
