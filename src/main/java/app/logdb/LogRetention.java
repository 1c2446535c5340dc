package app.logdb;

/**
 * The range of Log rows that LogMigration deletes when it first opens the log database: every row
 * whose timestamp (epoch milliseconds) is older than DAYS days.
 */
public final class LogRetention {
    public static final int DAYS = 7;

    public static final long rangeStart = 0L;

    public static final long rangeEnd = System.currentTimeMillis() - DAYS * 24L * 60 * 60 * 1000;

    private LogRetention() {
    }
}
