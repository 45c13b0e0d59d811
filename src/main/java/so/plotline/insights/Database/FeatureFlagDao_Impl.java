/*
 * Implements FeatureFlagDao against the feature_flags table: it inserts rows, overwrites the
 * columns of one row by featureFlagId, and reads one row by that id. Writes bind values into an
 * insertion adapter or a shared update statement, both built once in the constructor. Each write
 * runs in a transaction that commits only if the statement completes. The Boolean inTargetGroup is
 * stored as an integer, 1 for true and 0 for false, with null kept as SQL NULL, and is read back
 * as true for any nonzero value.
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

@SuppressWarnings("unchecked")
public final class FeatureFlagDao_Impl implements FeatureFlagDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFeatureFlagData;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFeatureFlag;

  public FeatureFlagDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeatureFlagData = new EntityInsertionAdapter<FeatureFlagData>(__db) {
      @Override
      public String createQuery() {
        // featureFlagId is the primary key, so inserting an id that already exists aborts and
        // throws, and the whole insertAll batch is rolled back.
        return "INSERT OR ABORT INTO `feature_flags`(`featureFlagId`,`key`,`inTargetGroup`,`experimentType`,`variantId`,`payload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeatureFlagData value) {
        if (value.featureFlagId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.featureFlagId);
        }
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        final Integer _tmp;
        // Example: Boolean.TRUE binds 1, Boolean.FALSE binds 0, and null binds NULL.
        _tmp = value.inTargetGroup == null ? null : (value.inTargetGroup ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.experimentType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.experimentType);
        }
        if (value.variantId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.variantId);
        }
        if (value.payload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.payload);
        }
      }
    };
    this.__preparedStmtOfUpdateFeatureFlag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // featureFlagId is bound last, at index 6, after updateFeatureFlag binds the five SET
        // values in this order. A missing or null id changes no row and raises no error.
        final String _query = "UPDATE feature_flags SET `key` = ?, inTargetGroup = ?, experimentType = ?, variantId = ?, payload = ? WHERE featureFlagId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final FeatureFlagData... featureFlagData) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole batch: a throwing insert skips setTransactionSuccessful, so
    // endTransaction discards every row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeatureFlagData.insert(featureFlagData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFeatureFlag(final String featureFlagId, final String key,
      final Boolean inTargetGroup, final String experimentType, final String variantId,
      final String payload) {
    __db.assertNotSuspendingTransaction();
    // Takes the compiled UPDATE held by this DAO rather than compiling the SQL text on each call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFeatureFlag.acquire();
    int _argIndex = 1;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    _argIndex = 2;
    final Integer _tmp;
    _tmp = inTargetGroup == null ? null : (inTargetGroup ? 1 : 0);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    if (experimentType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, experimentType);
    }
    _argIndex = 4;
    if (variantId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, variantId);
    }
    _argIndex = 5;
    if (payload == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, payload);
    }
    _argIndex = 6;
    if (featureFlagId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, featureFlagId);
    }
    // release sits in finally so the shared statement is handed back even if execution throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFeatureFlag.release(_stmt);
    }
  }

  /**
   * Returns the matching row or null; a null id binds NULL, which matches no row.
   */
  @Override
  public FeatureFlagData getFeatureFlag(final String featureFlagId) {
    final String _sql = "SELECT * FROM feature_flags where featureFlagId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (featureFlagId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, featureFlagId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfFeatureFlagId = CursorUtil.getColumnIndexOrThrow(_cursor, "featureFlagId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfInTargetGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "inTargetGroup");
      final int _cursorIndexOfExperimentType = CursorUtil.getColumnIndexOrThrow(_cursor, "experimentType");
      final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final FeatureFlagData _result;
      // moveToFirst is false on an empty result, which selects the null return.
      if(_cursor.moveToFirst()) {
        _result = new FeatureFlagData();
        _result.featureFlagId = _cursor.getString(_cursorIndexOfFeatureFlagId);
        _result.key = _cursor.getString(_cursorIndexOfKey);
        final Integer _tmp;
        // isNull is checked first so that an absent value stays null instead of being read as a
        // number.
        if (_cursor.isNull(_cursorIndexOfInTargetGroup)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfInTargetGroup);
        }
        // Example: a stored 0 reads false, 1 or 2 read true, and NULL reads null.
        _result.inTargetGroup = _tmp == null ? null : _tmp != 0;
        _result.experimentType = _cursor.getString(_cursorIndexOfExperimentType);
        _result.variantId = _cursor.getString(_cursorIndexOfVariantId);
        _result.payload = _cursor.getString(_cursorIndexOfPayload);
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
