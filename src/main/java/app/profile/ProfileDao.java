/*
 * Stores, reads and removes ProfileEntity rows in the SQLite table Profile through Room, as the
 * concrete SettingDao for the given RoomDatabase. The constructor builds one insert adapter, one
 * update adapter and three shared UPDATE/DELETE statements, and each write method later reuses
 * them. Single-statement writes run in their own transaction, and reads map cursor columns onto
 * ProfileEntity fields by name. The selectProfile integer column is the selection flag:
 * clearSelection zeroes it for every row, markSelected sets it to 1 for one sn, and getSelected
 * reads back the first row holding 1. The four interface default methods are wrapped so each runs
 * inside one transaction.
 */
package app.profile;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import app.model.ProfileEntity;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every method works through the same RoomDatabase. Writes follow the order begin, work, mark
 * successful, end, and any exception before the mark makes endTransaction roll the work back.
 */
public final class ProfileDao implements SettingDao  {
  /**
   * Database handle shared by every adapter, statement and query here. It is fixed at construction
   * and used for transactions, suspend checks and cursor queries.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insertOne call. It compiles the 29-column INSERT and binds an
   * entity's fields into it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfProfileEntity;

  /**
   * Built once and reused for every updateProfile call. It binds the 29 new values plus a 30th sn
   * value that picks the row to overwrite.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfProfileEntity;

  /**
   * Compiled statement that zeroes selectProfile in every row. It is shared, so each use must
   * acquire and then release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearSelection;

  /**
   * Compiled statement that sets selectProfile to 1 for rows whose sn matches its single bind
   * argument.
   */
  private final SharedSQLiteStatement __preparedStmtOfSelectById;

