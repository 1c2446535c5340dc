/*
 * Writes four lines through AppLogger, each tagged with a random marker, and reads them back from
 * the Log table in insertion order. A null category is labelled Unknown, the level 7 is stored as
 * INFO, and logException stores ERROR followed by the exception's class name and message.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.miterio.idexpert_c.Room.Log.Migration.LogMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: each log line becomes a row of the log DB, with its level and category label. */
@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    /**
     * Robolectric's application context, the one the log database is opened with.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Rows are read through the log DB instance the logger writes to (a process singleton). */
    private List<String> rows(String marker) {
        List<String> rows = new ArrayList<>();
        // Matching on the marker keeps out rows left by other tests in the shared database; ORDER
        // BY id returns them in write order.
        try (Cursor c = LogMigration.getInstance(ctx).query("SELECT level, message FROM Log WHERE message LIKE ? ORDER BY id",
                new Object[]{"%" + marker + "%"})) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
        }
        return rows;
    }

    @Test
    public void linesAreStoredWithLevelAndCategoryLabel() {
        // A random UUID keeps this run's rows apart from any earlier ones.
        String marker = UUID.randomUUID().toString();
        AppLogger logger = AppLogger.getInstance();
        logger.log(AppLogger.LogCategory.PUSH_RECORD, AppLogger.WARNING, marker);
        logger.log(null, AppLogger.DEBUG, marker);
        logger.log(AppLogger.LogCategory.DATA, 7, marker);
        logger.logException(AppLogger.LogCategory.UPLOAD, new IllegalStateException(marker));
        assertEquals(List.of("WARNING [Push record] " + marker,
                "DEBUG [Unknown] " + marker,
                "INFO [Data] " + marker,
                "ERROR [Upload] java.lang.IllegalStateException: " + marker), rows(marker));
    }
}
