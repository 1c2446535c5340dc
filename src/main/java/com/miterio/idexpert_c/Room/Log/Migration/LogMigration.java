package com.miterio.idexpert_c.Room.Log.Migration;

import android.content.Context;

import app.logdb.LogDao;
import app.logdb.LogRetention;

import app.db.p_2;
import app.db.q_2;

import v1.g_2;

public abstract class LogMigration extends q_2 {
    public abstract LogDao logDao();
    static final s1.a_2 migration12 = new s1.a_2(1, 2) {
        @Override
        public void a(g_2 database) {
            // Nothing to migrate
        }
    };
    private static LogMigration instance;
    /**
     * Builds the database once per process; synchronized so concurrent first callers share one
     * instance.
     */
    public static synchronized LogMigration getInstance(final Context context) {
        if (instance == null)
        {
            instance = p_2.a(context,LogMigration.class,"CGIDExpertAppLog.db")
                    .c()
                    .d();
            // Trims the log table only when the instance is first built, so this runs at most once
            // per process.
            instance.logDao()
                    .deleteRange(LogRetention.rangeStart, LogRetention.rangeEnd);
        }
        return instance;
    }
}
