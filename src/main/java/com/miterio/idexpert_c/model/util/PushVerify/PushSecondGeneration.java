/*
 * Runs QR code push verification against a push gateway in two requests: one fetches the verify
 * data for a scanned QR id, and a later one sends the user's confirm or cancel. analyzeQRCode
 * pulls the pg and qrId query parameters from the scanned text. get_qrCode_verify_data or its FIDO
 * variant then runs checkData, posts to the gateway, decodes the Base64 verifyData JSON and saves
 * the transaction through setData. send_qrcode_verify_result or its FIDO variant reads those saved
 * values back through getData, posts a Base64 appMessage and adds a PushData record. The send
 * methods therefore depend on an earlier successful fetch having stored its values in the shared
 * preferences, and every outcome reaches the caller only through PushSecondGenerationInterface.
 */
package com.miterio.idexpert_c.model.util.PushVerify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.manager.SafeManager;
import com.miterio.idexpert_c.model.util.CommonUtils;
import com.miterio.idexpert_c.model.util.SendDataTask;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.SignatureGenerator;

import app.log.AppLogger;

/**
 * The public methods return void or a map; progress, success, failure and alerts are all reported
 * through the PSG_Interface passed to the constructor.
 */
public class PushSecondGeneration {
    /**
     * Each constant's toString() is the preference key that setData writes and getData reads, so
     * renaming a constant leaves values already stored under the old name unreachable.
     */
    public enum PSG_Data {
        PSG_ACCOUNT, PSG_PUSHKEY, PSG_SN, PSG_DATA, PSG_URL, PSG_QRID, PSG_CHALLENGE, PSG_TIMESTAMP, PSG_RECEIVETIME, PSG_ISFIDO, PSG_FIDONAME
    }

    public interface PushSecondGenerationInterface {
        /**
         * title and message are string resource ids used when the indicator is shown; every call
         * that hides it in this class passes 0 for both.
         */
        void PSG_Loading(Boolean enable, int title, int message);

        void PSG_onSuccess();

        /**
         * code is either the gateway's code parsed with Integer.valueOf from its response, or the
         * code SendDataTask passes to its fail holder.
         */
        void PSG_onFailure(int code, String message);

        void PSG_Alert(String title, String message);
    }

    private Context context;
    /**
     * These are the default shared preferences: setData writes the current transaction here,
     * getData reads it back, and checkData reads PREF_PUSH_ID from the same store.
     */
    private SharedPreferences preferences;
    /**
     * Every stored string passes through decTransfer with the profile key, with the flag true when
     * writing and false when reading.
     */
    private SafeManager safeManager;

    private PushSecondGenerationInterface PSG_Interface;
    /**
     * A shared singleton; the constructor initializes its preferences before any record is added.
     */
    private RecordManager recordManager;

    public PushSecondGeneration(Context context, PushSecondGenerationInterface PSG_Interface) {
        this.context = context;
        this.PSG_Interface = PSG_Interface;

        // Built once per instance, so setData and getData use the same store for the whole life of
        // this object.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.safeManager = new SafeManager(preferences);

        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(context);
    }

