/*
 * Logs camera events under the CAMERA category at each constant's level; log appends a non-empty
 * memo in parentheses, so QR_TYPE with memo "abc" writes "[Camera] QRCode Type(abc)".
 */
package app.log;

public enum CameraEvent {
    QR_TYPE(AppLogger.INFO, "QRCode Type"),
    MANUAL_INPUT_ID(AppLogger.INFO, "Input QR Code ID,Type");
    private int level;
    private String message;
    private boolean inputRequired = false;

    CameraEvent(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public void log(String memo, Class callStackClass) {
        if (memo != null && memo.length() > 0) {
            String tempMemo = this.message + "(" + memo + ")";
            AppLogger.getInstance().log(AppLogger.LogCategory.CAMERA, level, tempMemo);
        } else {
            String tempMemo = this.message;
            AppLogger.getInstance().log(AppLogger.LogCategory.CAMERA, level, tempMemo);
        }
    }
}
