/*
 * Provides one process-wide Room database for the log table. It is built lazily on the first
 * request, with main-thread queries allowed, and deletes the log rows in the LogRetention range
 * once, right after that build.
 */
package com.miterio.idexpert_c.Room.Log.Migration;

import android.content.Context;

import app.logdb.LogDao;
import app.logdb.LogRetention;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class LogMigration extends RoomDatabase {
    public abstract LogDao logDao();
    static final Migration migration12 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Nothing to migrate
        }
    };
    private static LogMigration instance;
    /**
     * Synchronized so that concurrent first calls build a single instance and run the range delete
     * a single time.
     */
    public static synchronized LogMigration getInstance(final Context context) {
        if (instance == null)
        {
            instance = Room.databaseBuilder(context,LogMigration.class,"CGIDExpertAppLog.db")
                    .allowMainThreadQueries()
                    .build();
            instance.logDao()
                    .deleteRange(LogRetention.rangeStart, LogRetention.rangeEnd);
        }
        return instance;
    }
}