    /**
     * Checks the prerequisites in a fixed order: profile, network, push id, serial number, then
     * URL. The first check that fails shows an alert and returns null, and callers return at once.
     * On success it fills in the profile, push id and URL on the same bean and returns it. No
     * loading indicator is shown yet at this point, so the failure paths do not hide one.
     */
    private PushSecondGenerationBean checkData(PushSecondGenerationBean pushSecondGenerationBean) {
        Profile profile;
        // check profile is exist
        if (pushSecondGenerationBean.getProfile() != null) {
            // A profile on the bean wins; otherwise the selected profile is used, so later code
            // reads a non-null profile from the bean.
            profile = pushSecondGenerationBean.getProfile();
        } else {
            profile = ProfileManager.getInstance().getSelectProfile();
        }

        if (null == profile) {
            String message = context.getString(R.string.no_profile_message);
            PSG_Interface.PSG_Alert(null, message);
            return null;
        } else {
            pushSecondGenerationBean.setProfile(profile);
        }

        // check network is exist
        if (!CommonUtils.checkNetwork(context)) {
            String message = context.getString(R.string.no_network_message);
            PSG_Interface.PSG_Alert(null, message);
            return null;
        }
        // check push id is exist
        String pushID = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_PUSH_ID", null);
        if (pushID == null || pushID.length() == 0) {
            // The suffix -3 marks a missing or empty push id, and -4 below marks a missing serial
            // number; both use the same setup error text.
            String message = context.getString(R.string.push_setup_error_message) + "-3";
            PSG_Interface.PSG_Alert(null, message);
            return null;
        } else {
            pushSecondGenerationBean.setPushID(pushID);
        }
        // check profile serial number is exist
        if (profile.getSn() == null) {
            String message = context.getString(R.string.push_setup_error_message) + "-4";
            PSG_Interface.PSG_Alert(null, message);
            return null;
        }
        // check url is exist
        String url = "";
        // Picks the URL in priority order: a non-empty pg from the QR code, then the profile's
        // pgUrl, then the profile's url. An empty pg counts as absent.
        if(pushSecondGenerationBean.getPg() != null && !pushSecondGenerationBean.getPg().isEmpty()) {
            // use pg
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, "PSG: Use \"pg\".");
            // pg is placed inside the host name, so only letters, digits, '-' and '.' are
            // accepted. For example "node-1" passes, while "node1/x" or "a:b" is rejected with
            // message code -103.
            if (!isHostNamePart(pushSecondGenerationBean.getPg())) {
                AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "PSG: \"pg\" is not a host name.");
                String message = MatchFailed.getMessage(context, -103, "Not support content");
                PSG_Interface.PSG_Alert(null, message);
                return null;
            }
            url = "https://" + pushSecondGenerationBean.getPg() + ".gateway.example:18443/PushGateway/PS";
        } else {
            if(profile.getPgUrl() != null && !profile.getPgUrl().isEmpty()) {
                // use pgUrl
                AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, "PSG: Use profile \"pgUrl\".");
                url = profile.getPgUrl();
            } else {
                // use url
                AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, "PSG: Use profile \"url\".");
                url = profile.getUrl();
            }
        }
        // The profile fallbacks can still give null or empty, which ends the check with the no-URL
        // alert.
        if (url == null || url.length() == 0) {
            String message = context.getString(R.string.no_url_message);
            PSG_Interface.PSG_Alert(null, message);
            return null;
        } else {
            pushSecondGenerationBean.setURL(url);
            return pushSecondGenerationBean;
        }
    }

    /**
     * Fetches the verify data for one QR id and stores it for send_qrcode_verify_result. profile
     * may be null, and pgID may be null or empty, in which case the profile URLs are used.
     */
    public void get_qrCode_verify_data(String qrID, final Profile profile, String pgID) {
        final PushSecondGenerationBean beanResult = new PushSecondGenerationBean();
        beanResult.setPg(pgID);
        beanResult.setReceiveTime();
        beanResult.setProfile(profile);
        beanResult.setQrId(qrID);

        // checkData fills in the bean and returns it, or returns null after it has already
        // alerted.
        final PushSecondGenerationBean pushSecondGenerationBean = checkData(beanResult);
        if (pushSecondGenerationBean == null) return;

        // check parameters
        if (pushSecondGenerationBean.getQrId() == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data: qrId is EMPTY.");
        }
        if (pushSecondGenerationBean.getProfile() == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data: Profile is EMPTY.");
        }

        // Builds a form body such as
        // "operation=get_qrcode_verify_data&qrId=abc&isFidoToken=false&userAccount=...". Values
        // are appended as they are, and the boolean appears as "true" or "false".
        String send = "";
        send += "operation=get_qrcode_verify_data";
        send += "&qrId=" + pushSecondGenerationBean.getQrId();
        send += "&isFidoToken=" + pushSecondGenerationBean.getProfile().isFidoToken();
        send += "&userAccount=" + pushSecondGenerationBean.getProfile().getAccount();
        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);

        // Waits up to 20000 ms; postUrl passes the gateway's JSON to this callback under the
        // "result" key.
        postUrl(20000, pushSecondGenerationBean.getURL(), send, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    JSONObject json = new JSONObject(message.getData().getString("result"));

                    // String.valueOf lets a numeric 0 or a string "0" from the gateway both match
                    // the success test below.
                    String code = String.valueOf(json.get("code"));
                    String responseMessage = String.valueOf(json.get("message"));
                    String verifyData = String.valueOf(json.get("verifyData"));
                    if (code.equals("0")) {
                        // It starts empty, so if getBytes fails the empty array decodes to "",
                        // which then fails the JSON parse and ends in the JSON alert.
                        byte[] vdByte = new byte[0];
                        try {
                            // verifyData is URL-safe Base64 (using '-' and '_' in place of '+' and
                            // '/') of a JSON object, and it is turned back into UTF-8 JSON text
                            // here.
                            vdByte = verifyData.getBytes("UTF-8");
                            // Base64 decode
                            vdByte = Base64.decode(vdByte, Base64.URL_SAFE);
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG, e);
                        }
                        String result = "";
                        try {
                            result = new String(vdByte, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG, e);
                            return false;
                        }
                        JSONObject resultJson;
                        String challenge;
                        try {
                            resultJson = new JSONObject(result);
                            // In this variant challenge is required; if it is missing, the
                            // JSONException leads to the alert and nothing is stored.
                            challenge = String.valueOf(resultJson.get("challenge"));
                        } catch (JSONException je) {
                            jsonExceptionAlert();
                            return false;
                        }

                        // When the profile argument is null, the account comes from the selected
                        // profile. This matches the profile checkData put on the bean.
                        String account;
                        if (profile == null) {
                            // get selected account when profile is null
                            account = ProfileManager.getInstance().getSelectProfile().getAccount();
                        } else {
                            // get account from profile
                            account = profile.getAccount();
                        }

                        //set preference
                        setData(account, pushSecondGenerationBean.getProfile().getPushKey(),
                                pushSecondGenerationBean.getProfile().getSn(),
                                resultJson.toString(), pushSecondGenerationBean.getURL(),
                                pushSecondGenerationBean.getQrId(),
                                String.valueOf(pushSecondGenerationBean.getReceiveTime()),
                                challenge, false, "");

                        // The data is stored before PSG_onSuccess, so a success handler can call
                        // send_qrcode_verify_result at once. The stored data is resultJson
                        // re-serialized, with isFido false and an empty fidoName.
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        // A non-zero gateway code is passed on with its message, and nothing is
                        // stored.
                        PSG_Interface.PSG_onFailure(Integer.valueOf(code), responseMessage);
                    }
                } catch (JSONException e) {
                    // This is reached if the response is not JSON, or if it lacks code, message or
                    // verifyData.
                    jsonExceptionAlert();
                }

                // postUrl ignores this return value.
                return false;
            }
        });
    }

    /**
     * A FIDO variant of get_qrCode_verify_data. It also checks for an empty qrId, adds an
     * appMessage for FIDO-token profiles, treats challenge as optional, and stores the raw decoded
     * text with isFido true.
     */
    public void get_qrCode_verify_data_fido(String qrID, final Profile profile, String pgID) {
        final PushSecondGenerationBean beanResult = new PushSecondGenerationBean();
        beanResult.setPg(pgID);
        beanResult.setReceiveTime();
        beanResult.setProfile(profile);
        beanResult.setQrId(qrID);

        final PushSecondGenerationBean pushSecondGenerationBean = checkData(beanResult);
        if (pushSecondGenerationBean == null) return;

        // check parameters
        if (pushSecondGenerationBean.getQrId() == null || pushSecondGenerationBean.getQrId().isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data_fido: qrId is EMPTY.");
        }
        if (pushSecondGenerationBean.getProfile() == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data_fido: Profile is EMPTY.");
        }

        StringBuilder send = new StringBuilder();
        send.append("operation=get_qrcode_verify_data");
        send.append("&qrId=" + pushSecondGenerationBean.getQrId());
        send.append("&isFidoToken=" + pushSecondGenerationBean.getProfile().isFidoToken());
        send.append("&userAccount=" + pushSecondGenerationBean.getProfile().getAccount());

        // For a FIDO-token profile it appends appMessage, which is the URL-safe Base64 of
        // {"sn":"<serial>"} as UTF-8.
        if (pushSecondGenerationBean.getProfile().isFidoToken()) {
            try {
                JSONObject message = new JSONObject();
                message.put("sn", pushSecondGenerationBean.getProfile().getSn());
                send.append("&appMessage=" + Base64.encodeToString(message.toString().getBytes("UTF-8"), Base64.URL_SAFE));
            } catch (JSONException e) {
                jsonExceptionAlert();
                return;
            } catch (UnsupportedEncodingException e) {
                // This fails before any request is sent, so only the alert is shown, with message
                // code -102.
                PSG_Interface.PSG_Loading(false, 0, 0);
                String message = MatchFailed.getMessage(context, -102, "Not support content");
                PSG_Interface.PSG_Alert(null, message);
                return;
            }
        }

        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);

        postUrl(20000, pushSecondGenerationBean.getURL(), send.toString(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    JSONObject json = new JSONObject(message.getData().getString("result"));

                    String code = String.valueOf(json.get("code"));
                    String responseMessage = String.valueOf(json.get("message"));
                    String verifyData = String.valueOf(json.get("verifyData"));
                    if (code.equals("0")) {
                        byte[] vdByte = new byte[0];
                        try {
                            vdByte = verifyData.getBytes("UTF-8");
                            // Base64 decode
                            vdByte = Base64.decode(vdByte, Base64.URL_SAFE);
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG, e);
                        }
                        String result = "";
                        // The default is empty, because a FIDO response may omit challenge; the
                        // empty value is then stored.
                        String challenge = "";
                        try {
                            result = new String(vdByte, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG, e);
                            return false;
                        }
                        JSONObject resultJson;
                        try {
                            resultJson = new JSONObject(result);
                            if (resultJson.has("challenge")) {
                                challenge = String.valueOf(resultJson.get("challenge"));
                            }
                        } catch (JSONException je) {
                            jsonExceptionAlert();
                            return false;
                        }

                        String account;
                        if (profile == null) {
                            // get selected account when profile is null
                            account = ProfileManager.getInstance().getSelectProfile().getAccount();
                        } else {
                            // get account from profile
                            account = profile.getAccount();
                        }
                        //set preference
                        setData(account, pushSecondGenerationBean.getProfile().getPushKey(),
                                pushSecondGenerationBean.getProfile().getSn(), result,
                                pushSecondGenerationBean.getURL(), pushSecondGenerationBean.getQrId(),
                                String.valueOf(pushSecondGenerationBean.getReceiveTime()),
                                challenge, true, pushSecondGenerationBean.getProfile().getFidoName());

                        // Unlike the non-FIDO path, result is stored exactly as decoded rather
                        // than re-serialized, together with isFido true and the profile's
                        // fidoName.
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onFailure(Integer.valueOf(code), responseMessage);
                    }
                } catch (JSONException e) {
                    jsonExceptionAlert();
                }
                return false;
            }
        });
    }

    /**
     * Returns true only if every character is an ASCII letter, a digit, '-' or '.'. For example,
     * "a.b-1" gives true and "a_b" gives false. An empty string gives true, but checkData only
     * calls it with a non-empty pg.
     */
    private static boolean isHostNamePart(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '.';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hides the loading indicator first, because it may be shown when a parse fails inside a
     * response callback, and then alerts with the JSON decode error.
     */
    private void jsonExceptionAlert() {
        PSG_Interface.PSG_Loading(false, 0, 0);
        String message = MatchFailed.getMessage(context, MatchFailed.ERROR_JSON_DECODE_FAILED, "Not support content");
        PSG_Interface.PSG_Alert(null, message);
    }

    /**
     * Sends the form body to url with a limit of mills milliseconds. It routes the gateway's JSON
     * to callback, and it handles transport or gateway failure itself by hiding the loading
     * indicator and calling PSG_onFailure.
     */
    private void postUrl(int mills, String url, String send, final Handler.Callback callback) {
        SendDataTask sendDataTask = new SendDataTask(url, send);
        // SendDataTask reads the response's status from the "code" and "message" fields.
        sendDataTask.setResponseCodeName("code");
        sendDataTask.setResponseMessageName("message");
        // The completion holder does nothing; loading is hidden only in the success callbacks and
        // the fail path.
        sendDataTask.postWithHolder(mills, new SendDataTask.CompleteHolder() {
            @Override
            public void complete() {
            }
        }, new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject jsonObject) {
                // The JSON is wrapped as a string in a Bundle under "result" and handed straight
                // to callback.handleMessage, on whatever thread runs this holder, rather than
                // posted to a Handler.
                Message msg = new Message();
                Bundle bu = new Bundle();
                bu.putString("result", jsonObject.toString());
                msg.setData(bu);
                callback.handleMessage(msg);


            }
        }, new SendDataTask.FailHolder() {
            @Override
            public void fail(int code, String message) {
                PSG_Interface.PSG_Loading(false, 0, 0);
                // Code -4 is shown with the app's own request-failed text; any other code keeps
                // the message from SendDataTask.
                if (code == -4) {
                    PSG_Interface.PSG_onFailure(code, context.getString(R.string.request_failed_message));
                } else {
                    PSG_Interface.PSG_onFailure(code, message);
                }
            }
        });
    }

    /**
     * Builds the non-FIDO appMessage as URL-safe Base64 of {"operation","signature","sn"}. It
     * returns "" if building the JSON fails, and callers only log that before sending.
     */
    private String getBase64String(send_operation operation, String challenge, String pushKey, String sn) {
        String appMessage = "";
        try {
            JSONObject message = new JSONObject();
            message.put("operation", operation.toString());
            // Only confirm carries a signature, which is made from the stored challenge with the
            // stored pushKey. cancel sends an empty signature.
            if (operation == send_operation.confirm) {
                message.put("signature", getSignature(pushKey, challenge));
            } else {
                message.put("signature", "");
            }
            message.put("sn", sn);

            try {
                appMessage = Base64.encodeToString(message.toString().getBytes("UTF-8"), Base64.URL_SAFE);
                // Without NO_WRAP, Android's Base64 inserts line breaks (every 76 characters and
                // at the end); these are removed before the value goes into the form body.
                appMessage = appMessage.replaceAll("\n", "");
            } catch (UnsupportedEncodingException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PSG, e);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return appMessage;
    }

    /**
     * Builds the FIDO appMessage as URL-safe Base64 of {"operation","sn"}, plus "uafResponse" for
     * confirm. It returns "" on failure.
     */
    private String getBase64String_fido(send_operation operation, String authResponseMessage, String sn) {
        String appMessage = "";
        try {
            JSONObject message = new JSONObject();
            message.put("operation", operation.toString());
            // The caller passes the stored fidoName as sn.
            message.put("sn", sn);
            if (operation == send_operation.confirm) {
                // The authenticator response is Base64-encoded on its own and then encoded again
                // as part of the whole message.
                message.put("uafResponse", Base64.encodeToString(authResponseMessage.getBytes("UTF-8"), Base64.URL_SAFE));
            }
            try {
                appMessage = Base64.encodeToString(message.toString().getBytes("UTF-8"), Base64.URL_SAFE);
            } catch (UnsupportedEncodingException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PSG, e);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return appMessage;
    }

    /**
     * The result becomes the signature field of a confirm appMessage.
     */
    private String getSignature(String pushKey, String challenge) {
        return SignatureGenerator.generate(pushKey, challenge);
    }

    public HashMap<String, String> analyzeQRCode(String qrCode) {
        HashMap<String, String> hashMap = new HashMap<>();
        try {
            Uri uri = Uri.parse(qrCode);
            hashMap.put("pg", uri.getQueryParameter("pg"));
            hashMap.put("qrId", uri.getQueryParameter("qrId"));
            // pg is checked before qrId, and only absence counts. "?pg=&qrId=x" gives an empty pg,
            // which passes here, and checkData later falls back to the profile's URLs.
            if (hashMap.get("pg") == null) {
                String message = MatchFailed.getMessage(context, MatchFailed.ERROR_NOT_FOUND_PG_URL, "not found params:pg");
                PSG_Interface.PSG_Alert(null, message);
                return null;
            }
            if (hashMap.get("qrId") == null) {
                String message = MatchFailed.getMessage(context, MatchFailed.ERROR_URL_DECODE_QRID, "not found params:qrId");
                PSG_Interface.PSG_Alert(null, message);
                return null;
            }
        } catch (Exception e) {
            String message = MatchFailed.getMessage(context, MatchFailed.ERROR_URL_DECODE_FAILED, "Not support content");
            PSG_Interface.PSG_Alert(null, message);
            return null;
        }
        return hashMap;
    }

    public enum send_operation {confirm, cancel}

    /**
     * Sends the user's decision for the transaction stored by the last successful
     * get_qrCode_verify_data, then records it. Every input except operation comes from the
     * preferences, not from arguments.
     */
    public void send_qrcode_verify_result(send_operation operation) {
        String challenge = this.getData(PSG_Data.PSG_CHALLENGE);
        String pushKey = this.getData(PSG_Data.PSG_PUSHKEY);
        String sn = this.getData(PSG_Data.PSG_SN);
        String url = this.getData(PSG_Data.PSG_URL);
        String qrId = getData(PSG_Data.PSG_QRID);

        // check parameters
        if ((qrId == null || qrId.isEmpty())) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: qrId is EMPTY.");
        }
        if (operation == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: operation is EMPTY.");
        }
        if (challenge == null || challenge.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: challenge is EMPTY.");
        }
        if (pushKey == null || pushKey.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: pushKey is EMPTY.");
        }
        if (sn == null || sn.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: sn is EMPTY.");
        }
        if (url == null || url.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: url is EMPTY.");
        }
        String appMessage = getBase64String(operation, challenge, pushKey, sn);
        if (appMessage == null || appMessage.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: appMessage is EMPTY.");
        }

        // Builds a body such as "operation=send_qrcode_verify_result&qrId=abc&appMessage=eyJ...".
        String send = "";
        send += "operation=send_qrcode_verify_result";
        send += "&qrId=" + qrId;
        send += "&appMessage=" + appMessage;
        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);

        // The limit here is 10000 ms, half of the fetch request's limit.
        postUrl(10000, url, send, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    JSONObject json = new JSONObject(message.getData().getString("result"));
                    String code = String.valueOf(json.get("code"));
                    String responseMessage = String.valueOf(json.get("message"));
                    // The record is built from the stored transaction, not from this response; the
                    // response supplies only code and message.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("qrId", getData(PSG_Data.PSG_QRID));
                    jsonObject.put("sn", getData(PSG_Data.PSG_SN));
                    jsonObject.put("Url", getData(PSG_Data.PSG_URL));
                    String messageString = getData(PSG_Data.PSG_DATA);
                    jsonObject.put("message", messageString);
                    jsonObject.put("challenge", (getData(PSG_Data.PSG_CHALLENGE)));
                    // The stored verify data is parsed again and must contain "application";
                    // otherwise the JSONException leads to the alert, and neither a record nor a
                    // result callback follows.
                    JSONObject object = new JSONObject(messageString);
                    JSONObject otherInfo = new JSONObject();
                    otherInfo.put("Application", object.getString("application"));
                    otherInfo.put("Account", getData(PSG_Data.PSG_ACCOUNT));
                    // Only Client_IP and PC_Name are copied from otherInfo in this variant.
                    if (object.has("otherInfo")) {
                        JSONObject other = new JSONObject(object.get("otherInfo").toString());
                        if (other.has("Client_IP"))
                            otherInfo.put("Client_IP", other.getString("Client_IP"));
                        if (other.has("PC_Name"))
                            otherInfo.put("PC_Name", other.getString("PC_Name"));
                    }
                    jsonObject.put("otherInfo", otherInfo);
                    jsonObject.put("account", getData(PSG_Data.PSG_ACCOUNT));
                    jsonObject.put("requestTime", getData(PSG_Data.PSG_TIMESTAMP));

                    PushData pushData = new PushData(context.getString(R.string.qrcode_record_title), jsonObject.toString());
                    // The receive time was stored as the decimal string of the bean's time and is
                    // parsed back to a long here.
                    pushData.setReceiveTime(Long.valueOf(
                            getData(PSG_Data.PSG_RECEIVETIME)));
                    pushData.setCheckTime(new Date().getTime());

                    // The status is "confirm" only when the user confirmed and the gateway
                    // returned 0. For example, confirm with code "5" is recorded as "cancel".
                    if (operation == send_operation.confirm && code.equals("0")) {
                        pushData.setStatus("confirm");
                    } else {
                        pushData.setStatus("cancel");
                    }

                    // The record is added whatever the gateway code, so failed sends are kept in
                    // the history too.
                    recordManager.addRecord(pushData);

                    if (code.equals("0")) {
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onFailure(Integer.valueOf(code), responseMessage);
                    }
                } catch (JSONException e) {
                    jsonExceptionAlert();

                }
                return false;
            }
        });

    }

    /**
     * The FIDO counterpart of send_qrcode_verify_result. authResponseMessage carries the
     * authenticator's response, and the stored fidoName goes into the message's sn field.
     */
    public void send_qrcode_verify_result_fido(send_operation operation, String authResponseMessage) {
        String fidoName = getData(PSG_Data.PSG_FIDONAME);
        String url = getData(PSG_Data.PSG_URL);
        String qrId = getData(PSG_Data.PSG_QRID);

        // check parameters
        if ((qrId == null || qrId.isEmpty())) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: qrId is EMPTY.");
        }
        if (fidoName == null || fidoName.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: fidoName is EMPTY.");
        }
        if (url == null || url.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: url is EMPTY.");
        }

        if (authResponseMessage == null || authResponseMessage.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: authResponseMessage is EMPTY.");
        }
        if (operation == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: operation is EMPTY.");
        }
        // For cancel, authResponseMessage is not used, and the message holds only operation and
        // sn.
        String appMessage = getBase64String_fido(operation, authResponseMessage, fidoName);
        if (appMessage == null || appMessage.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: appMessage is EMPTY.");
        }

        String send = "";
        send += "operation=send_qrcode_verify_result";
        send += "&qrId=" + qrId;
        send += "&appMessage=" + appMessage;
        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);

        postUrl(10000, url, send, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    JSONObject json = new JSONObject(message.getData().getString("result"));
                    String code = String.valueOf(json.get("code"));
                    String responseMessage = String.valueOf(json.get("message"));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("qrId", getData(PSG_Data.PSG_QRID));
                    jsonObject.put("sn", getData(PSG_Data.PSG_SN));
                    jsonObject.put("Url", getData(PSG_Data.PSG_URL));
                    String messageString = getData(PSG_Data.PSG_DATA);
                    jsonObject.put("message", messageString);
                    jsonObject.put("challenge", (getData(PSG_Data.PSG_CHALLENGE)));

                    JSONObject object = new JSONObject(messageString);
                    JSONObject otherInfo = new JSONObject();
                    otherInfo.put("Application", object.getString("application"));
                    otherInfo.put("Account", getData(PSG_Data.PSG_ACCOUNT));
                    // Besides Client_IP and PC_Name, this variant also copies Operator_IP,
                    // Application_IP and shortAuthToken when they are present.
                    if (object.has("otherInfo")) {
                        JSONObject other = new JSONObject(object.get("otherInfo").toString());
                        if (other.has("Client_IP"))
                            otherInfo.put("Client_IP", other.getString("Client_IP"));
                        if (other.has("PC_Name"))
                            otherInfo.put("PC_Name", other.getString("PC_Name"));
                        if (other.has("Operator_IP"))
                            otherInfo.put("Operator_IP", other.getString("Operator_IP"));
                        if (other.has("Application_IP"))
                            otherInfo.put("Application_IP", other.getString("Application_IP"));
                        if (other.has("shortAuthToken"))
                            otherInfo.put("shortAuthToken", other.getString("shortAuthToken"));
                    }
                    jsonObject.put("otherInfo", otherInfo);

                    jsonObject.put("account", getData(PSG_Data.PSG_ACCOUNT));
                    jsonObject.put("requestTime", getData(PSG_Data.PSG_TIMESTAMP));

                    PushData pushData = new PushData(context.getString(R.string.qrcode_record_title), jsonObject.toString());
                    pushData.setReceiveTime(Long.valueOf(
                            getData(PSG_Data.PSG_RECEIVETIME)));
                    pushData.setCheckTime(new Date().getTime());

                    if (operation == send_operation.confirm && code.equals("0")) {
                        pushData.setStatus("confirm");
                    } else {
                        pushData.setStatus("cancel");
                    }

                    recordManager.addRecord(pushData);

                    // The gateway code and message are logged at level 1 on success and level 2 on
                    // failure, in the form "(0) text".
                    if (code.equals("0")) {
                        AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1,
                                String.format("(%s) %s", code, responseMessage));
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2,
                                String.format("(%s) %s", code, responseMessage));
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onFailure(Integer.valueOf(code), responseMessage);
                    }
                } catch (JSONException e) {
                    jsonExceptionAlert();

                }
                return false;
            }
        });
    }

    /**
     * Saves one transaction, and each call replaces all the values from the previous one. data
     * must be JSON containing "timeStamp" for PSG_TIMESTAMP to be filled.
     */
    public void setData(String account, String pushKey, String Sn, String data, String url, String qrId,
                        String receiveTime, String challenge, boolean isFido, String fidoName) {
        String timeStamp = "";
        // If data is not JSON or has no "timeStamp", the exception is printed and an empty
        // timestamp is stored.
        try {
            JSONObject jsonObject = new JSONObject(data);
            timeStamp = jsonObject.get("timeStamp").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All the fields go into one editor. apply() updates the in-memory preferences at once, so
        // a getData call right after this returns the new values even before they are written to
        // disk.
        preferences.edit()
                .putString(PSG_Data.PSG_ACCOUNT.toString(), safeManager.decTransfer(account, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_PUSHKEY.toString(), safeManager.decTransfer(pushKey, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_SN.toString(), safeManager.decTransfer(Sn, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_DATA.toString(), safeManager.decTransfer(data, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_URL.toString(), safeManager.decTransfer(url, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_QRID.toString(), safeManager.decTransfer(qrId, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_CHALLENGE.toString(), safeManager.decTransfer(challenge, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_TIMESTAMP.toString(), safeManager.decTransfer(timeStamp, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_RECEIVETIME.toString(), safeManager.decTransfer(receiveTime, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_FIDONAME.toString(), safeManager.decTransfer(fidoName, IDExpertApplication.getProfileKey(), true))
                .putBoolean(PSG_Data.PSG_ISFIDO.toString(), isFido)
                .apply();
    }

    /**
     * Reads the value stored under the constant's name and passes it to decTransfer with the flag
     * false. If nothing was ever stored, the string passed on is null.
     */
    public String getData(PSG_Data data) {
        String str_temp = preferences.getString(data.toString(), null);
        return safeManager.decTransfer(str_temp, IDExpertApplication.getProfileKey(), false);
    }
}
