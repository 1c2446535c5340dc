package logging;

/**
 * Result of FileLogger.copyLogs.
 */
public interface FileCopyListener {
    interface Callback {
        // Every log database file was copied.
        void onComplete();

        // A copy failed; the files copied before it stay in place.
        void onFailed();
    }
}
