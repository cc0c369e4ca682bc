/*
 * Implements LanguageDao on a RoomDatabase. The constructor builds an insert-or-replace adapter
 * and a delete-by-id adapter, each holding its SQL and the way a LanguageModel is bound to
 * statement arguments. insert and delete run their adapter inside a database transaction.
 * getAllLanguages reads every row through a cursor into new LanguageModel objects.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.pelvedor.swiftrydedriver.models.LanguageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the `language` table, holding LanguageModel rows keyed by the language id.
 */
@SuppressWarnings("unchecked")
public class LanguageDao_Impl implements LanguageDao {
  /**
   * The database that both adapters and the query run on.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLanguageModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLanguageModel;

  public LanguageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLanguageModel = new EntityInsertionAdapter<LanguageModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `language`(`id`,`name`,`symbol`,`isSelected`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageModel value) {
        // Argument positions are 1-based and follow the column list of createQuery: 1 id, 2 name,
        // 3 symbol, 4 isSelected.
        stmt.bindLong(1, value.getId());
        // A null name or symbol is written as SQL NULL, so getAllLanguages reads it back as null.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getSymbol() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSymbol());
        }
        // The Boolean is stored as 1 or 0, or NULL when it is null.
        final Integer _tmp;
        // For example, TRUE binds 1 and FALSE binds 0, and getAllLanguages reverses the mapping.
        _tmp = value.isSelected() == null ? null : (value.isSelected() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__deletionAdapterOfLanguageModel = new EntityDeletionOrUpdateAdapter<LanguageModel>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on the language id only.
        return "DELETE FROM `language` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageModel value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insert(LanguageModel languageModel) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back; the transaction is never left open.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLanguageModel.insert(languageModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(LanguageModel languageModel) {
    __db.beginTransaction();
    try {
      // Runs the DELETE for the model's id; a model whose id is not stored deletes nothing.
      __deletionAdapterOfLanguageModel.handle(languageModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LanguageModel> getAllLanguages() {
    final String _sql = "SELECT * FROM language";
    // Zero bind arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved by name once, before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfSymbol = _cursor.getColumnIndexOrThrow("symbol");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("isSelected");
      // Sized to the row count; an empty table gives an empty list, not null.
      final List<LanguageModel> _result = new ArrayList<LanguageModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LanguageModel _item;
        _item = new LanguageModel();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpSymbol;
        _tmpSymbol = _cursor.getString(_cursorIndexOfSymbol);
        _item.setSymbol(_tmpSymbol);
        final Boolean _tmpIsSelected;
        final Integer _tmp;
        // NULL is checked first so an unset selection stays null instead of being read as a
        // number.
        if (_cursor.isNull(_cursorIndexOfIsSelected)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        }
        // Any non-zero value counts as true: 1 gives true and 0 gives false.
        _tmpIsSelected = _tmp == null ? null : _tmp != 0;
        _item.setSelected(_tmpIsSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
