/*
 * Posts a request body over HTTPS on a background thread and hands the response to callbacks on
 * the main thread. doInBackground builds one string, either the response body or a text starting
 * "Http error:", and onPostExecute picks one of three reporting paths by which holders are set.
 * The caller must set responseCodeName and responseMessageName before the result arrives, since
 * the JSON paths read those key names; a code of 0 under the code key counts as success. Each
 * instance runs once, as AsyncTask allows a single execute.
 */
package com.miterio.idexpert_c.model.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;

public class SendDataTask extends AsyncTask<String, Integer, String> {
    private final String TAG = "SendDataTask";
    private final int CONNECT_SUCCESS = HttpURLConnection.HTTP_OK;
    /**
     * Server-level success code expected under responseCodeName, separate from the HTTP status.
     */
    private final int SERVER_RECEIVE_SUCCESS = 0;
    private String url;
    private String operation;
    private String action;
    private SendDataTaskHolder sendDataTaskHolder;
    private CompleteHolder completeHolder;
    private SuccessHolder successHolder;
    private FailHolder failedHolder;
    private String responseCodeName;
    private String responseMessageName;

    public String getAction() {
        return action;
    }

    public String getOperation() {
        return operation;
    }

    public String getResponseCodeName() {
        return responseCodeName;
    }

    public String getResponseMessageName() {
        return responseMessageName;
    }

    public SendDataTaskHolder getSendDataTaskHolder() {
        return sendDataTaskHolder;
    }

    public SuccessHolder getSuccessHolder() {
        return successHolder;
    }

    public String getUrl() {
        return url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setResponseCodeName(String responseCodeName) {
        this.responseCodeName = responseCodeName;
    }

    public void setResponseMessageName(String responseMessageName) {
        this.responseMessageName = responseMessageName;
    }

    public void setSendDataTaskHolder(SendDataTaskHolder sendDataTaskHolder) {
        this.sendDataTaskHolder = sendDataTaskHolder;
    }

    public void setSuccessHolder(SuccessHolder successHolder) {this.successHolder = successHolder;}

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * url is the endpoint and operation is the body written as-is, such as an already form-encoded
     * "action=...&account=..." string.
     */
    public SendDataTask(String url, String operation) {
        this.url = url;
        this.operation = operation;
    }

    /**
     * Stores the three holders and the timeout in milliseconds, then starts the task; with all
     * three non-null and no SendDataTaskHolder set, results go to completeWithHolder.
     */
    public void postWithHolder(int timeoutInterval, CompleteHolder completeHolder,
                               SuccessHolder successHolder, FailHolder failedHolder) {
        this.completeHolder = completeHolder;
        this.successHolder = successHolder;
        this.failedHolder = failedHolder;
        this.timeoutInterval = timeoutInterval;
        execute();
    }

    /**
     * The params are ignored; everything comes from fields set before execute.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            return this.httpsDataHelper();
        } catch (NoSuchAlgorithmException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.NETWORK, e);
        }
        // Returns null only when httpsDataHelper throws NoSuchAlgorithmException; the completion
        // paths treat null like an empty result.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Order matters: a SendDataTaskHolder takes precedence over the three-holder path, which
        // takes precedence over the success-only path; if none match, the result is dropped.
        if (sendDataTaskHolder != null && successHolder != null) {
            complete(result);
            return;
        }

        if (completeHolder != null && successHolder != null && failedHolder != null) {
            completeWithHolder(result);
            return;
        }

        // Unlike the other paths, this one skips null or empty results silently.
        if (successHolder != null && result != null && result.length() != 0) {
            completeOnlySuccessHolder(result);
            return;
        }
    }

    /**
     * Stays 0 unless postWithHolder sets it; HttpURLConnection treats 0 as no timeout, so tasks
     * started with a plain execute() never time out.
     */
    private int timeoutInterval;

    private String httpsDataHelper() throws NoSuchAlgorithmException {
        StringBuilder content = new StringBuilder(200);
        BufferedReader is = null;
        BufferedWriter os = null;
        HttpsURLConnection urlCon = null;
        InputStreamReader isReader = null;
        OutputStreamWriter outputWriter = null;

        try {
            // The URL must be https, since the connection is cast to HttpsURLConnection.
            urlCon = (HttpsURLConnection) new URL(url).openConnection();
            urlCon.setDoInput(true);
            urlCon.setDoOutput(true);
            // Chunk length 0 lets the connection pick its default chunk size, so the body is
            // streamed without a known length.
            urlCon.setChunkedStreamingMode(0);
            urlCon.setUseCaches(false);
            urlCon.setRequestMethod("POST");
            // Both connecting and reading are bounded by the same interval.
            urlCon.setConnectTimeout(timeoutInterval);
            urlCon.setReadTimeout(timeoutInterval);
            outputWriter = new OutputStreamWriter(urlCon.getOutputStream());
            os = new BufferedWriter(outputWriter);
            os.write(operation);
            // Closing the writer flushes the body and ends the request before the response code is
            // read.
            os.close();
            int responseCode = urlCon.getResponseCode();
            // Only 200 reads the body; any other status becomes e.g. "Http error:500", which every
            // completion path recognises by its "Http error" text.
            if (responseCode == CONNECT_SUCCESS) {
                isReader = new InputStreamReader(urlCon.getInputStream());
                is = new BufferedReader(isReader);

                String input;
                // Lines are joined without separators, so a multi-line JSON body still parses but
                // its line breaks are lost.
                while ((input = is.readLine()) != null) {
                    content.append(input);
                }
                urlCon.getInputStream().close();

            } else {
                content.append("Http error:").append(responseCode);
            }
        } catch (IOException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.NETWORK, e);

            // For an unknown host the whole exception text, which includes the class name, is
            // kept, so completeWithHolder can spot "UnknownHostException" and report -4; other
            // failures keep only the message.
            if (e.toString() != null && e.toString().contains("UnknownHostException")) {
                content.append("Http error:").append(e);
            } else {
                content.append("Http error:").append(e.getLocalizedMessage());
            }
        } finally {
            // Streams are closed on both success and failure; close() logs rather than throws, so
            // a failing close does not replace the result.
            close(is);
            close(os);
            close(isReader);
            close(outputWriter);
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }

        return content.toString();
    }

