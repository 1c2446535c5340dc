/*
 * Names the steps of FIDO registration, de-registration and authentication, each with an AppLogger
 * level and fixed text, and writes them under the FIDO category. log appends a non-empty memo in
 * parentheses; a null or empty memo writes the message alone.
 */
package app.log;

public enum FidoEvent {
    REQUIRE_REGISTER(AppLogger.INFO, "Register Step 1, Require register data by FidoGateway"),
    RESPONSE_REGISTER(AppLogger.INFO, "Register Step 2, Require register data by FidoGateway"),
    FIDO_CLIENT_REGISTERED(AppLogger.INFO, "Register Step 3, Client notifies FidoGateway that registration is complete."),
    FIDO_CLIENT_WILL_DEREGISTER(AppLogger.INFO, "Client SDK will De-Register"),
    FIDO_WILL_START_AUTH(AppLogger.INFO, "Client SDK will start fido auth."),
    FIDO_START(AppLogger.INFO, "Client SDK start fido auth."),
    ERROR_USER_REGISTERED_AUTHENTICATOR_LIST_IS_EMPTY(AppLogger.INFO, "De-Register failed,because SDK get Authenticator List is empty.");

    private String message;
    private int level;

    FidoEvent(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public void log(String memo, Class callStackClass) {
        // Example: FIDO_START with memo "ok" writes "[Fido] Client SDK start fido auth.(ok)" at
        // INFO.
        if (memo != null && memo.length() > 0) {
            String tempMemo = this.message + "(" + memo + ")";
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, level, tempMemo);
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, level, this.message);
        }
    }
}
