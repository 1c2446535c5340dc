package logging;

import android.content.Context;

import com.miterio.idexpert_c.Room.Log.Migration.LogMigration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines as rows of the Log table in the log database (CGIDExpertAppLog.db), and copies
 * that database into the app's files/logs folder, where AppLogger.exportLogs collects it.
 */
public class FileLogger {
    public static final String LOG_DB_NAME = "CGIDExpertAppLog.db";
    public static final String LOG_DIR = "logs";
    // The database file itself and the files SQLite keeps beside it
    private static final String[] LOG_DB_SUFFIXES = {"", "-wal", "-shm", "-journal"};

    private final Context context;

    public enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public FileLogger(Context context) {
        this.context = context;
    }

    /**
     * Adds one row: the local time, the epoch milliseconds, the thread, the level name, the file,
     * method and line of the code that logged, and the message. A failure to write is only printed,
     * so logging never breaks the caller.
     */
    public void write(LogLevel level, String message) {
        long now = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(now));
        StackTraceElement caller = findCaller();
        try {
            LogMigration.getInstance(context).logDao().insert(
                    time,
                    String.valueOf(now),
                    Thread.currentThread().getName(),
                    level.name(),
                    caller != null ? caller.getFileName() : null,
                    caller != null ? caller.getMethodName() : null,
                    caller != null ? String.valueOf(caller.getLineNumber()) : null,
                    message);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first stack frame outside the logging classes (this class and the app.log package).
     */
    private StackTraceElement findCaller() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (className.startsWith("java.") || className.startsWith("dalvik.")
                    || className.startsWith(FileLogger.class.getName())
                    || className.startsWith("app.log.")) {
                continue;
            }
            return element;
        }
        return null;
    }

    /**
     * Copies the log database and its -wal/-shm/-journal files into files/logs, replacing earlier
     * copies. The database is checkpointed first, so the copied main file holds every row.
     */
    public void copyLogs(Context context, FileCopyListener.Callback callback) {
        File logDir = new File(context.getFilesDir(), LOG_DIR);
        try {
            LogMigration.getInstance(context).getOpenHelper().getWritableDatabase()
                    .query("PRAGMA wal_checkpoint(FULL)").close();
            if (!logDir.isDirectory() && !logDir.mkdirs()) {
                throw new IOException("Cannot create " + logDir);
            }
            File dbFile = context.getDatabasePath(LOG_DB_NAME);
            for (String suffix : LOG_DB_SUFFIXES) {
                File source = new File(dbFile.getPath() + suffix);
                File target = new File(logDir, LOG_DB_NAME + suffix);
                target.delete();
                if (source.exists()) {
                    copy(source, target);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            callback.onFailed();
            return;
        }
        callback.onComplete();
    }

    private void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
