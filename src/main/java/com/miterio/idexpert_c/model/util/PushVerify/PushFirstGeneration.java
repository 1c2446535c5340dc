/*
 * Handles a push request started from a scanned QR code. analyzeQRCode parses the scanned JSON
 * into pgUrl, agentCode and an optional tokenList, and a tokenList is decrypted to pick which
 * stored profile is selected. getQRCodePush then runs a bean through checkData, which resolves and
 * validates the profile, network, stored push id, serial and URL. It then posts an
 * operation=get_qrcode_push form to that URL. Loading state, success and alerts are reported
 * through the caller's PushFirstGenerationInterface. The other fields are caller-held state, and
 * resetData clears the data, query and redirect values.
 */
package com.miterio.idexpert_c.model.util.PushVerify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SafeManager;
import com.miterio.idexpert_c.model.util.CommonUtils;
import com.miterio.idexpert_c.model.util.HexUtils;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;

public class PushFirstGeneration {

    private Context context;
    private PushFirstGenerationInterface PFG_Interface;
    /**
     * Hex digits that decrypt places between two string resources to build the key bytes; the
     * local `code` variables in checkData and analyzeQRCode shadow this field.
     */
    private String code = "10905D8A9C9D6B8D9A9102";
    private int count = 0;
    /**
     * Only read back through getters; getRedirectUrl prefers Redirect_Url over redirectUrl.
     */
    private String data,queryParam,redirectUrl,Redirect_Url;

    public PushFirstGeneration(Context context, PushFirstGenerationInterface pfg_interface){
        this.context = context;
        this.PFG_Interface = pfg_interface;
    }

    /**
     * Stops at the first problem with a PFG_Alert and a null return, checking in this order:
     * profile (the bean's own, else the currently selected one), network, stored push id, profile
     * serial, then URL. On success the same bean comes back with its profile, push id and URL
     * filled in.
     */
    private PushFirstGenerationBean checkData(PushFirstGenerationBean b){
        String message;
        String title = null;
        // Shadows the key field, so every alert raised here carries code -1 and a null title.
        int code = -1;

        Profile profile;
        if (b.getProfile() != null) {
            profile = b.getProfile();
        } else {
            profile = ProfileManager.getInstance().getSelectProfile();
        }
        if (profile == null) { // profile EMPTY
            message = context.getString(com.miterio.idexpert_c.R.string.a);
            PFG_Interface.PFG_Alert(code, title, message);
            return null;
        }
        b.setProfile(profile);

        if (!CommonUtils.checkNetwork(context)){
            message = context.getString(com.miterio.idexpert_c.R.string.w2);
            PFG_Interface.PFG_Alert(code, title, message);
            return null;
        }

        String pushId = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PREF_PUSH_ID", null);
        // A missing or empty "PREF_PUSH_ID" shows the c0 message with "-1" appended; a null serial
        // below shows the same message with "-2", which keeps the two cases apart.
        if (pushId == null || pushId.length() == 0) {
            message = context.getString(com.miterio.idexpert_c.R.string.c0)+"-1";
            PFG_Interface.PFG_Alert(code, title, message);
            return null;
        }
        b.setPushID(pushId);

        if (profile.getSn() == null) {
            message = context.getString(com.miterio.idexpert_c
                    .R.string.c0)+"-2";
            PFG_Interface.PFG_Alert(code, title, message);
            return null;
        }

        String pgUrl = null;
        // A non-null bean URL wins even when empty. The profile's pgUrl is taken only when
        // non-empty, so an empty profile value leads to the j2 alert.
        if (b.getURL() != null){
            pgUrl = b.getURL();
        }else if (profile.getPgUrl() != null){
            if (profile.getPgUrl().length() != 0) {
                pgUrl = profile.getPgUrl();
            }
        }

        if (pgUrl == null) {
            message = context.getString(com.miterio
                    .idexpert_c.R.string.j2);
            PFG_Interface.PFG_Alert(code, title, message);
            return null;
        }
        b.setURL(pgUrl);

        return b;
    }
    /**
     * Selects the first entry of the decrypted JSON array that ProfileManager resolves to a stored
     * profile. Null or empty input, no match, or a parse failure leaves the selection unchanged;
     * exceptions are only logged. Because decrypt falls back to its input, a plain unencrypted
     * JSON array is also accepted.
     */
    private void setProfile(String data){
        if (data == null){
            return;
        }
        if (data.isEmpty()){
            return;
        }
        String dat = decrypt(data);

        try {
            JSONArray array = new JSONArray(dat);
            ProfileManager pm = ProfileManager.getInstance();
            for (int i = 0; i < array.length(); i++){
                Profile profile = pm.getProfile(array.get(i).toString());
                if (profile != null){
                    pm.setSelectProfile(profile.getSn());
                    return;
                }
            }
        }catch(Exception e){
            AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
        }
    }

    /**
     * Turns URL-safe Base64 into UTF-8 text. If Base64.decode throws, bytes still holds the raw
     * UTF-8 input, so the input text comes back unchanged.
     */
    public String decode(String data) {
        byte[] bytes = new byte[0];
        try {
            bytes = data.getBytes("UTF-8");
            bytes = Base64.decode(bytes, Base64.URL_SAFE);
        } catch (Exception e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
        }

        String finalText = null;
        try {
            finalText = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
        }
        return finalText;
    }

