/*
 * Logs push-record upkeep under the PUSH_RECORD category, written as "[Push record]"; each
 * constant is INFO except UPDATE_COMPLETED_FAILED at ERROR. log appends a non-empty memo in
 * parentheses and writes the bare message otherwise.
 */
package app.log;

public enum PushRecordEvent {
    CLEAN_ALL(AppLogger.INFO, "User clean all push record."),
    OVER_COUNT(AppLogger.INFO, "More than 100 records,remove the oldest one."),
    UPDATE_COMPLETED(AppLogger.INFO, "Update record complete"),
    UPDATE_COMPLETED_FAILED(AppLogger.ERROR, "Update record failed,because no match pgid.");
    private String message;
    private int level;

    PushRecordEvent(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public void log(String memo, Class callStackClass) {
        if (memo != null && memo.length() > 0) {
            String tempMemo = this.message + "(" + memo + ")";
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH_RECORD, level, tempMemo);
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH_RECORD, level, this.message);
        }
    }
}
