/*
 * Runs each StoryViewDao query against the RoomDatabase passed to the constructor. Writes bind
 * fields or arguments by position, binding nulls as SQL NULL, and run inside a transaction that is
 * committed only when the statement returns without throwing. Reads acquire a query from Room's
 * pool, map each cursor row into a new StoryView, and close the cursor and release the query in
 * finally blocks. The insertion adapter and the update statement are built once in the constructor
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of StoryViewDao; column names and bind order here must match the SQL
 * strings and StoryView fields exactly.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StoryViewDao_Impl implements StoryViewDao {
  // Database handle used for every query and transaction in this class.
  private final RoomDatabase __db;

  // Builds the INSERT SQL and binds one StoryView per row; OR ABORT makes a constraint violation
  // fail the statement with an exception.
  private final EntityInsertionAdapter __insertionAdapterOfStoryView;

  // One shared UPDATE statement; each use must pair acquire with release so the statement can be
  // handed out again.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStoryView;

  public StoryViewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoryView = new EntityInsertionAdapter<StoryView>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `storyview`(`storyId`,`last_viewed_slide_index`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoryView value) {
        // Positions 1 to 3 follow the column list in createQuery, and each boxed null field is
        // stored as NULL rather than a default value.
        if (value.storyId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.storyId);
        }
        if (value.lastViewedSlideIndex == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.lastViewedSlideIndex);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfUpdateStoryView = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholder order is slide index, timestamp, storyId, unlike the DAO method's
        // argument order, so updateStoryView binds storyId last at position 3.
        final String _query = "UPDATE storyview SET last_viewed_slide_index = ?, lastUpdated = ?  WHERE storyId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final StoryView... storyView) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts every element of the varargs array; an empty array inserts nothing but still
      // commits.
      __insertionAdapterOfStoryView.insert(storyView);
      __db.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, for example because one row aborted, ending
      // the transaction rolls back every row from this call.
      __db.endTransaction();
    }
  }

  @Override
  public void updateStoryView(final String storyId, final Integer lastViewedSlideIndex,
      final Long lastUpdated) {
    __db.assertNotSuspendingTransaction();
    // The positions bound below must match the placeholder order in createQuery, not the parameter
    // order.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStoryView.acquire();
    int _argIndex = 1;
    if (lastViewedSlideIndex == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastViewedSlideIndex);
    }
    _argIndex = 2;
    if (lastUpdated == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastUpdated);
    }
    _argIndex = 3;
    if (storyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, storyId);
    }
    __db.beginTransaction();
    try {
      // Affects zero rows when no row has this storyId, and the returned count is ignored, so a
      // missing story is not inserted here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends and even when the update throws, so the shared
      // statement is not left held.
      __preparedStmtOfUpdateStoryView.release(_stmt);
    }
  }

  @Override
  public List<StoryView> getAll() {
    final String _sql = "SELECT * FROM storyview";
    // Zero bind arguments because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before the loop; a renamed or missing column
      // throws here instead of returning wrong data.
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      // The list is presized to the cursor's row count.
      final List<StoryView> _result = new ArrayList<StoryView>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoryView _item;
        _item = new StoryView();
        _item.storyId = _cursor.getString(_cursorIndexOfStoryId);
        // The isNull check is needed because getInt returns 0 for NULL, which would turn an
        // unknown index into slide 0.
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _item.lastViewedSlideIndex = null;
        } else {
          _item.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _item.lastUpdated = null;
        } else {
          _item.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StoryView getStoryView(final String storyId) {
    final String _sql = "SELECT * FROM storyview where storyId = ? LIMIT 1";
    // One bind argument, matching the single placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (storyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final StoryView _result;
      // When no row matches, moveToFirst is false and null is returned; StoryViewUpdateTask treats
      // that null as a first view and inserts a row.
      if(_cursor.moveToFirst()) {
        _result = new StoryView();
        _result.storyId = _cursor.getString(_cursorIndexOfStoryId);
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _result.lastViewedSlideIndex = null;
        } else {
          _result.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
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
  public List<StoryView> getStoryViewWithStoryIds(final List<String> storyIdList) {
    // The SQL is built per call because the placeholder count depends on the list. For example,
    // three ids give "IN (?,?,?)", an argument count of 3 and bindings at positions 1 to 3.
    // storyIdList must be non-null because size() is called on it.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM storyview where storyId IN (");
    final int _inputSize = storyIdList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The IN list supplies every argument; the SQL has no other placeholders.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : storyIdList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      // The index advances for every element, including null ones, so each id stays aligned with
      // its placeholder. Duplicate ids still return each matching row only once.
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      // Rows are mapped the same way as in getAll, including the NULL checks.
      final List<StoryView> _result = new ArrayList<StoryView>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoryView _item_1;
        _item_1 = new StoryView();
        _item_1.storyId = _cursor.getString(_cursorIndexOfStoryId);
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _item_1.lastViewedSlideIndex = null;
        } else {
          _item_1.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _item_1.lastUpdated = null;
        } else {
          _item_1.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor and the query are released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
