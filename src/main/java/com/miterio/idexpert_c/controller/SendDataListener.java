/*
 * Receives the outcome of a send task and shows the matching dialog on RegisterActivity's UI
 * thread. Failure dialogs send their buttons to Register's failure listener or to sendFailed.
 */
package com.miterio.idexpert_c.controller;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.util.SendDataTaskHolder;

class SendDataListener implements SendDataTaskHolder {

    final RegisterActivity activity;

    SendDataListener(RegisterActivity active) {
        activity = active;
    }

    private void showErrorMessage(final String message) {
        activity.commonUi.showAlertDialogNoTitle(message, activity.register.registerFailed_BtnListener);
    }

    private void hideProgress() {
        activity.showProgress(false);
    }

    private void showServerError(int code, String message) {
        activity.commonUi.showAlertDialog(String.valueOf(code),
                message, activity.register.registerFailed_BtnListener, false);
    }

    /**
     * HTTP errors and empty results both lead to register.sendFailed when the dialog's button is
     * pressed.
     */
    private void showHttpError() {
        activity.commonUi.showAlertDialog(R.string.I2, new SendFailedRetryListener(this));
    }

    private void showEmptyResult() {
        activity.commonUi.showAlertDialog(R.string.a3, new SendFailedListener(this));
    }

    @Override
    public void jsonError(final String message) {
        activity.runOnUiThread(() -> showErrorMessage(message));
    }

    @Override
    public void sendDataComplete() {
        activity.runOnUiThread(() -> hideProgress());
    }

    @Override
    public void sendDataError(int code, final String message) {
        // The message is built before switching threads. The numeric code becomes the dialog's
        // first text, for example 500 becomes "500".
        final String errorMsg = activity.register.getDataErrorMsg(code, message);
        activity.runOnUiThread(() -> showServerError(code, errorMsg));
    }

    @Override
    public void sendDataHTTPError() {
        activity.runOnUiThread(() -> showHttpError());
    }

    @Override
    public void sendDataResultEmpty() {
        activity.runOnUiThread(() -> showEmptyResult());
    }
}
