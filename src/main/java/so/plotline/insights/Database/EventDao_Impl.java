/*
 * Implements EventDao against the events table on a RoomDatabase: it inserts rows, updates one row
 * by eventName, and reads all rows, one row by name, or the rows whose names are in a list. The
 * constructor builds an insertion adapter and a shared update statement once. Each write method
 * binds its values into one of them and runs it inside a transaction that commits only if the
 * statement completes. Read methods bind arguments into a pooled RoomSQLiteQuery and map each
 * cursor row to an Event, looking up column indices by name. They close the cursor and release the
 * query in finally blocks.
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

@SuppressWarnings("unchecked")
public final class EventDao_Impl implements EventDao {
  /**
   * Database handle used by the adapter, the shared update statement and every query; each
   * transaction here begins and ends on it.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor; its bind method fills the six insert placeholders in the same
   * order as the column list.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEvent;

  /**
   * Compiled UPDATE kept for reuse between calls; updateEvent hands it back with release after
   * each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateEvent;

  public EventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a constraint violation, such as a duplicate key, throw; insertAll
        // then skips setTransactionSuccessful, so endTransaction rolls back the whole batch.
        return "INSERT OR ABORT INTO `events`(`eventName`,`count`,`first_used`,`last_used`,`timestamps`,`properties`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Each nullable field is bound as SQL NULL when absent; positions 1 to 6 must stay aligned
        // with the column list in createQuery.
        if (value.eventName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.eventName);
        }
        if (value.count == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.count);
        }
        if (value.firstUsed == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.firstUsed);
        }
        if (value.lastUsed == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.lastUsed);
        }
        if (value.timestamps == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.timestamps);
        }
        if (value.properties == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.properties);
        }
      }
    };
    this.__preparedStmtOfUpdateEvent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter order is count, last_used, timestamps, properties, then the eventName key, and
        // updateEvent binds indices 1 to 5 in that order. first_used is not in the SET list, so an
        // update keeps the value written at insert.
        final String _query = "UPDATE events SET count = ?, last_used = ?, timestamps = ?, properties = ? WHERE eventName = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Event... events) {
    // Room's check against calling this blocking method from within a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // All events go in one transaction: if any insert throws, setTransactionSuccessful is skipped
    // and endTransaction in finally rolls every row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the counters of the row matched by eventName. If no row has that name, or eventName
   * is null (= NULL matches nothing in SQL), no row changes and no error is raised.
   */
  @Override
  public void updateEvent(final String eventName, final Integer count, final Long lastUpdated,
      final String timestamps, final String properties) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEvent.acquire();
    int _argIndex = 1;
    // The Integer count is bound as a long; a null count writes SQL NULL.
    if (count == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, count);
    }
    _argIndex = 2;
    if (lastUpdated == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastUpdated);
    }
    _argIndex = 3;
    if (timestamps == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, timestamps);
    }
    _argIndex = 4;
    if (properties == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, properties);
    }
    _argIndex = 5;
    if (eventName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventName);
    }
    // The update runs in its own transaction, and release is in finally, so the shared statement
    // is returned even if execution throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateEvent.release(_stmt);
    }
  }

  /**
   * Loads every row of events into a list; an empty table gives an empty list, not null.
   */
  @Override
  public List<Event> getAll() {
    final String _sql = "SELECT * FROM events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor starts before the first row, which is why the loop below advances with moveToNext
    // before reading.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Indices are resolved by name once, before the loop, and throw if the result lacks one of
      // these columns.
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        // Numeric columns are tested with isNull first so that a NULL column leaves the boxed
        // field null instead of reading a number.
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _item.count = null;
        } else {
          _item.count = _cursor.getInt(_cursorIndexOfCount);
        }
        if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
          _item.firstUsed = null;
        } else {
          _item.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
        }
        if (_cursor.isNull(_cursorIndexOfLastUsed)) {
          _item.lastUsed = null;
        } else {
          _item.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        }
        _item.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
        _item.properties = _cursor.getString(_cursorIndexOfProperties);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose eventName equals the argument, or null when none matches. A null
   * name binds SQL NULL, which matches no row, so it also yields null.
   */
  @Override
  public Event getEvent(final String eventName) {
    final String _sql = "SELECT * FROM events where eventName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (eventName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final Event _result;
      // moveToFirst is false on an empty result, which selects the null return.
      if(_cursor.moveToFirst()) {
        _result = new Event();
        _result.eventName = _cursor.getString(_cursorIndexOfEventName);
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _result.count = null;
        } else {
          _result.count = _cursor.getInt(_cursorIndexOfCount);
        }
        if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
          _result.firstUsed = null;
        } else {
          _result.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
        }
        if (_cursor.isNull(_cursorIndexOfLastUsed)) {
          _result.lastUsed = null;
        } else {
          _result.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        }
        _result.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
        _result.properties = _cursor.getString(_cursorIndexOfProperties);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Builds the IN list at call time with one placeholder per element. For example, three names
   * give IN (?,?,?) and a query with 3 arguments, bound at indices 1 to 3 in list order. A null
   * list throws at size(), and a null element binds NULL, which matches no row.
   */
  @Override
  public List<Event> getEventsWithNames(final List<String> eventNameValues) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM events where eventName IN (");
    final int _inputSize = eventNameValues.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : eventNameValues) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      // Without ORDER BY, rows come back in the order SQLite returns them, not in list order, and
      // a name with no stored row adds nothing.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item_1;
        _item_1 = new Event();
        _item_1.eventName = _cursor.getString(_cursorIndexOfEventName);
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _item_1.count = null;
        } else {
          _item_1.count = _cursor.getInt(_cursorIndexOfCount);
        }
        if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
          _item_1.firstUsed = null;
        } else {
          _item_1.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
        }
        if (_cursor.isNull(_cursorIndexOfLastUsed)) {
          _item_1.lastUsed = null;
        } else {
          _item_1.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        }
        _item_1.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
        _item_1.properties = _cursor.getString(_cursorIndexOfProperties);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