  /**
   * Compiled statement that deletes rows whose sn matches its single bind argument.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySn;

  /**
   * Only builds the adapters and statements. The SQL text is produced later through each
   * createQuery override, so no query runs in the constructor.
   */
  public ProfileDao(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfileEntity = new EntityInsertionAdapter<ProfileEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the bind positions used in bind below: registerTime is slot
        // 1, sn is slot 2, and so on up to resetDate at slot 29. Adding or moving a column means
        // changing this list, both bind methods and all three row readers together. OR ABORT makes
        // a constraint conflict abort the statement and throw, so the enclosing transaction in
        // insertOne never gets marked successful.
        return "INSERT OR ABORT INTO `Profile` (`registerTime`,`sn`,`ik`,`account`,`registerId`,`pushKey`,`checkSum`,`mobileType`,`deviceId`,`fidoMode`,`index`,`fullName`,`enablePush`,`sandEnablePush`,`url`,`pushId`,`pgUrl`,`fidoHost`,`fidoName`,`fidoToken`,`selectProfile`,`ideHost`,`fidoAllowWeakType`,`enableOtpProtection`,`enableVerifyProtection`,`verificationState`,`verificationCode`,`aaid`,`resetDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ProfileEntity entity) {
        // Each String field is checked for null first, because a null must go in through bindNull.
        // The same null-or-string pattern repeats for every text column.
        if (entity.registerTime == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.registerTime);
        }
        if (entity.sn == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.sn);
        }
        if (entity.ik == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.ik);
        }
        if (entity.account == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.account);
        }
        if (entity.registerId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.registerId);
        }
        if (entity.pushKey == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.pushKey);
        }
        if (entity.checkSum == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.checkSum);
        }
        // Integer fields have no null branch and are bound through bindLong, so a Java int widens
        // into the SQLite INTEGER value.
        statement.bindLong(8, entity.mobileType);
        if (entity.deviceId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.deviceId);
        }
        statement.bindLong(10, entity.fidoMode);
        if (entity.index == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.index);
        }
        if (entity.fullName == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.fullName);
        }
        statement.bindLong(13, entity.enablePush);
        statement.bindLong(14, entity.sandEnablePush);
        if (entity.url == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.url);
        }
        if (entity.pushId == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.pushId);
        }
        if (entity.pgUrl == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.pgUrl);
        }
        if (entity.fidoHost == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.fidoHost);
        }
        if (entity.fidoName == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.fidoName);
        }
        statement.bindLong(20, entity.fidoToken);
        statement.bindLong(21, entity.selectProfile);
        if (entity.ideHost == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.ideHost);
        }
        statement.bindLong(23, entity.fidoAllowWeakType);
        statement.bindLong(24, entity.enableOtpProtection);
        statement.bindLong(25, entity.enableVerifyProtection);
        statement.bindLong(26, entity.verificationState);
        if (entity.verificationCode == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.verificationCode);
        }
        if (entity.aaid == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.aaid);
        }
        // Slot 29 is the last placeholder, so the statement is fully bound once resetDate is
        // written.
        statement.bindLong(29, entity.resetDate);
      }
    };
    this.__updateAdapterOfProfileEntity = new EntityDeletionOrUpdateAdapter<ProfileEntity>(__db) {
      @Override
      protected String createQuery() {
        // Sets all 29 columns, sn included, and chooses the row with the trailing WHERE sn = ? as
        // slot 30. If no row has that sn, the statement changes nothing and raises no error.
        return "UPDATE OR ABORT `Profile` SET `registerTime` = ?,`sn` = ?,`ik` = ?,`account` = ?,`registerId` = ?,`pushKey` = ?,`checkSum` = ?,`mobileType` = ?,`deviceId` = ?,`fidoMode` = ?,`index` = ?,`fullName` = ?,`enablePush` = ?,`sandEnablePush` = ?,`url` = ?,`pushId` = ?,`pgUrl` = ?,`fidoHost` = ?,`fidoName` = ?,`fidoToken` = ?,`selectProfile` = ?,`ideHost` = ?,`fidoAllowWeakType` = ?,`enableOtpProtection` = ?,`enableVerifyProtection` = ?,`verificationState` = ?,`verificationCode` = ?,`aaid` = ?,`resetDate` = ? WHERE `sn` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ProfileEntity entity) {
        if (entity.registerTime == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.registerTime);
        }
        if (entity.sn == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.sn);
        }
        if (entity.ik == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.ik);
        }
        if (entity.account == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.account);
        }
        if (entity.registerId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.registerId);
        }
        if (entity.pushKey == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.pushKey);
        }
        if (entity.checkSum == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.checkSum);
        }
        statement.bindLong(8, entity.mobileType);
        if (entity.deviceId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.deviceId);
        }
        statement.bindLong(10, entity.fidoMode);
        if (entity.index == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.index);
        }
        if (entity.fullName == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.fullName);
        }
        statement.bindLong(13, entity.enablePush);
        statement.bindLong(14, entity.sandEnablePush);
        if (entity.url == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.url);
        }
        if (entity.pushId == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.pushId);
        }
        if (entity.pgUrl == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.pgUrl);
        }
        if (entity.fidoHost == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.fidoHost);
        }
        if (entity.fidoName == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.fidoName);
        }
        statement.bindLong(20, entity.fidoToken);
        statement.bindLong(21, entity.selectProfile);
        if (entity.ideHost == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.ideHost);
        }
        statement.bindLong(23, entity.fidoAllowWeakType);
        statement.bindLong(24, entity.enableOtpProtection);
        statement.bindLong(25, entity.enableVerifyProtection);
        statement.bindLong(26, entity.verificationState);
        if (entity.verificationCode == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.verificationCode);
        }
        if (entity.aaid == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.aaid);
        }
        statement.bindLong(29, entity.resetDate);
        // Slot 30 repeats entity.sn for the WHERE clause. Because slot 2 writes the same value,
        // the matched row keeps its sn. A null sn binds NULL here, and since NULL = NULL is not
        // true in SQL, no row is updated.
        if (entity.sn == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.sn);
        }
      }
    };
    this.__preparedStmtOfClearSelection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row in the table is changed, including rows already at 0.
        final String _query = "UPDATE Profile SET selectProfile = 0";
        return _query;
      }
    };
    this.__preparedStmtOfSelectById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on sn only. Every row sharing that sn is marked, and other rows keep whatever
        // flag they already had.
        final String _query = "UPDATE Profile SET selectProfile = 1 WHERE sn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose sn equals the bound value. A value that no row holds deletes
        // nothing.
        final String _query = "DELETE FROM Profile WHERE sn = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertOne(final ProfileEntity profile) {
    // Room check that throws if this thread is inside a coroutine-based transaction, where a
    // blocking call like this one must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds and executes the shared INSERT. A conflict throws here, before
      // setTransactionSuccessful, so nothing is committed.
      __insertionAdapterOfProfileEntity.insert(profile);
      // Marks the transaction for commit. Without this call, endTransaction would roll back the
      // insert even though it succeeded.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure, so the transaction is always closed. If this call is
      // itself nested inside a caller's transaction, the commit waits for the outermost end.
      __db.endTransaction();
    }
  }

  @Override
  public void updateProfile(final ProfileEntity profile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity into the UPDATE and executes it. Its returned row count is
      // dropped, so callers cannot tell a zero-row update from a real one.
      __updateAdapterOfProfileEntity.handle(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the interface's default implementation inside a single transaction.
  @Override
  public void saveProfiles(final List<ProfileEntity> profiles) {
    __db.beginTransaction();
    try {
      // Android SQLite transactions nest. Begin/end pairs from DAO calls made within the default
      // method join this outer transaction, and any inner failure rolls back the whole call.
      SettingDao.super.saveProfiles(profiles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the interface's default selectProfile inside one transaction, so the writes it makes
   * commit or roll back as a unit.
   */
  @Override
  public void selectProfile(final String sn) {
    __db.beginTransaction();
    try {
      SettingDao.super.selectProfile(sn);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the interface's default saveProfile inside one transaction. Its writes become visible
   * together only after endTransaction commits.
   */
  @Override
  public void saveProfile(final ProfileEntity profile) {
    __db.beginTransaction();
    try {
      SettingDao.super.saveProfile(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the interface's default removeProfile inside one transaction, so a failure part way
   * through leaves the table as it was before the call.
   */
  @Override
  public void removeProfile(final String sn) {
    __db.beginTransaction();
    try {
      SettingDao.super.removeProfile(sn);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Resets the selection flag for all rows at once. Calling it before markSelected in the same
   * transaction leaves only the rows with the new sn marked.
   */
  @Override
  public void clearSelection() {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the statement compiled once for this object, or a fresh one if that
    // statement is already in use, so it must be given back in the finally block below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearSelection.acquire();
    try {
      __db.beginTransaction();
      try {
        // The returned count of changed rows is ignored. An empty table is not an error and simply
        // changes zero rows.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Returns the statement for reuse even when the update or the transaction throws.
      __preparedStmtOfClearSelection.release(_stmt);
    }
  }

  /**
   * Sets the flag without clearing others first. Called alone, it can leave several rows with
   * selectProfile = 1, and getSelected then returns just the first one.
   */
  @Override
  public void markSelected(final String sn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSelectById.acquire();
    // A null sn binds NULL, and sn = NULL never matches in SQL, so no row gets marked.
    if (sn == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, sn);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSelectById.release(_stmt);
    }
  }

  /**
   * Deletes by sn in its own transaction. Like markSelected, a null sn matches nothing and leaves
   * the table untouched.
   */
  @Override
  public void deleteBySn(final String sn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySn.acquire();
    if (sn == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, sn);
    }
    try {
      __db.beginTransaction();
      try {
        // The number of deleted rows is discarded. Deleting an sn that does not exist completes
        // normally.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBySn.release(_stmt);
    }
  }

  /**
   * Returns the first row whose selectProfile is 1, or null if none is. The query has no ORDER BY,
   * so when several rows hold 1, SQL leaves open which of them comes first.
   */
  @Override
  public ProfileEntity getSelected() {
    final String _sql = "SELECT * FROM Profile WHERE selectProfile = 1";
    // Takes a pooled query object sized for zero bind arguments. It goes back to the pool through
    // release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument leaves the cursor uncopied, and null means no cancellation signal. The
    // cursor therefore reads straight from the database until it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks up every column by name once, before reading rows. Any missing column throws here,
      // so a table that has drifted from these names fails before a partial entity is built.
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
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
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
      final int _cursorIndexOfAaid = CursorUtil.getColumnIndexOrThrow(_cursor, "aaid");
      final int _cursorIndexOfResetDate = CursorUtil.getColumnIndexOrThrow(_cursor, "resetDate");
      final ProfileEntity _result;
      // Reads only the first row. Any further matching rows stay unread in the cursor.
      if (_cursor.moveToFirst()) {
        _result = new ProfileEntity();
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
        // Integer columns are read with getInt directly and have no null branch, unlike the text
        // columns around them.
        _result.mobileType = _cursor.getInt(_cursorIndexOfMobileType);
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _result.fidoMode = _cursor.getInt(_cursorIndexOfFidoMode);
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getString(_cursorIndexOfIndex);
        }
        if (_cursor.isNull(_cursorIndexOfFullName)) {
          _result.fullName = null;
        } else {
          _result.fullName = _cursor.getString(_cursorIndexOfFullName);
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
        if (_cursor.isNull(_cursorIndexOfAaid)) {
          _result.aaid = null;
        } else {
          _result.aaid = _cursor.getString(_cursorIndexOfAaid);
        }
        _result.resetDate = _cursor.getInt(_cursorIndexOfResetDate);
      } else {
        // No row has the flag set, either because the table is empty or because clearSelection ran
        // last, so the caller gets null instead of an empty entity.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, on every path, including when a
      // column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one profile by sn and builds it with the same field mapping as getSelected. It
   * returns null if no row matches, and takes the first row if several do.
   */
  @Override
  public ProfileEntity getBySn(final String sn) {
    final String _sql = "SELECT * FROM Profile WHERE sn = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null sn binds NULL, and sn = NULL never matches, so getBySn(null) always returns null.
    if (sn == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, sn);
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
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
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
      final int _cursorIndexOfAaid = CursorUtil.getColumnIndexOrThrow(_cursor, "aaid");
      final int _cursorIndexOfResetDate = CursorUtil.getColumnIndexOrThrow(_cursor, "resetDate");
      final ProfileEntity _result;
      // Only the first matching row becomes the result. Rows with a duplicated sn beyond the first
      // are ignored.
      if (_cursor.moveToFirst()) {
        _result = new ProfileEntity();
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
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getString(_cursorIndexOfIndex);
        }
        if (_cursor.isNull(_cursorIndexOfFullName)) {
          _result.fullName = null;
        } else {
          _result.fullName = _cursor.getString(_cursorIndexOfFullName);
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
        if (_cursor.isNull(_cursorIndexOfAaid)) {
          _result.aaid = null;
        } else {
          _result.aaid = _cursor.getString(_cursorIndexOfAaid);
        }
        _result.resetDate = _cursor.getInt(_cursorIndexOfResetDate);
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
   * Returns every profile, each mapped the same way as in getSelected. The list is empty, never
   * null, when the table has no rows.
   */
  @Override
  public List<ProfileEntity> getAll() {
    // The index column holds text, and CAST sorts it numerically. For example, "2", "10", "9" come
    // back as 2, 9, 10 rather than the text order "10", "2", "9". In SQLite, text with no leading
    // number casts to 0, and a NULL index casts to NULL, which sorts first in ascending order.
    final String _sql = "SELECT * FROM Profile ORDER BY CAST(`index` AS INT)";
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
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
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
      final int _cursorIndexOfAaid = CursorUtil.getColumnIndexOrThrow(_cursor, "aaid");
      final int _cursorIndexOfResetDate = CursorUtil.getColumnIndexOrThrow(_cursor, "resetDate");
      // Presizes the list to the cursor's row count so the loop below adds rows without resizing.
      final List<ProfileEntity> _result = new ArrayList<ProfileEntity>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits every row exactly once and is
      // skipped for an empty cursor.
      while(_cursor.moveToNext()) {
        final ProfileEntity _item;
        _item = new ProfileEntity();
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
        _item.mobileType = _cursor.getInt(_cursorIndexOfMobileType);
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _item.fidoMode = _cursor.getInt(_cursorIndexOfFidoMode);
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _item.index = null;
        } else {
          _item.index = _cursor.getString(_cursorIndexOfIndex);
        }
        if (_cursor.isNull(_cursorIndexOfFullName)) {
          _item.fullName = null;
        } else {
          _item.fullName = _cursor.getString(_cursorIndexOfFullName);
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
        if (_cursor.isNull(_cursorIndexOfAaid)) {
          _item.aaid = null;
        } else {
          _item.aaid = _cursor.getString(_cursorIndexOfAaid);
        }
        _item.resetDate = _cursor.getInt(_cursorIndexOfResetDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the sn of the lowest-indexed profile other than the given one, or null when no other
   * row exists.
   */
  @Override
  public String getFirstSnExcept(final String sn) {
    // Uses the same numeric index order as getAll. Rows whose sn is NULL never pass sn != ?, and a
    // null argument makes the test NULL for every row, so getFirstSnExcept(null) returns null.
    final String _sql = "SELECT sn FROM Profile WHERE sn != ? ORDER BY CAST(`index` AS INT)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (sn == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, sn);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is sn, the only selected column. A NULL in it gives a null result, the same as
        // finding no row.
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

  /**
   * Returns the index text of the row whose index is numerically largest, as a String that has not
   * been parsed.
   */
  @Override
  public String getMaxIndex() {
    // Sorting by CAST(`index` AS INT) DESC puts the largest number first. For example, the texts
    // "2", "10", "9" give "10", where plain text order would give "9". SQLite sorts NULLs last in
    // descending order, so a NULL index is returned only when no row has a non-null one.
    final String _sql = "SELECT `index` " + " FROM Profile ORDER BY CAST(`index` AS INT) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          // The text is returned exactly as stored. Two rows whose index casts to the same number,
          // such as "7" and "07", make it uncertain which spelling comes back.
          _result = _cursor.getString(0);
        }
      } else {
        // An empty table yields null, so callers must handle null before deriving a next index
        // from it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed because every column here maps directly to a String or an int
   * field.
   */
  public static java.util.List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
