/*
 * Implements RecommendDao on a RoomDatabase. The constructor builds an insert-or-replace adapter
 * for the id, name and isSelected columns and a delete adapter keyed on id. insert and delete each
 * run their adapter inside a transaction. getAllRecommend turns every row into a new
 * RecommendModel. Unlike the language table, isSelected is a primitive boolean here, so it is
 * never written or read as NULL.
 */
package com.pelvedor.swiftrydedriver.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.pelvedor.swiftrydedriver.models.RecommendModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the `recommend` table, holding RecommendModel rows keyed by the topic id.
 */
@SuppressWarnings("unchecked")
public class RecommendDao_Impl implements RecommendDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRecommendModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRecommendModel;

  public RecommendDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecommendModel = new EntityInsertionAdapter<RecommendModel>(__db) {
      @Override
      public String createQuery() {
        // Inserting a topic whose id is already stored overwrites its name and selection instead
        // of failing.
        return "INSERT OR REPLACE INTO `recommend`(`id`,`name`,`isSelected`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecommendModel value) {
        // Argument positions follow the column list: 1 id, 2 name, 3 isSelected.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // The boolean is stored as 1 or 0.
        final int _tmp;
        // A selected topic stores 1 and an unselected one stores 0.
        _tmp = value.isSelected() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__deletionAdapterOfRecommendModel = new EntityDeletionOrUpdateAdapter<RecommendModel>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on the topic id only.
        return "DELETE FROM `recommend` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecommendModel value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insert(RecommendModel recommendModel) {
    // setTransactionSuccessful runs only after the write succeeds; endTransaction in finally then
    // commits, or rolls back if the insert threw.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecommendModel.insert(recommendModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(RecommendModel recommendModel) {
    __db.beginTransaction();
    try {
      // Deletes the row with the model's id; the model's other fields play no part in the match.
      __deletionAdapterOfRecommendModel.handle(recommendModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RecommendModel> getAllRecommend() {
    final String _sql = "SELECT * FROM recommend";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("isSelected");
      // An empty table gives an empty list.
      final List<RecommendModel> _result = new ArrayList<RecommendModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecommendModel _item;
        _item = new RecommendModel();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final boolean _tmpIsSelected;
        final int _tmp;
        // Read with getInt and no NULL check, matching bind, which always writes 1 or 0.
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        // Any non-zero value reads back as true, so 1 gives true and 0 gives false.
        _tmpIsSelected = _tmp != 0;
        _item.setSelected(_tmpIsSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping a row throws, so the cursor and statement are always freed.
      _cursor.close();
      _statement.release();
    }
  }
}
