/*
 * Runs the two writes of the Log table through statements compiled once per DAO and shared between
 * calls. insert binds eight text values, putting SQL NULL where a value is null, and deleteRange
 * binds two longs. Each runs its statement in its own transaction and hands it back in a finally
 * block, so a failing statement still frees it for the next call.
 */
package app.logdb;

import java.util.Collections;
import java.util.List;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room-style DAO for the Log table. Both statements are built once and reused; each call acquires
 * one, binds its values as parameters and releases it afterwards.
 */
public final class LogDao_Impl implements LogDao {
    private final RoomDatabase __db;

    private final SharedSQLiteStatement __preparedStmtOfInsert;

    private final SharedSQLiteStatement __preparedStmtOfDeleteRange;

    public LogDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__preparedStmtOfInsert = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "INSERT INTO Log (time, timestamp, thread, level, file, function, line, message) VALUES (?,?,?,?,?,?,?,?)";
            }
        };
        this.__preparedStmtOfDeleteRange = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // timestamp is stored as text, so the cast makes the range compare numbers: as
                // text "999" would sort above "1000". BETWEEN includes both bounds.
                return "DELETE FROM Log WHERE CAST(timestamp AS INTEGER) BETWEEN ? AND ?";
            }
        };
    }

    @Override
    public void insert(final String time, final String timestamp, final String thread, final String level,
                       final String file, final String function, final String line, final String message) {
        // Fails at once when called inside a suspending Room transaction, which this blocking call
        // must not join.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfInsert.acquire();
        final String[] _values = {time, timestamp, thread, level, file, function, line, message};
        for (int _i = 0; _i < _values.length; _i++) {
            // Parameters are 1-based, hence _i + 1; every index is bound on every call, so no
            // value from the shared statement's previous use carries over.
            if (_values[_i] == null) {
                _stmt.bindNull(_i + 1);
            } else {
                _stmt.bindString(_i + 1, _values[_i]);
            }
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeInsert();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfInsert.release(_stmt);
        }
    }

    @Override
    public void deleteRange(final long rangeStart, final long rangeEnd) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRange.acquire();
        // Both bounds are epoch milliseconds, matched against the cast column.
        _stmt.bindLong(1, rangeStart);
        _stmt.bindLong(2, rangeEnd);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteRange.release(_stmt);
        }
    }

    // This DAO needs no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
