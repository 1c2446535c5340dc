/*
 * Stores, reads and deletes DeprecatedProfile rows in the Profile table of a RoomDatabase, with
 * updates, deletes and lookups keyed on the `sn` column. The constructor builds one insertion
 * adapter, one update adapter and three reusable single statements, all on the same database.
 * Every write method wraps its work in beginTransaction and endTransaction, so a throw leaves
 * nothing from that call committed. Reads take a pooled query and open a cursor, copy columns into
 * new DeprecatedProfile objects or strings, then close and release in a finally. Ordering casts
 * the text `index` column to an integer, and the selected profile is any row whose selectProfile
 * is 1, set through clearSelection and markSelected.
 */
package app.profile.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.DeprecatedProfile;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Besides running its own SQL, the class has three methods (insertAll, upsertProfile and
 * selectProfile) that pass this instance to ProfileDao.DefaultImpls and only add a transaction
 * around that call.
 */
public final class ProfileDaoImpl implements ProfileDao {
  /**
   * The database that every adapter, statement and query here is bound to; it also supplies the
   * begin, successful and end transaction calls.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR ABORT statement and its 27-value binder; only insertProfile uses it.
   */
  private final EntityInsertionAdapter __insertAdapterOfDeprecatedProfile;

  /**
   * Holds the UPDATE ... WHERE `sn` = ? statement and its 28-value binder; updateProfile calls
   * handle() on it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfDeprecatedProfile;

  /**
   * Reusable compiled statement for clearing the flag: acquire() hands it out and release() gives
   * it back so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearSelection;

  /**
   * Reusable statement for markSelected, rebound with a new sn on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkSelected;

  /**
   * Reusable statement for deleteBySn, rebound with a new sn on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySn;

  /**
   * Nothing runs against the database here; each holder only gets its SQL text when a method first
   * asks it for a statement.
   */
  public ProfileDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // The column list in createQuery and the bind positions in bindInsertValues must stay in the
    // same order, with position 1 for registerTime and 27 for verificationCode. Adding or moving a
    // column means changing both, or values land in the wrong columns.
    this.__insertAdapterOfDeprecatedProfile = new EntityInsertionAdapter(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT means a constraint violation stops this statement, undoes its changes and
        // surfaces as an exception, so insertProfile then never reaches setTransactionSuccessful.
        return "INSERT OR ABORT INTO `Profile` (`registerTime`,`sn`,`ik`,`account`,`registerId`,`pushKey`,`checkSum`,`mobileType`,`deviceId`,`fidoMode`,`index`,`fullName`,`enablePush`,`sandEnablePush`,`url`,`pushId`,`pgUrl`,`fidoHost`,`fidoName`,`fidoToken`,`selectProfile`,`ideHost`,`fidoAllowWeakType`,`enableOtpProtection`,`enableVerifyProtection`,`verificationState`,`verificationCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        // The adapter passes the entity as Object, so the cast throws ClassCastException if
        // anything other than a DeprecatedProfile is handed in.
        bindInsertValues(statement, (DeprecatedProfile) entity);
      }

