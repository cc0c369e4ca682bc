/*
 * Keeps driver records in the `user` table of a Room database and reads them back as DriverModel
 * objects. The constructor builds three reusable statement holders: an insert-or-replace adapter
 * that binds 23 columns, a delete adapter keyed on pid, and a shared statement that empties the
 * table. Each write method runs inside a transaction that commits only if no exception escapes the
 * write. Each read method builds a RoomSQLiteQuery, looks up column positions by name once, and
 * copies row values into new DriverModel objects, turning SQL NULL into Java null for boxed
 * numeric fields. Every read closes its cursor and releases its query in a finally block, so both
 * are freed even when mapping throws.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.pelvedor.swiftrydedriver.models.DriverModel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DriverDao_Impl implements DriverDao {
  /**
   * Every adapter and statement built in the constructor is tied to this database, and all
   * transactions begin and end on it.
   */
  private final RoomDatabase __db;

  /**
   * Declared with a raw type but built as an adapter for DriverModel, which is what the
   * unchecked-warning suppression on the class covers.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDriverModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDriverModel;

  /**
   * Holds one compiled DELETE that deleteAll borrows through acquire and must hand back through
   * release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DriverDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column list in the query and the bind indices must stay in step: column n of the list is
    // filled by the bind call with index n, so adding or moving a column means changing both.
    this.__insertionAdapterOfDriverModel = new EntityInsertionAdapter<DriverModel>(__db) {
      @Override
      public String createQuery() {
        // Under OR REPLACE, a new row that collides with an existing row on a unique or primary
        // key replaces that row instead of failing. Saving the same driver twice therefore keeps
        // one row rather than raising a constraint error.
        return "INSERT OR REPLACE INTO `user`(`pid`,`secret_key`,`id`,`firstname`,`lastname`,`image`,`mobile`,`email`,`country_id`,`state_id`,`city_id`,`country_name`,`state_name`,`city_name`,`vehicle_type_id`,`vehicle_type`,`location`,`postal_code`,`gender`,`carImage`,`carNumberPlate`,`referral_code`,`online_status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriverModel value) {
        // Unlike the other 22 columns, pid is bound with no null check and is passed as given. A
        // pid of 0 is stored as 0 and is not turned into NULL the way the location insert does it.
        stmt.bindLong(1, value.getPid());
        // Each field whose getter can return null is checked first, so an absent value is stored
        // as SQL NULL through bindNull rather than passed to a typed bind call.
        if (value.getSecret_key() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSecret_key());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          // Stored as an integer through bindLong, and read back in full through getLong into a
          // Long.
          stmt.bindLong(3, value.getId());
        }
        if (value.getFirstname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFirstname());
        }
        if (value.getLastname() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastname());
        }
        if (value.getImage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getImage());
        }
        if (value.getMobile() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMobile());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEmail());
        }
        if (value.getCountry_id() == null) {
          stmt.bindNull(9);
        } else {
          // The country, state and city ids are stored with bindLong. On read they come back
          // through getInt into Integer fields.
          stmt.bindLong(9, value.getCountry_id());
        }
        if (value.getState_id() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getState_id());
        }
        if (value.getCity_id() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getCity_id());
        }
        if (value.getCountry_name() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCountry_name());
        }
        if (value.getState_name() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getState_name());
        }
        if (value.getCity_name() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCity_name());
        }
        if (value.getVehicle_type_id() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getVehicle_type_id());
        }
        if (value.getVehicle_type() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getVehicle_type());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLocation());
        }
        if (value.getPostal_code() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getPostal_code());
        }
        if (value.getGender() == null) {
          stmt.bindNull(19);
        } else {
          // Gender is stored as an integer column, and a null value stays NULL rather than
          // becoming 0.
          stmt.bindLong(19, value.getGender());
        }
        if (value.getCarImage() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getCarImage());
        }
        if (value.getCarNumberPlate() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getCarNumberPlate());
        }
        if (value.getReferral_code() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getReferral_code());
        }
        if (value.getOnline_status() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getOnline_status());
        }
      }
    };
    // The delete statement matches only pid, so every other field of the model passed in is
    // ignored. A model whose pid matches no row deletes nothing and does not raise an error.
    this.__deletionAdapterOfDriverModel = new EntityDeletionOrUpdateAdapter<DriverModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user` WHERE `pid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriverModel value) {
        stmt.bindLong(1, value.getPid());
      }
    };
    // The DELETE is compiled once and reused by each deleteAll call instead of being prepared
    // again every time.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user";
        return _query;
      }
    };
  }

  @Override
  public void insertOrReplaceUser(DriverModel user) {
    // If the insert throws, setTransactionSuccessful is never reached, so endTransaction in the
    // finally block rolls the write back instead of committing it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDriverModel.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DriverModel user) {
    __db.beginTransaction();
    try {
      // handle runs the pid-keyed DELETE. The count of removed rows it returns is not used here.
      __deletionAdapterOfDriverModel.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction starts and released only after
    // endTransaction, in the finally block, so it goes back to the shared holder even when the
    // delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Running this on an empty table removes nothing and still commits. The number of deleted
      // rows is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<DriverModel> getAllUsers() {
    // Selects every column of every row, with no ordering, so the list follows whatever order
    // SQLite returns.
    final String _sql = "SELECT * FROM user";
    // The 0 is the number of bound arguments, because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are found by name once, before the loop, rather than for each row.
      // getColumnIndexOrThrow throws if the table lacks a named column, so renaming a column in
      // the entity without renaming it here fails on the first read.
      final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
      final int _cursorIndexOfSecretKey = _cursor.getColumnIndexOrThrow("secret_key");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFirstname = _cursor.getColumnIndexOrThrow("firstname");
      final int _cursorIndexOfLastname = _cursor.getColumnIndexOrThrow("lastname");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfCountryId = _cursor.getColumnIndexOrThrow("country_id");
      final int _cursorIndexOfStateId = _cursor.getColumnIndexOrThrow("state_id");
      final int _cursorIndexOfCityId = _cursor.getColumnIndexOrThrow("city_id");
      final int _cursorIndexOfCountryName = _cursor.getColumnIndexOrThrow("country_name");
      final int _cursorIndexOfStateName = _cursor.getColumnIndexOrThrow("state_name");
      final int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
      final int _cursorIndexOfVehicleTypeId = _cursor.getColumnIndexOrThrow("vehicle_type_id");
      final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicle_type");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postal_code");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
      final int _cursorIndexOfCarImage = _cursor.getColumnIndexOrThrow("carImage");
      final int _cursorIndexOfCarNumberPlate = _cursor.getColumnIndexOrThrow("carNumberPlate");
      final int _cursorIndexOfReferralCode = _cursor.getColumnIndexOrThrow("referral_code");
      final int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("online_status");
      // The list is sized from the row count. An empty table gives an empty list, never null.
      final List<DriverModel> _result = new ArrayList<DriverModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriverModel _item;
        _item = new DriverModel();
        final int _tmpPid;
        // pid is read with getInt and no isNull check, which matches the insert side binding it
        // without a null check.
        _tmpPid = _cursor.getInt(_cursorIndexOfPid);
        _item.setPid(_tmpPid);
        final String _tmpSecret_key;
        // String columns need no isNull check, because getString returns null for a NULL column,
        // which the setter receives as is.
        _tmpSecret_key = _cursor.getString(_cursorIndexOfSecretKey);
        _item.setSecret_key(_tmpSecret_key);
        final Long _tmpId;
        // Boxed numeric columns are checked with isNull first, because getLong or getInt on a NULL
        // column returns 0. Without this check an absent id would come back as 0 instead of null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpFirstname;
        _tmpFirstname = _cursor.getString(_cursorIndexOfFirstname);
        _item.setFirstname(_tmpFirstname);
        final String _tmpLastname;
        _tmpLastname = _cursor.getString(_cursorIndexOfLastname);
        _item.setLastname(_tmpLastname);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _item.setImage(_tmpImage);
        final String _tmpMobile;
        _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
        _item.setMobile(_tmpMobile);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _item.setEmail(_tmpEmail);
        final Integer _tmpCountry_id;
        if (_cursor.isNull(_cursorIndexOfCountryId)) {
          _tmpCountry_id = null;
        } else {
          _tmpCountry_id = _cursor.getInt(_cursorIndexOfCountryId);
        }
        _item.setCountry_id(_tmpCountry_id);
        final Integer _tmpState_id;
        if (_cursor.isNull(_cursorIndexOfStateId)) {
          _tmpState_id = null;
        } else {
          _tmpState_id = _cursor.getInt(_cursorIndexOfStateId);
        }
        _item.setState_id(_tmpState_id);
        final Integer _tmpCity_id;
        if (_cursor.isNull(_cursorIndexOfCityId)) {
          _tmpCity_id = null;
        } else {
          _tmpCity_id = _cursor.getInt(_cursorIndexOfCityId);
        }
        _item.setCity_id(_tmpCity_id);
        final String _tmpCountry_name;
        _tmpCountry_name = _cursor.getString(_cursorIndexOfCountryName);
        _item.setCountry_name(_tmpCountry_name);
        final String _tmpState_name;
        _tmpState_name = _cursor.getString(_cursorIndexOfStateName);
        _item.setState_name(_tmpState_name);
        final String _tmpCity_name;
        _tmpCity_name = _cursor.getString(_cursorIndexOfCityName);
        _item.setCity_name(_tmpCity_name);
        final Integer _tmpVehicle_type_id;
        if (_cursor.isNull(_cursorIndexOfVehicleTypeId)) {
          _tmpVehicle_type_id = null;
        } else {
          _tmpVehicle_type_id = _cursor.getInt(_cursorIndexOfVehicleTypeId);
        }
        _item.setVehicle_type_id(_tmpVehicle_type_id);
        final String _tmpVehicle_type;
        _tmpVehicle_type = _cursor.getString(_cursorIndexOfVehicleType);
        _item.setVehicle_type(_tmpVehicle_type);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        _item.setLocation(_tmpLocation);
        final String _tmpPostal_code;
        _tmpPostal_code = _cursor.getString(_cursorIndexOfPostalCode);
        _item.setPostal_code(_tmpPostal_code);
        final Integer _tmpGender;
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmpGender = null;
        } else {
          _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        }
        _item.setGender(_tmpGender);
        final String _tmpCarImage;
        _tmpCarImage = _cursor.getString(_cursorIndexOfCarImage);
        _item.setCarImage(_tmpCarImage);
        final String _tmpCarNumberPlate;
        _tmpCarNumberPlate = _cursor.getString(_cursorIndexOfCarNumberPlate);
        _item.setCarNumberPlate(_tmpCarNumberPlate);
        final String _tmpReferral_code;
        _tmpReferral_code = _cursor.getString(_cursorIndexOfReferralCode);
        _item.setReferral_code(_tmpReferral_code);
        final Integer _tmpOnline_status;
        if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
          _tmpOnline_status = null;
        } else {
          _tmpOnline_status = _cursor.getInt(_cursorIndexOfOnlineStatus);
        }
        _item.setOnline_status(_tmpOnline_status);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DriverModel getUserById(long driver_id) {
    // The lookup matches the `id` column, not the pid column that the delete adapter uses as its
    // key.
    final String _sql = "select * from user where id = ?";
    // One argument slot is reserved. SQLite numbers its parameters from 1, so driver_id is bound
    // at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, driver_id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The same name-based column lookup as getAllUsers, done once before the single row is read.
      final int _cursorIndexOfPid = _cursor.getColumnIndexOrThrow("pid");
      final int _cursorIndexOfSecretKey = _cursor.getColumnIndexOrThrow("secret_key");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFirstname = _cursor.getColumnIndexOrThrow("firstname");
      final int _cursorIndexOfLastname = _cursor.getColumnIndexOrThrow("lastname");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfCountryId = _cursor.getColumnIndexOrThrow("country_id");
      final int _cursorIndexOfStateId = _cursor.getColumnIndexOrThrow("state_id");
      final int _cursorIndexOfCityId = _cursor.getColumnIndexOrThrow("city_id");
      final int _cursorIndexOfCountryName = _cursor.getColumnIndexOrThrow("country_name");
      final int _cursorIndexOfStateName = _cursor.getColumnIndexOrThrow("state_name");
      final int _cursorIndexOfCityName = _cursor.getColumnIndexOrThrow("city_name");
      final int _cursorIndexOfVehicleTypeId = _cursor.getColumnIndexOrThrow("vehicle_type_id");
      final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicle_type");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfPostalCode = _cursor.getColumnIndexOrThrow("postal_code");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
      final int _cursorIndexOfCarImage = _cursor.getColumnIndexOrThrow("carImage");
      final int _cursorIndexOfCarNumberPlate = _cursor.getColumnIndexOrThrow("carNumberPlate");
      final int _cursorIndexOfReferralCode = _cursor.getColumnIndexOrThrow("referral_code");
      final int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("online_status");
      final DriverModel _result;
      // Only the first matching row is mapped. If several rows share this id, the rest are
      // ignored.
      if(_cursor.moveToFirst()) {
        _result = new DriverModel();
        final int _tmpPid;
        // Row-to-model mapping follows the same rules as getAllUsers: strings are copied as read,
        // and boxed numbers are null-checked first.
        _tmpPid = _cursor.getInt(_cursorIndexOfPid);
        _result.setPid(_tmpPid);
        final String _tmpSecret_key;
        _tmpSecret_key = _cursor.getString(_cursorIndexOfSecretKey);
        _result.setSecret_key(_tmpSecret_key);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpFirstname;
        _tmpFirstname = _cursor.getString(_cursorIndexOfFirstname);
        _result.setFirstname(_tmpFirstname);
        final String _tmpLastname;
        _tmpLastname = _cursor.getString(_cursorIndexOfLastname);
        _result.setLastname(_tmpLastname);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.setImage(_tmpImage);
        final String _tmpMobile;
        _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
        _result.setMobile(_tmpMobile);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final Integer _tmpCountry_id;
        if (_cursor.isNull(_cursorIndexOfCountryId)) {
          _tmpCountry_id = null;
        } else {
          _tmpCountry_id = _cursor.getInt(_cursorIndexOfCountryId);
        }
        _result.setCountry_id(_tmpCountry_id);
        final Integer _tmpState_id;
        if (_cursor.isNull(_cursorIndexOfStateId)) {
          _tmpState_id = null;
        } else {
          _tmpState_id = _cursor.getInt(_cursorIndexOfStateId);
        }
        _result.setState_id(_tmpState_id);
        final Integer _tmpCity_id;
        if (_cursor.isNull(_cursorIndexOfCityId)) {
          _tmpCity_id = null;
        } else {
          _tmpCity_id = _cursor.getInt(_cursorIndexOfCityId);
        }
        _result.setCity_id(_tmpCity_id);
        final String _tmpCountry_name;
        _tmpCountry_name = _cursor.getString(_cursorIndexOfCountryName);
        _result.setCountry_name(_tmpCountry_name);
        final String _tmpState_name;
        _tmpState_name = _cursor.getString(_cursorIndexOfStateName);
        _result.setState_name(_tmpState_name);
        final String _tmpCity_name;
        _tmpCity_name = _cursor.getString(_cursorIndexOfCityName);
        _result.setCity_name(_tmpCity_name);
        final Integer _tmpVehicle_type_id;
        if (_cursor.isNull(_cursorIndexOfVehicleTypeId)) {
          _tmpVehicle_type_id = null;
        } else {
          _tmpVehicle_type_id = _cursor.getInt(_cursorIndexOfVehicleTypeId);
        }
        _result.setVehicle_type_id(_tmpVehicle_type_id);
        final String _tmpVehicle_type;
        _tmpVehicle_type = _cursor.getString(_cursorIndexOfVehicleType);
        _result.setVehicle_type(_tmpVehicle_type);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        _result.setLocation(_tmpLocation);
        final String _tmpPostal_code;
        _tmpPostal_code = _cursor.getString(_cursorIndexOfPostalCode);
        _result.setPostal_code(_tmpPostal_code);
        final Integer _tmpGender;
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmpGender = null;
        } else {
          _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        }
        _result.setGender(_tmpGender);
        final String _tmpCarImage;
        _tmpCarImage = _cursor.getString(_cursorIndexOfCarImage);
        _result.setCarImage(_tmpCarImage);
        final String _tmpCarNumberPlate;
        _tmpCarNumberPlate = _cursor.getString(_cursorIndexOfCarNumberPlate);
        _result.setCarNumberPlate(_tmpCarNumberPlate);
        final String _tmpReferral_code;
        _tmpReferral_code = _cursor.getString(_cursorIndexOfReferralCode);
        _result.setReferral_code(_tmpReferral_code);
        final Integer _tmpOnline_status;
        if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
          _tmpOnline_status = null;
        } else {
          _tmpOnline_status = _cursor.getInt(_cursorIndexOfOnlineStatus);
        }
        _result.setOnline_status(_tmpOnline_status);
      } else {
        // No row with this id gives null rather than an empty model, so callers must check for
        // null before using the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countUser() {
    // Counts every row in the table, whatever its content.
    final String _sql = "SELECT COUNT(*) from user";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) produces exactly one row, so the fallback of 0 only applies if the cursor
      // unexpectedly has no rows. An empty table reaches the first branch and reads 0 there.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
