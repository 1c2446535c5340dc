/*
 * Traces push handling, from the receiver service and PushManager through display, token refresh
 * and FIDO confirmation to the reply to the server, writing each step under the PUSH category.
 * Each constant carries a level, a fixed message and a displayable flag; log appends a non-empty
 * memo in parentheses and writes the bare message otherwise.
 */
package app.log;

public enum PushEvent {
    PUSH_SERVICE_ON_CREATE(AppLogger.INFO, "Push Receiver Service is started.", true),
    PUSH_SERVICE_ON_DESTROY(AppLogger.INFO, "Push Receiver Service is destroy.", true),
    PUSH_MANAGER_CATCH_PUSH(AppLogger.INFO, "PushManager handle receive push.", true),
    DISPLAY_ON_VIEW_BY_BROADCAST(AppLogger.INFO, "Display push on view by broadcast", true),
    DISPLAY_ON_FRAGMENT(AppLogger.INFO, "Display push on PushSIFragment", true),
    DISPLAY_ON_ACTIVITY(AppLogger.INFO, "Display push on PushSIActivity", true),
    DISPLAY_NOTIFICATION(AppLogger.INFO, "Display IDExpert Notification on System status bar", true),
    WARN_PUSH_MANAGER_CATCH_PUSH(AppLogger.WARNING, "PushManager can not handle push,because receive push is null.", true),
    NO_DISPLAY_ON_FRAGMENT(AppLogger.INFO, "No Display push on view,because other push is replying to Server."),
    NO_DISPLAY_ON_VIEW(AppLogger.INFO, "No Display push on view,because not allow DrawOverlay permission,need to click notification."),
    REFRESH_FCM_TOKEN(AppLogger.INFO, "Refresh new Push token to app."),
    NO_NEW_FCM_TOKEN(AppLogger.INFO, "Do not Refresh Push token to app,because no new Push Token in app."),
    CONFIRM_WITH_FIDO(AppLogger.INFO, "will verify push with FIDO"),
    REPLY_TO_SERVER(AppLogger.INFO, "Reply to server.");

    private int level;
    private String message;
    /**
     * Stays false unless the three-argument constructor runs; the first eight constants, through
     * WARN_PUSH_MANAGER_CATCH_PUSH, pass true.
     */
    private boolean displayable = false;

    PushEvent(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public void log(String memo, Class callStackClass) {
        // Example: WARN_PUSH_MANAGER_CATCH_PUSH with an empty memo writes just its message at
        // WARNING under "[Push]".
        if (memo != null && memo.length() > 0) {
            String tempMemo = this.message + "(" + memo + ")";
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, level, tempMemo);
        } else {
            String tempMemo = this.message;
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, level, tempMemo);
        }
    }

    PushEvent(int level, String message, boolean displayable) {
        this.level = level;
        this.message = message;
        this.displayable = displayable;
    }
}
