/*
 * Implements AttributeDao on a RoomDatabase. Writes reuse a prebuilt insertion adapter or a shared
 * update statement inside a transaction. Reads acquire a RoomSQLiteQuery, bind arguments in
 * placeholder order, walk the Cursor into Attribute objects, and close the cursor and release the
 * query in finally blocks. Every method first asserts it is not inside a suspending transaction,
 * so calls must come from a blocking thread such as the AsyncTask worker in AttributeTask.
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
public final class AttributeDao_Impl implements AttributeDao {
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused by every insertAll call; it holds the INSERT text and the
   * binding of both columns.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAttribute;

  /**
   * Shared UPDATE statement: acquire hands out the compiled statement and release returns it, so
   * each use must pair the two, as updateAttribute does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAttribute;

  public AttributeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttribute = new EntityInsertionAdapter<Attribute>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row whose attributeName already exists fail with a constraint error
        // instead of replacing it, so new and existing names are written through different
        // methods.
        return "INSERT OR ABORT INTO `attributes`(`attributeName`,`attribute_value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Attribute value) {
        // Column positions follow the INSERT column list, with 1 for attributeName and 2 for
        // attribute_value; null fields are bound as SQL NULL.
        if (value.attributeName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.attributeName);
        }
        if (value.attributeValue == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.attributeValue);
        }
      }
    };
    this.__preparedStmtOfUpdateAttribute = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE attributes SET attribute_value = ? WHERE attributeName = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Attribute... attributes) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers every row, so if any insert aborts, none of the rows in this call are
    // kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttribute.insert(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAttribute(final String attributeName, final String attributeValue) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAttribute.acquire();
    // Parameters are numbered in SQL order, so the new value is bound at 1 and the name at 2, the
    // reverse of the method's argument order.
    int _argIndex = 1;
    if (attributeValue == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, attributeValue);
    }
    _argIndex = 2;
    if (attributeName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, attributeName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, whether the update succeeded or
      // threw.
      __preparedStmtOfUpdateAttribute.release(_stmt);
    }
  }

  @Override
  public List<Attribute> getAll() {
    final String _sql = "SELECT * FROM attributes";
    // The SQL has no placeholders, so the query is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up once by name and reused for each row; a missing column
      // throws.
      final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      // The list is presized to the row count, and an empty table gives an empty list, never null.
      final List<Attribute> _result = new ArrayList<Attribute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Attribute _item;
        _item = new Attribute();
        _item.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
        _item.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Attribute getAttribute(final String attributeName) {
    final String _sql = "SELECT * FROM attributes where attributeName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (attributeName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, attributeName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      final Attribute _result;
      // Only the first row is read, since the query has LIMIT 1. With no matching name the method
      // returns null, which AttributeTask uses to choose insert over update.
      if(_cursor.moveToFirst()) {
        _result = new Attribute();
        _result.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
        _result.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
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
  public List<Attribute> getAttributesWithNames(final List<String> attributeNameValues) {
    // The IN list length varies, so the SQL is built on each call with one placeholder per name;
    // for three names the text ends in IN (?,?,?) and three arguments are acquired.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM attributes where attributeName IN (");
    final int _inputSize = attributeNameValues.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Names are bound from index 1 upward in list order, so each value matches its placeholder;
    // null entries are bound as NULL.
    for (String _item : attributeNameValues) {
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
      final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      // Only names present in the table produce rows, so the result can be shorter than the input
      // list.
      final List<Attribute> _result = new ArrayList<Attribute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Attribute _item_1;
        _item_1 = new Attribute();
        _item_1.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
        _item_1.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
