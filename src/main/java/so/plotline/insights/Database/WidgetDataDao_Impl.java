/*
 * Room data-access implementation for the widget_data table, where each row holds a
 * clientElementId, a string widgetData payload and an optional lastUpdated long. Inserts and the
 * bulk delete each run in their own transaction. The two reads run a one-shot query, map each
 * cursor row into a new WidgetData, and then close the cursor and release the pooled query in
 * finally blocks. The insertion adapter and the delete statement are built once in the constructor
 * and reused by every call.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class WidgetDataDao_Impl implements WidgetDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWidgetData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WidgetDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetData = new EntityInsertionAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a row that breaks a table constraint fail with an exception
        // instead of replacing the stored row. Bind positions 1 to 3 follow the column order
        // listed here.
        return "INSERT OR ABORT INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        // Each nullable field is bound as SQL NULL explicitly. lastUpdated is a boxed Long, so
        // null stays distinct from 0.
        if (value.clientElementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.clientElementId);
        }
        if (value.widgetData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.widgetData);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM widget_data";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final WidgetData... widgetData) {
    // All varargs entities go in one transaction. If any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back the whole batch, including rows already written in
    // this call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWidgetData.insert(widgetData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction. This returns it for later deleteAll calls even when the delete throws.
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
  public WidgetData getWidgetData(final String clientElementId) {
    final String _sql = "SELECT * FROM widget_data where clientElementId = ? LIMIT 1";
    // Reserves a pooled query with one argument slot; the release in finally hands it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as NULL. Because "= NULL" never matches in SQL, the query then finds no
    // row and the method returns null.
    if (clientElementId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientElementId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfWidgetData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final WidgetData _result;
      // Only the first row is read; when nothing matches, the result is null rather than an
      // exception.
      if(_cursor.moveToFirst()) {
        _result = new WidgetData();
        _result.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
        _result.widgetData = _cursor.getString(_cursorIndexOfWidgetData);
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _result.lastUpdated = null;
        } else {
          _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WidgetData> getAllWidgetData() {
    // GROUP BY clientElementId collapses duplicate ids to one row each. No aggregate is given, so
    // SQLite chooses which duplicate's widgetData and lastUpdated appear.
    final String _sql = "SELECT * FROM widget_data GROUP BY clientElementId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfWidgetData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      // Capacity is preset to the grouped row count. An empty table yields an empty list, never
      // null.
      final List<WidgetData> _result = new ArrayList<WidgetData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WidgetData _item;
        _item = new WidgetData();
        _item.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
        _item.widgetData = _cursor.getString(_cursorIndexOfWidgetData);
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _item.lastUpdated = null;
        } else {
          _item.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