      // Nullable String fields are bound as SQL NULL through bindNull. The int fields go through bindLong
      // unconditionally, so this path never writes NULL into them.
      protected void bindInsertValues(final SupportSQLiteStatement stmt, final DeprecatedProfile value) {
        if (value.registerTime == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.registerTime);
        }
        if (value.sn == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sn);
        }
        if (value.ik == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ik);
        }
        if (value.account == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.account);
        }
        if (value.registerId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.registerId);
        }
        if (value.pushKey == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.pushKey);
        }
        if (value.checkSum == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.checkSum);
        }
        stmt.bindLong(8, value.mobileType);
        if (value.deviceId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.deviceId);
        }
        stmt.bindLong(10, value.fidoMode);
        // `index` is bound as a string even though the read queries order by CAST(`index` AS INT),
        // so a value such as "07" is stored as written and sorts as 7.
        if (value.index == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.index);
        }
        if (value.fullName == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.fullName);
        }
        stmt.bindLong(13, value.enablePush);
        stmt.bindLong(14, value.sandEnablePush);
        if (value.url == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.url);
        }
        if (value.pushId == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.pushId);
        }
        if (value.pgUrl == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.pgUrl);
        }
        if (value.fidoHost == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.fidoHost);
        }
        if (value.fidoName == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.fidoName);
        }
        stmt.bindLong(20, value.fidoToken);
        stmt.bindLong(21, value.selectProfile);
        if (value.ideHost == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.ideHost);
        }
        stmt.bindLong(23, value.fidoAllowWeakType);
        stmt.bindLong(24, value.enableOtpProtection);
        stmt.bindLong(25, value.enableVerifyProtection);
        stmt.bindLong(26, value.verificationState);
        if (value.verificationCode == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.verificationCode);
        }
      }
    };
    // Uses the same 27 column bindings as the insert adapter, in the same order, plus a 28th
    // parameter for the WHERE key, so the two bind methods must be changed together.
    this.__updateAdapterOfDeprecatedProfile = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      protected String createQuery() {
        // `sn` appears both in SET and in WHERE, and both take value.sn, so an update can never
        // change a row's sn. For a profile with sn "A", only rows with sn "A" are rewritten, and
        // their sn stays "A". A null sn matches no row, because `sn` = NULL is never true in SQL.
        return "UPDATE OR ABORT `Profile` SET `registerTime` = ?,`sn` = ?,`ik` = ?,`account` = ?,`registerId` = ?,`pushKey` = ?,`checkSum` = ?,`mobileType` = ?,`deviceId` = ?,`fidoMode` = ?,`index` = ?,`fullName` = ?,`enablePush` = ?,`sandEnablePush` = ?,`url` = ?,`pushId` = ?,`pgUrl` = ?,`fidoHost` = ?,`fidoName` = ?,`fidoToken` = ?,`selectProfile` = ?,`ideHost` = ?,`fidoAllowWeakType` = ?,`enableOtpProtection` = ?,`enableVerifyProtection` = ?,`verificationState` = ?,`verificationCode` = ? WHERE `sn` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindUpdateValues(statement, (DeprecatedProfile) entity);
      }

      // Positions 1 to 27 mirror bindInsertValues exactly; only position 28 is new.
      protected void bindUpdateValues(final SupportSQLiteStatement stmt, final DeprecatedProfile value) {
        if (value.registerTime == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.registerTime);
        }
        if (value.sn == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sn);
        }
        if (value.ik == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ik);
        }
        if (value.account == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.account);
        }
        if (value.registerId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.registerId);
        }
        if (value.pushKey == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.pushKey);
        }
        if (value.checkSum == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.checkSum);
        }
        stmt.bindLong(8, value.mobileType);
        if (value.deviceId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.deviceId);
        }
        stmt.bindLong(10, value.fidoMode);
        if (value.index == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.index);
        }
        if (value.fullName == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.fullName);
        }
        stmt.bindLong(13, value.enablePush);
        stmt.bindLong(14, value.sandEnablePush);
        if (value.url == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.url);
        }
        if (value.pushId == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.pushId);
        }
        if (value.pgUrl == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.pgUrl);
        }
        if (value.fidoHost == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.fidoHost);
        }
        if (value.fidoName == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.fidoName);
        }
        stmt.bindLong(20, value.fidoToken);
        stmt.bindLong(21, value.selectProfile);
        if (value.ideHost == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.ideHost);
        }
        stmt.bindLong(23, value.fidoAllowWeakType);
        stmt.bindLong(24, value.enableOtpProtection);
        stmt.bindLong(25, value.enableVerifyProtection);
        stmt.bindLong(26, value.verificationState);
        if (value.verificationCode == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.verificationCode);
        }
        // Key for the WHERE `sn` = ? clause
        if (value.sn == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.sn);
        }
      }
    };
    // Has no WHERE clause, so it clears the flag on every row; after it runs, getSelectedProfile
    // returns null until markSelected flags a row again.
    this.__preparedStmtOfClearSelection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The SQL has no placeholders, so clearSelection binds nothing before running it.
        final String _query = "UPDATE Profile SET selectProfile = 0";
        return _query;
      }
    };
    // Sets the flag only on rows whose sn equals the bound value and leaves other rows' flags
    // alone. Calling it without clearSelection first can leave two rows at 1, and
    // getSelectedProfile then returns only the one the cursor yields first.
    this.__preparedStmtOfMarkSelected = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Profile SET selectProfile = 1 WHERE sn = ?";
        return _query;
      }
    };
    // Removes every row whose sn matches; a null argument matches nothing, so no row is removed.
    this.__preparedStmtOfDeleteBySn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Profile WHERE sn = ?";
        return _query;
      }
    };
  }

  // This DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * setTransactionSuccessful() is reached only when insert() returns normally. endTransaction()
   * runs in the finally either way, after assertNotSuspendingTransaction() and beginTransaction()
   * have both run.
   */
  @Override
  public void insertProfile(final DeprecatedProfile profile) {
    // Called before beginTransaction, so if the check fails it throws before any transaction is
    // opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insert() acquires the adapter's statement, binds the profile through bindInsertValues,
      // runs it and releases the statement.
      __insertAdapterOfDeprecatedProfile.insert(profile);
      __db.setTransactionSuccessful();
    } finally {
      // If insert threw, setTransactionSuccessful was skipped, and endTransaction then rolls the
      // insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void updateProfile(final DeprecatedProfile profile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() binds through bindUpdateValues and runs the UPDATE. The changed-row count it
      // returns is dropped here, so a profile whose sn is in no row is silently applied to zero
      // rows.
      __updateAdapterOfDeprecatedProfile.handle(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The default body from ProfileDao runs inside this method's own begin/successful/end
   * transaction bracket. An exception anywhere in it skips setTransactionSuccessful() for the
   * whole list.
   */
  @Override
  public void insertAll(final List<DeprecatedProfile> profiles) {
    // If the default body calls write methods on this instance, those open transactions nested
    // inside this one, and nothing they write is committed until this outer endTransaction runs
    // after setTransactionSuccessful.
    __db.beginTransaction();
    try {
      // This passes the DAO itself, not the database, so the default body works through the same
      // methods and statements defined in this class.
      ProfileDao.DefaultImpls.insertAll(this, profiles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertProfile(final DeprecatedProfile profile) {
    __db.beginTransaction();
    try {
      // The whole default upsert runs in this one transaction. Whatever reads and writes it makes
      // on this DAO commit together, and an exception from it leaves none of its writes committed.
      ProfileDao.DefaultImpls.upsertProfile(this, profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The statement is taken from its holder with acquire() and given back with release() in the
   * outer finally. The hand-back happens even when beginTransaction() or executeUpdateDelete()
   * throws.
   */
  @Override
  public void clearSelection() {
    __db.assertNotSuspendingTransaction();
    // acquire() is called before the try, so a throw from it leaves nothing to release; once it
    // succeeds, the outer finally always gives the statement back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearSelection.acquire();
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of changed rows, which is not used, so running
        // this on an empty table is not an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearSelection.release(_stmt);
    }
  }

  @Override
  public void markSelected(final String sn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSelected.acquire();
    // SQLite numbers parameters from 1, and this statement has a single placeholder.
    int _argIndex = 1;
    // A null sn is bound as SQL NULL; sn = NULL is never true, so the update changes no row and
    // the transaction still commits.
    if (sn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sn);
    }
    try {
      __db.beginTransaction();
      try {
        // Even this single statement runs in its own transaction; if the caller already holds one,
        // this one nests inside it.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkSelected.release(_stmt);
    }
  }

  /**
   * The default body runs between beginTransaction() and setTransactionSuccessful(). If it throws,
   * setTransactionSuccessful() is skipped while endTransaction() still runs.
   */
  @Override
  public void selectProfile(final String sn) {
    __db.beginTransaction();
    try {
      // Because the transaction spans the whole call, a reader on another connection sees the
      // table as it was before the call or after it, not partway through.
      ProfileDao.DefaultImpls.selectProfile(this, sn);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBySn(final String sn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySn.acquire();
    int _argIndex = 1;
    // The statement is shared across calls, so every call rebinds position 1 and the value from an
    // earlier call never carries over.
    if (sn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sn);
    }
    try {
      __db.beginTransaction();
      try {
        // Deletes all rows with that sn, not just one, and the count of deleted rows is not
        // returned to the caller.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBySn.release(_stmt);
    }
  }

  @Override
  public List<DeprecatedProfile> getAllProfiles() {
    // CAST(`index` AS INT) orders numerically, so indexes "2", "10" and "9" come back as "2", "9",
    // "10", where plain text order would give "10", "2", "9". A value with no leading digits casts
    // to 0, and a NULL index sorts before all others.
    final String _sql = "SELECT * FROM Profile ORDER BY CAST(`index` AS INT)";
    // Takes a pooled RoomSQLiteQuery sized for zero arguments; the finally gives it back with
    // release().
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false tells DBUtil not to copy the cursor into memory first, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException for a name absent from the result, so a table missing one of
      // these columns fails here, before any row is read.
      final int _cursorIndexOfRegisterTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registerTime");
      final int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
      final int _cursorIndexOfIk = CursorUtil.getColumnIndexOrThrow(_cursor, "ik");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
      final int _cursorIndexOfPushKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pushKey");
      final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
      final int _cursorIndexOfMobileType = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileType");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfFidoMode = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoMode");
      // _cursorIndexOfPJsePassWord holds the position of the `index` column and feeds the entity's
      // index field below.
      final int _cursorIndexOfPJsePassWord = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
      final int _cursorIndexOfEnablePush = CursorUtil.getColumnIndexOrThrow(_cursor, "enablePush");
      final int _cursorIndexOfSandEnablePush = CursorUtil.getColumnIndexOrThrow(_cursor, "sandEnablePush");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPushId = CursorUtil.getColumnIndexOrThrow(_cursor, "pushId");
      final int _cursorIndexOfPgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "pgUrl");
      final int _cursorIndexOfFidoHost = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoHost");
      final int _cursorIndexOfFidoName = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoName");
      final int _cursorIndexOfFidoToken = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoToken");
      final int _cursorIndexOfSelectProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "selectProfile");
      final int _cursorIndexOfIdeHost = CursorUtil.getColumnIndexOrThrow(_cursor, "ideHost");
      final int _cursorIndexOfFidoAllowWeakType = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoAllowWeakType");
      final int _cursorIndexOfEnableOtpProtection = CursorUtil.getColumnIndexOrThrow(_cursor, "enableOtpProtection");
      final int _cursorIndexOfEnableVerifyProtection = CursorUtil.getColumnIndexOrThrow(_cursor, "enableVerifyProtection");
      final int _cursorIndexOfVerificationState = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationState");
      final int _cursorIndexOfVerificationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationCode");
      // The list is sized from getCount(); with no rows, the method returns this empty list, never
      // null.
      final List<DeprecatedProfile> _result = new ArrayList<DeprecatedProfile>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and reports whether a
      // row exists.
      while (_cursor.moveToNext()) {
        final DeprecatedProfile _item;
        _item = new DeprecatedProfile();
        if (_cursor.isNull(_cursorIndexOfRegisterTime)) {
          _item.registerTime = null;
        } else {
          _item.registerTime = _cursor.getString(_cursorIndexOfRegisterTime);
        }
        if (_cursor.isNull(_cursorIndexOfSn)) {
          _item.sn = null;
        } else {
          _item.sn = _cursor.getString(_cursorIndexOfSn);
        }
        if (_cursor.isNull(_cursorIndexOfIk)) {
          _item.ik = null;
        } else {
          _item.ik = _cursor.getString(_cursorIndexOfIk);
        }
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _item.account = null;
        } else {
          _item.account = _cursor.getString(_cursorIndexOfAccount);
        }
        if (_cursor.isNull(_cursorIndexOfRegisterId)) {
          _item.registerId = null;
        } else {
          _item.registerId = _cursor.getString(_cursorIndexOfRegisterId);
        }
        if (_cursor.isNull(_cursorIndexOfPushKey)) {
          _item.pushKey = null;
        } else {
          _item.pushKey = _cursor.getString(_cursorIndexOfPushKey);
        }
        if (_cursor.isNull(_cursorIndexOfCheckSum)) {
          _item.checkSum = null;
        } else {
          _item.checkSum = _cursor.getString(_cursorIndexOfCheckSum);
        }
        // Int columns are read without an isNull check, so a NULL stored in one of them reads back
        // as 0 through getInt.
        _item.mobileType = _cursor.getInt(_cursorIndexOfMobileType);
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _item.fidoMode = _cursor.getInt(_cursorIndexOfFidoMode);
        // index stays a String on the entity, so the numeric order used by the query does not
        // carry over to comparisons on the field itself.
        if (_cursor.isNull(_cursorIndexOfPJsePassWord)) {
          _item.index = null;
        } else {
          _item.index = _cursor.getString(_cursorIndexOfPJsePassWord);
        }
        if (_cursor.isNull(_cursorIndexOfPFullName)) {
          _item.fullName = null;
        } else {
          _item.fullName = _cursor.getString(_cursorIndexOfPFullName);
        }
        _item.enablePush = _cursor.getInt(_cursorIndexOfEnablePush);
        _item.sandEnablePush = _cursor.getInt(_cursorIndexOfSandEnablePush);
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfPushId)) {
          _item.pushId = null;
        } else {
          _item.pushId = _cursor.getString(_cursorIndexOfPushId);
        }
        if (_cursor.isNull(_cursorIndexOfPgUrl)) {
          _item.pgUrl = null;
        } else {
          _item.pgUrl = _cursor.getString(_cursorIndexOfPgUrl);
        }
        if (_cursor.isNull(_cursorIndexOfFidoHost)) {
          _item.fidoHost = null;
        } else {
          _item.fidoHost = _cursor.getString(_cursorIndexOfFidoHost);
        }
        if (_cursor.isNull(_cursorIndexOfFidoName)) {
          _item.fidoName = null;
        } else {
          _item.fidoName = _cursor.getString(_cursorIndexOfFidoName);
        }
        _item.fidoToken = _cursor.getInt(_cursorIndexOfFidoToken);
        // selectProfile is copied exactly as stored; getSelectedProfile matches only rows where it
        // equals 1.
        _item.selectProfile = _cursor.getInt(_cursorIndexOfSelectProfile);
        if (_cursor.isNull(_cursorIndexOfIdeHost)) {
          _item.ideHost = null;
        } else {
          _item.ideHost = _cursor.getString(_cursorIndexOfIdeHost);
        }
        _item.fidoAllowWeakType = _cursor.getInt(_cursorIndexOfFidoAllowWeakType);
        _item.enableOtpProtection = _cursor.getInt(_cursorIndexOfEnableOtpProtection);
        _item.enableVerifyProtection = _cursor.getInt(_cursorIndexOfEnableVerifyProtection);
        _item.verificationState = _cursor.getInt(_cursorIndexOfVerificationState);
        if (_cursor.isNull(_cursorIndexOfVerificationCode)) {
          _item.verificationCode = null;
        } else {
          _item.verificationCode = _cursor.getString(_cursorIndexOfVerificationCode);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and release() is called on the statement even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getMaxIndex() {
    // Uses the same numeric cast as getAllProfiles but descending, so for indexes "2", "10" and
    // "9" the first row is "10". The result is the string itself, which the caller must parse for
    // arithmetic. NULLs sort last in descending order, so this returns null only when the table is
    // empty or every index is NULL.
    final String _sql = "SELECT `index`  FROM Profile ORDER BY CAST(`index` AS INT) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first row is read, and moveToFirst returns false for an empty result.
      if (_cursor.moveToFirst()) {
        // Column 0 is the only selected column, `index`.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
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
  public String getOtherProfileSn(final String sn) {
    // Picks the first other profile by numeric index order. With rows A at "1", B at "2" and C at
    // "3", passing "A" returns "B" and passing "B" returns "A". A row whose sn is NULL never
    // passes sn != ?, and when no other row exists the result is null.
    final String _sql = "SELECT sn FROM Profile WHERE sn != ? ORDER BY CAST(`index` AS INT)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null argument, sn != NULL is never true, so no row qualifies and the method returns
    // null.
    if (sn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sn);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first qualifying row is used; the remaining rows are not read.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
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
  public DeprecatedProfile getProfileBySn(final String sn) {
    // There is no ORDER BY and no LIMIT, so if several rows share this sn, the one returned is
    // whichever the cursor yields first.
    final String _sql = "SELECT * FROM Profile WHERE sn = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null sn matches no row, because sn = NULL is never true, so the method returns null.
    if (sn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sn);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRegisterTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registerTime");
      final int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
      final int _cursorIndexOfIk = CursorUtil.getColumnIndexOrThrow(_cursor, "ik");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
      final int _cursorIndexOfPushKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pushKey");
      final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
      final int _cursorIndexOfMobileType = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileType");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfFidoMode = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoMode");
      final int _cursorIndexOfPJsePassWord = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
      final int _cursorIndexOfEnablePush = CursorUtil.getColumnIndexOrThrow(_cursor, "enablePush");
      final int _cursorIndexOfSandEnablePush = CursorUtil.getColumnIndexOrThrow(_cursor, "sandEnablePush");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPushId = CursorUtil.getColumnIndexOrThrow(_cursor, "pushId");
      final int _cursorIndexOfPgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "pgUrl");
      final int _cursorIndexOfFidoHost = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoHost");
      final int _cursorIndexOfFidoName = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoName");
      final int _cursorIndexOfFidoToken = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoToken");
      final int _cursorIndexOfSelectProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "selectProfile");
      final int _cursorIndexOfIdeHost = CursorUtil.getColumnIndexOrThrow(_cursor, "ideHost");
      final int _cursorIndexOfFidoAllowWeakType = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoAllowWeakType");
      final int _cursorIndexOfEnableOtpProtection = CursorUtil.getColumnIndexOrThrow(_cursor, "enableOtpProtection");
      final int _cursorIndexOfEnableVerifyProtection = CursorUtil.getColumnIndexOrThrow(_cursor, "enableVerifyProtection");
      final int _cursorIndexOfVerificationState = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationState");
      final int _cursorIndexOfVerificationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationCode");
      final DeprecatedProfile _result;
      // moveToFirst is false when nothing matched, and the result is then null rather than an
      // empty entity.
      if (_cursor.moveToFirst()) {
        _result = new DeprecatedProfile();
        if (_cursor.isNull(_cursorIndexOfRegisterTime)) {
          _result.registerTime = null;
        } else {
          _result.registerTime = _cursor.getString(_cursorIndexOfRegisterTime);
        }
        if (_cursor.isNull(_cursorIndexOfSn)) {
          _result.sn = null;
        } else {
          _result.sn = _cursor.getString(_cursorIndexOfSn);
        }
        if (_cursor.isNull(_cursorIndexOfIk)) {
          _result.ik = null;
        } else {
          _result.ik = _cursor.getString(_cursorIndexOfIk);
        }
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _result.account = null;
        } else {
          _result.account = _cursor.getString(_cursorIndexOfAccount);
        }
        if (_cursor.isNull(_cursorIndexOfRegisterId)) {
          _result.registerId = null;
        } else {
          _result.registerId = _cursor.getString(_cursorIndexOfRegisterId);
        }
        if (_cursor.isNull(_cursorIndexOfPushKey)) {
          _result.pushKey = null;
        } else {
          _result.pushKey = _cursor.getString(_cursorIndexOfPushKey);
        }
        if (_cursor.isNull(_cursorIndexOfCheckSum)) {
          _result.checkSum = null;
        } else {
          _result.checkSum = _cursor.getString(_cursorIndexOfCheckSum);
        }
        _result.mobileType = _cursor.getInt(_cursorIndexOfMobileType);
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _result.fidoMode = _cursor.getInt(_cursorIndexOfFidoMode);
        if (_cursor.isNull(_cursorIndexOfPJsePassWord)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getString(_cursorIndexOfPJsePassWord);
        }
        if (_cursor.isNull(_cursorIndexOfPFullName)) {
          _result.fullName = null;
        } else {
          _result.fullName = _cursor.getString(_cursorIndexOfPFullName);
        }
        _result.enablePush = _cursor.getInt(_cursorIndexOfEnablePush);
        _result.sandEnablePush = _cursor.getInt(_cursorIndexOfSandEnablePush);
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfPushId)) {
          _result.pushId = null;
        } else {
          _result.pushId = _cursor.getString(_cursorIndexOfPushId);
        }
        if (_cursor.isNull(_cursorIndexOfPgUrl)) {
          _result.pgUrl = null;
        } else {
          _result.pgUrl = _cursor.getString(_cursorIndexOfPgUrl);
        }
        if (_cursor.isNull(_cursorIndexOfFidoHost)) {
          _result.fidoHost = null;
        } else {
          _result.fidoHost = _cursor.getString(_cursorIndexOfFidoHost);
        }
        if (_cursor.isNull(_cursorIndexOfFidoName)) {
          _result.fidoName = null;
        } else {
          _result.fidoName = _cursor.getString(_cursorIndexOfFidoName);
        }
        _result.fidoToken = _cursor.getInt(_cursorIndexOfFidoToken);
        _result.selectProfile = _cursor.getInt(_cursorIndexOfSelectProfile);
        if (_cursor.isNull(_cursorIndexOfIdeHost)) {
          _result.ideHost = null;
        } else {
          _result.ideHost = _cursor.getString(_cursorIndexOfIdeHost);
        }
        _result.fidoAllowWeakType = _cursor.getInt(_cursorIndexOfFidoAllowWeakType);
        _result.enableOtpProtection = _cursor.getInt(_cursorIndexOfEnableOtpProtection);
        _result.enableVerifyProtection = _cursor.getInt(_cursorIndexOfEnableVerifyProtection);
        _result.verificationState = _cursor.getInt(_cursorIndexOfVerificationState);
        if (_cursor.isNull(_cursorIndexOfVerificationCode)) {
          _result.verificationCode = null;
        } else {
          _result.verificationCode = _cursor.getString(_cursorIndexOfVerificationCode);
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
  public DeprecatedProfile getSelectedProfile() {
    // Compares selectProfile with exactly 1, so rows holding any other value, including 0 from
    // clearSelection, are not returned.
    final String _sql = "SELECT * FROM Profile WHERE selectProfile = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRegisterTime = CursorUtil.getColumnIndexOrThrow(_cursor, "registerTime");
      final int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
      final int _cursorIndexOfIk = CursorUtil.getColumnIndexOrThrow(_cursor, "ik");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
      final int _cursorIndexOfPushKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pushKey");
      final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
      final int _cursorIndexOfMobileType = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileType");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfFidoMode = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoMode");
      final int _cursorIndexOfPJsePassWord = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
      final int _cursorIndexOfEnablePush = CursorUtil.getColumnIndexOrThrow(_cursor, "enablePush");
      final int _cursorIndexOfSandEnablePush = CursorUtil.getColumnIndexOrThrow(_cursor, "sandEnablePush");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPushId = CursorUtil.getColumnIndexOrThrow(_cursor, "pushId");
      final int _cursorIndexOfPgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "pgUrl");
      final int _cursorIndexOfFidoHost = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoHost");
      final int _cursorIndexOfFidoName = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoName");
      final int _cursorIndexOfFidoToken = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoToken");
      final int _cursorIndexOfSelectProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "selectProfile");
      final int _cursorIndexOfIdeHost = CursorUtil.getColumnIndexOrThrow(_cursor, "ideHost");
      final int _cursorIndexOfFidoAllowWeakType = CursorUtil.getColumnIndexOrThrow(_cursor, "fidoAllowWeakType");
      final int _cursorIndexOfEnableOtpProtection = CursorUtil.getColumnIndexOrThrow(_cursor, "enableOtpProtection");
      final int _cursorIndexOfEnableVerifyProtection = CursorUtil.getColumnIndexOrThrow(_cursor, "enableVerifyProtection");
      final int _cursorIndexOfVerificationState = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationState");
      final int _cursorIndexOfVerificationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationCode");
      final DeprecatedProfile _result;
      // Only the first matching row becomes the result. If more than one row is flagged, the
      // others are ignored, and if none is, null is returned.
      if (_cursor.moveToFirst()) {
        _result = new DeprecatedProfile();
        if (_cursor.isNull(_cursorIndexOfRegisterTime)) {
          _result.registerTime = null;
        } else {
          _result.registerTime = _cursor.getString(_cursorIndexOfRegisterTime);
        }
        if (_cursor.isNull(_cursorIndexOfSn)) {
          _result.sn = null;
        } else {
          _result.sn = _cursor.getString(_cursorIndexOfSn);
        }
        if (_cursor.isNull(_cursorIndexOfIk)) {
          _result.ik = null;
        } else {
          _result.ik = _cursor.getString(_cursorIndexOfIk);
        }
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _result.account = null;
        } else {
          _result.account = _cursor.getString(_cursorIndexOfAccount);
        }
        if (_cursor.isNull(_cursorIndexOfRegisterId)) {
          _result.registerId = null;
        } else {
          _result.registerId = _cursor.getString(_cursorIndexOfRegisterId);
        }
        if (_cursor.isNull(_cursorIndexOfPushKey)) {
          _result.pushKey = null;
        } else {
          _result.pushKey = _cursor.getString(_cursorIndexOfPushKey);
        }
        if (_cursor.isNull(_cursorIndexOfCheckSum)) {
          _result.checkSum = null;
        } else {
          _result.checkSum = _cursor.getString(_cursorIndexOfCheckSum);
        }
        _result.mobileType = _cursor.getInt(_cursorIndexOfMobileType);
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _result.fidoMode = _cursor.getInt(_cursorIndexOfFidoMode);
        if (_cursor.isNull(_cursorIndexOfPJsePassWord)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getString(_cursorIndexOfPJsePassWord);
        }
        if (_cursor.isNull(_cursorIndexOfPFullName)) {
          _result.fullName = null;
        } else {
          _result.fullName = _cursor.getString(_cursorIndexOfPFullName);
        }
        _result.enablePush = _cursor.getInt(_cursorIndexOfEnablePush);
        _result.sandEnablePush = _cursor.getInt(_cursorIndexOfSandEnablePush);
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfPushId)) {
          _result.pushId = null;
        } else {
          _result.pushId = _cursor.getString(_cursorIndexOfPushId);
        }
        if (_cursor.isNull(_cursorIndexOfPgUrl)) {
          _result.pgUrl = null;
        } else {
          _result.pgUrl = _cursor.getString(_cursorIndexOfPgUrl);
        }
        if (_cursor.isNull(_cursorIndexOfFidoHost)) {
          _result.fidoHost = null;
        } else {
          _result.fidoHost = _cursor.getString(_cursorIndexOfFidoHost);
        }
        if (_cursor.isNull(_cursorIndexOfFidoName)) {
          _result.fidoName = null;
        } else {
          _result.fidoName = _cursor.getString(_cursorIndexOfFidoName);
        }
        _result.fidoToken = _cursor.getInt(_cursorIndexOfFidoToken);
        _result.selectProfile = _cursor.getInt(_cursorIndexOfSelectProfile);
        if (_cursor.isNull(_cursorIndexOfIdeHost)) {
          _result.ideHost = null;
        } else {
          _result.ideHost = _cursor.getString(_cursorIndexOfIdeHost);
        }
        _result.fidoAllowWeakType = _cursor.getInt(_cursorIndexOfFidoAllowWeakType);
        _result.enableOtpProtection = _cursor.getInt(_cursorIndexOfEnableOtpProtection);
        _result.enableVerifyProtection = _cursor.getInt(_cursorIndexOfEnableVerifyProtection);
        _result.verificationState = _cursor.getInt(_cursorIndexOfVerificationState);
        if (_cursor.isNull(_cursorIndexOfVerificationCode)) {
          _result.verificationCode = null;
        } else {
          _result.verificationCode = _cursor.getString(_cursorIndexOfVerificationCode);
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
}
