/*
 * Singleton that sets up the Umeng push SDK, registers the device and sends the resulting push
 * token to each profile's gateway. init must run before register or any upload method, since it
 * creates the preferences and push agent they use. A successful registration saves the token under
 * PREF_PUSH_ID and re-sends it to the profile list remembered from the last
 * updatePushIdToAllPushGateways call; a failure is kept as a message that isFailed reports.
 */
package com.miterio.idexpert_c.model.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.service.PushService;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

import app.log.AppLogger;
import app.log.TokenUploadEvent;

public class UmengHelper implements IUmengRegisterCallback {
    /**
     * Created lazily in getInstance; the synchronized accessor keeps two threads from creating
     * separate instances.
     */
    private static UmengHelper umengHelper;

    final private String appKey = "YOUR_UMENG_APP_KEY";
    final private String UMS = "YOUR_UMENG_MESSAGE_SECRET";
    private Context context;
    private String failedMessage = null;
    private SharedPreferences sharedPref;
    private PushAgent pushAgent;

    private CompleteHolder completeHolder;
    public interface CompleteHolder {
        void success();
        void failed(String error);
    }

    /**
     * Set by updatePushIdToAllPushGateways even when that call returns early, so a later token
     * from onSuccess can still reach these profiles.
     */
    private List<Profile> profiles;
    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setCompleteHolder(CompleteHolder completeHolder) {
        this.completeHolder = completeHolder;
    }

    private UmengHelper() {

    }

    public void init(Context context) {
        this.context = context;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        UMConfigure.preInit(context, appKey, "Umeng");
        UMConfigure.init(context, appKey, "Umeng" ,UMConfigure.DEVICE_TYPE_PHONE, UMS);

        pushAgent = PushAgent.getInstance(context);
        pushAgent.setPushIntentServiceClass(PushService.class);
    }

    public static synchronized UmengHelper getInstance() {
        if(umengHelper == null) {
            umengHelper = new UmengHelper();
        }
        return umengHelper;
    }

    public void register(){
        pushAgent.register(this);
    }

    /**
     * True only for a non-empty message, so setFailedMessage(null) or an empty string clears the
     * failed state.
     */
    public boolean isFailed() {
        return failedMessage != null && failedMessage.length() > 0;
    }

    /**
     * Called by the push SDK with the new token; saving it before the upload matters, since
     * updatePushIdToAllPushGateways reads the token back from preferences.
     */
    @Override
    public void onSuccess(String deviceToken) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString("PREF_PUSH_ID", deviceToken);
        sharedPrefEditor.apply();
        if (profiles != null) {
            updatePushIdToAllPushGateways(profiles);
        }
        if(completeHolder != null) {
            completeHolder.success();
        }
    }

    @Override
    public void onFailure(String s, String s1) {
        // Joins both SDK values with a colon, so "a" and "b" become "a:b".
        failedMessage = s + ":" + s1;
        if(completeHolder != null) {
            completeHolder.failed(failedMessage);
        }
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    /**
     * Returns at the first missing precondition: no stored token, an empty token, then no profile
     * list. Otherwise it starts one task per profile whose stored push id is non-null and differs
     * from the token, and returns UPLOADING_TO_GATEWAY whatever those tasks later do.
     */
    public TokenUploadEvent updatePushIdToAllPushGateways(List<Profile> profiles) {
        this.profiles = profiles;
        final String pushId = sharedPref.getString("PREF_PUSH_ID", null);
        if (pushId == null) {
            return TokenUploadEvent.UPLOAD_FAILED_NO_TOKEN;
        } else if (pushId.length() == 0) {
            return TokenUploadEvent.UPLOAD_FAILED_TOKEN_EMPTY;
        } else if (profiles == null) {
            return TokenUploadEvent.UPLOAD_FAILED_NO_PROFILE;
        }

        for (final Profile profile : profiles) {
            // Profiles with a null push id are skipped, as are those already holding the current
            // token.
            if (profile.getPushId() != null && !profile.getPushId().equals(pushId)) {
                SendDataTask task = updatePushIdTask(profile, pushId, context);
                task.setResponseCodeName("returnCode");
                task.setResponseMessageName("msg");
                task.setSuccessHolder(new SendDataTask.SuccessHolder() {
                    @Override
                    public void success(JSONObject resultJSON) {
                        // On success the profile's stored push id is set to the uploaded token and
                        // the change is logged.
                        ProfileManager.getInstance().updateProfilePushId(profile.getSn(),
                                pushId).log(profile.getShortSn(), getClass());
                    }
                });
                // Started with a plain execute(), so the request has no timeout and only a reply
                // with 0 under returnCode has any effect.
                task.execute();
            }
        }

        return TokenUploadEvent.UPLOADING_TO_GATEWAY;
    }

    /**
     * Builds but does not start the task and sets no response key names; the caller configures and
     * runs it.
     */
    public SendDataTask offlineRegisterUploadPushId(Profile profile) {
        final String pushId = sharedPref.getString("PREF_PUSH_ID", null);
        return updatePushIdTask(profile, pushId, context);
    }

    /**
     * Uses the profile's stored push id and its base url, not the gateway url, and returns the
     * task unstarted.
     */
    public SendDataTask offlineCancelPushActivate(Profile profile) {
        String url = profile.getUrl();
        String post = "action=offlineCancelPushActivate&account=" + profile.getAccount() +
                "&pushId=" + profile.getPushId() +
                "&motpSn=" + profile.getSn() +
                "&mobileType=" + profile.getMobileType();
        return new SendDataTask(url, post);
    }

    private SendDataTask updatePushIdTask(Profile profile, final String pushId, Context context) {
        String url = profile.getUrl();
        // A non-empty gateway url replaces the profile url, with a path ending in PushGateway/PS
        // turned into one ending in RegisterGateway/GatewayServlet.
        if (profile.getPgUrl() != null && profile.getPgUrl().length() > 0) {
            url = profile.getPgUrl().replace("PushGateway/PS", "RegisterGateway/GatewayServlet");
        }

        String post = "action=offlineUploadPushId&account=" + profile.getAccount() +
                "&pushId=" + pushId +
                "&motpSn=" + profile.getSn() +
                "&mobileType=" + profile.getMobileType() +
                "&deviceName=" + profile.getDeviceInfo(context);

        // The checksum comes from Profile.hmacSHA256 given a resource string joined with a fixed
        // suffix and the profile's getSn() value; if it returns null, record is sent empty.
        final byte[] checksum = Profile.hmacSHA256(this.context.getString(R.string.H3) + "I9gb6TTHZXjV2TSu", profile.getSn());
        String record = "";
        if (checksum != null) {
            String base64String = Base64.encodeToString(checksum, Base64.NO_WRAP);
            // falls back to the unencoded value if URL encoding fails
            record = base64String;
            try {
                // Base64 may contain '+', '/' and '=', which a form body would misread, so the
                // value is URL-encoded.
                String encodeBase64String = URLEncoder.encode(base64String, "UTF-8");
                record = encodeBase64String;
            } catch (UnsupportedEncodingException e) {
                AppLogger.getInstance().log(AppLogger.LogCategory.DATA, AppLogger.DEBUG, e.toString());
            }
        }
        post += "&record=" + record;

        return new SendDataTask(url, post);
    }
}