    /**
     * Decodes standard Base64, rewrites the bytes as a hex string, URL-decodes it, and splits it.
     * The first 32 hex chars go to SafeManager.decTransfer as v and the remainder as the
     * ciphertext. For example, 48 decoded bytes give 96 hex chars: 32 for v and 64 for the
     * ciphertext. Fewer than 32 chars makes substring throw, which is caught.
     */
    public String decrypt(String data){
        String newData = null;
        byte[] key;
        SafeManager safeManager;
        try {
            key = HexUtils.hexStrToBytes(context.getString(com.miterio.idexpert_c.R.string.j)+code + context
                    .getString(com.miterio.idexpert_c.R.string.P3));
            String decoded = HexUtils.bytesToHex(android.util.Base64.decode(data,
                    android.util.Base64.DEFAULT));
            decoded = URLDecoder.decode(decoded, "UTF-8");
            String v = decoded.substring(0, 32); // Get 16 bytes
            String encrypted = decoded.substring(32);
            safeManager = new SafeManager(PreferenceManager.getDefaultSharedPreferences(context));
            newData = safeManager.decTransfer(encrypted, key, v);
        } catch (Exception e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
        }
        // Any exception or null result hands back the original input, so callers such as
        // setProfile go on to parse it as-is.
        if (newData == null) {
            newData = data;
        }
        return newData;
    }

