package app.logdb;

/**
 * Data access for the Log table of the log database (LogMigration).
 */
public interface LogDao {
    // Adds one log line; id is assigned by the table.
    void insert(String time, String timestamp, String thread, String level, String file,
                String function, String line, String message);

    // Deletes the rows whose timestamp (epoch milliseconds) lies from rangeStart to rangeEnd.
    void deleteRange(long rangeStart, long rangeEnd);
}