    private void close(Closeable closeable) {
        if (closeable != null){
            try {
                closeable.close();
            }
            catch (IOException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.NETWORK, e);
            }
        }
    }

    /**
     * Always calls sendDataComplete first, then exactly one outcome: empty result, HTTP error,
     * success to successHolder, server error with code and message, or JSON error.
     */
    private void complete(String result) {
        sendDataTaskHolder.sendDataComplete();

        if (result == null || result.equals("")) {
            sendDataTaskHolder.sendDataResultEmpty();
            return;
        }

        if (result.contains("Http error")) {
            sendDataTaskHolder.sendDataHTTPError();
            return;
        }

        try {
            JSONObject resultJSON = new JSONObject(result);
            // A missing or non-numeric key throws JSONException, reported through jsonError.
            int code = resultJSON.getInt(responseCodeName);
            if (SERVER_RECEIVE_SUCCESS == code) {
                successHolder.success(resultJSON);
            } else {
                String message = resultJSON.getString(responseMessageName);
                sendDataTaskHolder.sendDataError(code, message);
            }
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.NETWORK, e);
            sendDataTaskHolder.jsonError("JSONException");
        }
    }

    /**
     * Reports failures through fixed negative codes: -3 empty, -4 unknown host, -1 other HTTP or
     * network error, -2 bad JSON; a server error passes its own code and message. For example
     * "Http error:java.net.UnknownHostException: ..." gives -4.
     */
    private void completeWithHolder(String result) {
        completeHolder.complete();

        if (result == null || result.equals("")) {
            failedHolder.fail(-3, "Result Empty");
            return;
        }
        
        // Must come before the general "Http error" check, or unknown-host failures would be
        // reported as -1.
        if (result.contains("Http error") && result.contains("UnknownHostException")) {
            failedHolder.fail(-4, result);
            return;
        }
        
        if (result.contains("Http error")) {
            failedHolder.fail(-1, result);
            return;
        }

        try {
            JSONObject resultJSON = new JSONObject(result);
            int errorCode = resultJSON.getInt(responseCodeName);
            if (SERVER_RECEIVE_SUCCESS == errorCode) {
                successHolder.success(resultJSON);
            } else {
                String message = resultJSON.getString(responseMessageName);
                failedHolder.fail(errorCode, message);
            }
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.NETWORK, e);
            failedHolder.fail(-2, e.getLocalizedMessage());
        }
    }

    /**
     * Notifies only on success; non-zero codes, HTTP errors and bad JSON end here with no
     * callback, only a log entry for JSON failures.
     */
    private void completeOnlySuccessHolder(String result) {
        if (result.contains("Http error")) {
            return;
        }

        try {
            JSONObject resultJSON = new JSONObject(result);
            int errorCode = resultJSON.getInt(responseCodeName);
            if (SERVER_RECEIVE_SUCCESS == errorCode) {
                successHolder.success(resultJSON);
            }
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.NETWORK, e);
        }
    }

    /**
     * Receives the parsed response when the code under responseCodeName is 0.
     */
    public interface SuccessHolder {
        void success(JSONObject resultJSON);
    }

    /**
     * Receives a server error code with its message, or one of the negative codes from
     * completeWithHolder.
     */
    public interface FailHolder {
        void fail(int errorCode, String errorMessage);
    }

    /**
     * Runs first in the three-holder path, before success or failure is reported.
     */
    public interface CompleteHolder {
        void complete();
    }
}