    /**
     * URL-safe Base64 of the UTF-8 bytes. Android's encoder wraps long output with newlines, and
     * these are stripped so the result is one line; padding is kept.
     */
    public String encode(String inputStr) {
        String output = null;
        try {
            output = android.util.Base64.encodeToString(inputStr
                            .getBytes("UTF-8"),
                    Base64.URL_SAFE);
            output = output.replaceAll("\n", "");
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
        }
        return output;
    }
    public int getCount() {
        return count;
    }
    public String getData() {
        return data;
    }
    /**
     * A null pushUrl falls back to the profile's pgUrl and a null profile to the selected one. An
     * empty pushUrl is kept as-is. The checks after checkData only log empty values; the request
     * is still sent.
     */
    public void getQRCodePush(String pushUrl,Profile profile,String agentCode) {
        PushFirstGenerationBean bean = new PushFirstGenerationBean();
        bean.setURL(pushUrl);
        bean.setProfile(profile);
        bean.setAgentCode(agentCode);
        bean = checkData(bean);
        if (bean == null){
            return;
        }
        if (bean.getProfile() == null){
            AppLogger.getInstance().log(AppLogger.LogCategory.PFG, 2,"getQRCodePush: Profile is EMPTY.");
        }
        if (bean.getProfile().getSn() == null || bean.getProfile().getSn().isEmpty()){
            AppLogger.getInstance().log(AppLogger.LogCategory.PFG, 2,"getQRCodePush: sn is EMPTY.");
        }
        if (bean.getPushID() == null || bean.getPushID().isEmpty()){
            AppLogger.getInstance().log(AppLogger.LogCategory.PFG, 2,"getQRCodePush: PushID is EMPTY.");
        }
        if (bean.getAgentCode() == null || bean.getAgentCode().isEmpty()){
            AppLogger.getInstance().log(AppLogger.LogCategory.PFG, 2,"getQRCodePush: AgentCode is EMPTY.");
        }

        // Loading is turned on before the post and turned off, with resource ids 0, in both the
        // success and fail callbacks; the complete callback does nothing.
        PFG_Interface.PFG_Loading(Boolean.TRUE, com.miterio.idexpert_c.R.string.e, com.miterio.idexpert_c.R.string.e);
        String sn = bean.getProfile().getSn();
        String pushid = bean.getPushID();
        String agentcode = bean.getAgentCode();
        // For sn=123, pushId=abc and agentCode=X1 this yields
        // "operation=get_qrcode_push&sn=123&pushId=abc&agentCode=X1".
        String params = "operation=get_qrcode_push&sn="+sn+"&pushId="+pushid+"&agentCode="+agentcode;
        SendDataTask task = new SendDataTask(bean.getURL(),params);
        // Names the response JSON keys that SendDataTask reads for the result code and message.
        task.setResponseCodeName("code");
        task.setResponseMessageName("message");
        task.postWithHolder(10000, new SendDataTask.CompleteHolder() {
            @Override
            public void complete() {
            }
        }, new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject response){
                PFG_Interface.PFG_Loading(Boolean.FALSE,0,0);
                PFG_Interface.PFG_onSuccess(response);
            }
        }, new SendDataTask.FailHolder() {
            @Override
            public void fail(int code, String message) {
                PFG_Interface.PFG_Loading(Boolean.FALSE,0,0);
                String errMessage = MatchFailed.getMessage(context,code,message);
                String errTitle = null;
                // Code -4 shows the fixed o0 text instead of MatchFailed's message; every other
                // code shows MatchFailed.getMessage's text.
                if (code == -4){
                    PFG_Interface.PFG_Alert(code, errTitle,context.getString
                            (com.miterio.idexpert_c.R.string.o0));
                }else{
                    PFG_Interface.PFG_Alert(code, errTitle, errMessage);
                }
            }
        });
    }

    /**
     * Returns a map holding pgUrl, agentCode and, when present and non-empty, tokenList, or null
     * after an alert. Missing keys alert with -1, empty values with -2, and unparsable JSON with
     * -1. For example {"pgUrl":"u","agentCode":"A"} gives {pgUrl=u, agentCode=A}. A non-empty
     * tokenList also changes the selected profile before this returns.
     */
    public HashMap<String, String> analyzeQRCode(String qrcode) {
        HashMap<String, String> qrFields = new HashMap<>();
        try {
            AppLogger.getInstance().log(AppLogger.LogCategory.PFG, 1, "qrcodeString:" + qrcode);

            JSONObject object = new JSONObject(qrcode);

            int code = -1;
            String error = null;
            if (!object.has("pgUrl")){
                error = MatchFailed.getMessage(context,MatchFailed.ERROR_NOT_FOUND_PG_URL,"not found params:pgUrl");
                PFG_Interface.PFG_Alert(code, null, error);
                return null;
            }
            if (!object.has("agentCode")){
                error = MatchFailed.getMessage(context,MatchFailed.ERROR_NOT_FOUND_AGENT_CODE,"not found params:agentCode");
                PFG_Interface.PFG_Alert(code, null, error);
                return null;
            }
            String pgUrl = object.getString("pgUrl");
            if (pgUrl.isEmpty()){
                error = MatchFailed.getMessage(context,MatchFailed.ERROR_NOT_FOUND_PG_URL,"not found params:pgUrl");
                PFG_Interface.PFG_Alert(-2, null, error);
                return null;
            }
            qrFields.put("pgUrl",pgUrl);
            String agentCode = object.getString("agentCode");
            if (agentCode.isEmpty()){
                error = MatchFailed.getMessage(context,MatchFailed.ERROR_NOT_FOUND_AGENT_CODE,"not found params:agentCode");
                PFG_Interface.PFG_Alert(-2, null, error);
                return null;
            }
            qrFields.put("agentCode",agentCode);

            if (object.has("tokenList")){
                String tokenList = object.getString("tokenList");
                if (!tokenList.isEmpty()) {
                    qrFields.put("tokenList", tokenList);
                    setProfile(tokenList);
                }
            }
        } catch (JSONException e) {
            String error = MatchFailed.getMessage(context,MatchFailed.ERROR_JSON_DECODE_FAILED,"Not support content");
            PFG_Interface.PFG_Alert(-1, null, error);
            return null;
        }
        return qrFields;

    }

    public String getQueryParam() {
        return queryParam;
    }
    /**
     * Redirect_Url, set through setRedirect_Url, takes priority over redirectUrl; the result is
     * null when neither is set.
     */
    public String getRedirectUrl() {
        if (Redirect_Url != null){
            return Redirect_Url;
        }else{
            if (redirectUrl != null){
                return redirectUrl;
            }
        }
        return null;
    }

    /**
     * Leaves count untouched.
     */
    public void resetData() {
        data = null;
        redirectUrl = null;
        queryParam = null;
        Redirect_Url = null;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public void setData(String data) {
        this.data = data;
    }
    public void setQueryParam(String queryParam) {
        this.queryParam = queryParam;
    }
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
    public void setRedirect_Url(String redirectUrl){Redirect_Url = redirectUrl;}

    /**
     * With more than one stored profile, a list of full names is shown; picking one selects that
     * profile by serial, then calls the callback with an empty Message. With zero or one profile,
     * the callback runs at once and the selection is unchanged.
     */
    public void showProfileList(Activity activity, Handler.Callback callback){
        ProfileManager pm = ProfileManager.getInstance();
        final List<Profile> list = pm.getProfileList();
        if (list.size() > 1){
            String[] profileNames = new String[list.size()];
            for (int i = 0; i < list.size(); i++){
                profileNames[i] = list.get(i).getFullName();
            }
            Dialog dialog = new CommonUI(activity).createListDialog(context.getString(com.miterio.idexpert_c.R.string.c),
                profileNames, (dialog1, which) -> {
                    dialog1.dismiss();
                    pm.setSelectProfile(list.get(which).getSn());
                    callback.handleMessage(new Message());
                });
            // Cannot be dismissed without a choice, so the callback runs only after a profile is
            // picked.
            dialog.setCancelable(false);
            dialog.show();
        }else{
            callback.handleMessage(new Message());
        }
    }
    
    /**
     * Host-supplied callbacks. PFG_Loading passes an on/off flag with title and message resource
     * ids (0 when turning off), and PFG_Alert passes an error code, an optional title and the
     * text.
     */
    public interface PushFirstGenerationInterface {
        void PFG_onSuccess(JSONObject response);
        void PFG_onFailure(int code, String message);
        void PFG_Loading(Boolean b, int titleResId, int msgResId);
        void PFG_Alert(int code, String title, String message);
    }
}
