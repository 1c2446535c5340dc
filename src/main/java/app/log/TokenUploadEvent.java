/*
 * Pairs each push-token upload outcome with an AppLogger level and fixed text:
 * UPLOADING_TO_GATEWAY is INFO and each failure is ERROR. Both fields are private and set only by
 * the constructor.
 */
package app.log;

public enum TokenUploadEvent {
    UPLOADING_TO_GATEWAY(AppLogger.INFO, "Check and upload token to cloud gateway"),
    UPLOAD_FAILED_NO_TOKEN(AppLogger.ERROR, "Upload Push Token to Cloud Gateway failed, because there is no push token in app."),
    UPLOAD_FAILED_NO_PROFILE(AppLogger.ERROR, "Upload Push Token to Cloud Gateway failed, because there is no any profile in app."),
    UPLOAD_FAILED_TOKEN_EMPTY(AppLogger.ERROR, "Upload Push Token to Cloud Gateway failed, because push token is empty(count = 0)."),
    FCM_TASK_IS_NOT_SUCCESS(AppLogger.ERROR, "FirebaseMessaging task no success!!!");

    private String message;
    private int level;

    TokenUploadEvent(int level, String message) {
        this.level = level;
        this.message = message;
    }

}
