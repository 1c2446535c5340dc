/*
 * Logs profile selection and updates under the PROFILE category at INFO; log appends a non-empty
 * memo in parentheses, so UPDATE_PROFILE with "p1" writes "[Profile] update profile(p1)".
 */
package app.log;

public enum ProfileEvent {

    SELECT_PROFILE(AppLogger.INFO, "Select profile"),
    UPDATE_PROFILE(AppLogger.INFO, "update profile"),
    UPDATE_PROFILE_PUSH_ID(AppLogger.INFO, "update profile's push Id");
    private String message;
    private int level;

    ProfileEvent(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public void log(String memo, Class callStackClass) {
        if (memo != null && memo.length() > 0) {
            String tempMemo = this.message + "(" + memo + ")";
            AppLogger.getInstance().log(AppLogger.LogCategory.PROFILE, level, tempMemo);
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.PROFILE, level, this.message);
        }
    }
}
