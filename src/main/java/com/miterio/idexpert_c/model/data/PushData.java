/*
 * Parses a push payload whose message body is a JSON string into fields, then turns those fields
 * into form-style request bodies for cancel, confirm, FIDO confirm and timeout replies, plus
 * checks on its age and geofence state. The two constructors read the same keys, one from a title
 * and raw body, the other from a stored object holding title and message; fix later overwrites
 * fields from single-letter keys. Timing methods share requestTime, receiveTime and vt: the times
 * in milliseconds, vt in seconds. Confirm bodies need challenge set first, since generateSignature
 * signs it.
 */
package com.miterio.idexpert_c.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import app.log.AppLogger;
import app.log.AppLogger.LogCategory;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.util.Geofencing.Geofencing;
import com.miterio.idexpert_c.model.util.Geofencing.GeofencingGsonFormat;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.SignatureGenerator;

public class PushData implements Serializable {

    public static final String SN = "sn";
    public static final String ACCOUNT = "account";
    public static final String ACCT = "ACCT";
    public static final String VT = "vt";
    public static final String OTHER_INFO = "otherInfo";
    public static final String AGENT_CODE = "agentCode";
    public static final String GEOFENCE = "GeoFence";
    public static final String QPIN = "QPin";
    public static final String REDIRECT_URL = "Redirect_Url";
    public static final String QRID = "qrId";
    public static final String MESSAGE = "message";
    public static final String DELAY_TIME = "delayTime";
    public static final String URL = "Url";
    public static final String PG_ID = "PG_ID";
    public static final String CHALLENGE = "challenge";
    public static final String TITLE = "title";
    public static final String REQUEST_TIME = "requestTime";
    public static final String SERVER_TIME = "receiveTime";
    public static final String UAF_REQUEST = "uafRequest";
    public static final String IS_MANUAL = "isManual";
    public static final String ID = "id";

    private String sn;
    private String acct;
    /**
     * Compared against elapsed whole seconds in isTimeout and sec; both constructors read it with
     * getInt, so only int values arrive from a payload.
     */
    private long vt;
    private String url;
    private String pgId;
    private String challenge;
    private String message;
    /**
     * Milliseconds: the payload sends seconds and the constructors multiply by 1000, while fix and
     * setRequestTime store the value as given, with no scaling.
     */
    private long requestTime;
    /**
     * Milliseconds; used as the base for elapsed time whenever requestTime lies ahead of the
     * device clock.
     */
    private long receiveTime;
    private String status;
    private long checkTime;
    private String title;
    private String msg;
    private boolean isManual;
    private String uafRequest;
    private int id;

    /**
     * Stays null unless the payload has otherInfo; getLocalize uses it only when something besides
     * GeoFence remains in it.
     */
    private String otherInfo = null;

    private String agentCode;

    private String Redirect_Url;
    /**
     * Latitude and longitude start at 0, which getPushSI_CancelStatus reads as not verified until
     * setters store a position or a sentinel value.
     */
    private double latitude = 0;
    private String qrId;
    private double longitude = 0;
    /**
     * Any non-null name makes getPushSI_CancelStatus return INSIDE regardless of coordinates.
     */
    private String MarkName = null;
    private ArrayList<GeofencingGsonFormat.GeoFence> GeoFence = null;
    /**
     * Throws JSONException if msg is not a JSON object, and NumberFormatException from
     * Long.parseLong if requestTime is not numeric; keys missing from msg leave their fields at
     * defaults.
     */
    public PushData(String title, String msg) throws JSONException {
        this.title = title;
        this.msg = msg;
        JSONObject url_Data = new JSONObject(msg);

        if (url_Data.has(SN)) sn = url_Data.getString(SN);
        if (url_Data.has(ACCOUNT)) acct = url_Data.getString(ACCOUNT);
        if (url_Data.has(VT)) vt = url_Data.getInt(VT);
        if (url_Data.has(URL)) url = url_Data.getString(URL);
        if (url_Data.has(PG_ID)) pgId = url_Data.getString(PG_ID);
        if (url_Data.has(CHALLENGE)) challenge = url_Data.getString(CHALLENGE);
        if (url_Data.has(MESSAGE)) message = url_Data.getString(MESSAGE);
        // Payload seconds become milliseconds, so "120" is stored as 120000.
        if (url_Data.has(REQUEST_TIME)) requestTime = Long.parseLong(url_Data.getString(REQUEST_TIME)) * 1000;
        // Arrival is stamped with the device clock, so isTimeout can fall back to it when
        // requestTime is ahead of the device.
        receiveTime = new Date().getTime();
        // Starting status for a freshly received push; the stored-object constructor starts at
        // "not arrived" instead.
        status = "timeout";
        if (url_Data.has(UAF_REQUEST)) uafRequest = url_Data.getString(UAF_REQUEST);
        if (url_Data.has(AGENT_CODE)) agentCode = url_Data.getString(AGENT_CODE);

        // Geofencing section
        if (url_Data.has(OTHER_INFO)) {
            // getJSONObject requires otherInfo to be an object; a plain string there throws
            // JSONException.
            JSONObject jsonObject = url_Data.getJSONObject(OTHER_INFO);

            // add the agent code as QPin
            if (agentCode != null && !agentCode.isEmpty())
                jsonObject.put(QPIN, agentCode);

            // Storing the text after inserting QPin means getLocalize also sees agentCode;
            // re-parsing gives a fresh object to read from.
            otherInfo = jsonObject.toString();
            jsonObject = new JSONObject(otherInfo);

            if (jsonObject.has(GEOFENCE)) {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<ArrayList<GeofencingGsonFormat.GeoFence>>() {
                }.getType();
                // The GeoFence entry's text is handed to Gson and turned into a list; malformed
                // list text throws Gson's JsonSyntaxException rather than JSONException.
                GeoFence = gson.fromJson(jsonObject.getString(GEOFENCE), type);
            }
            if (jsonObject.has(REDIRECT_URL)) {
                Redirect_Url = jsonObject.getString(REDIRECT_URL);
                jsonObject.put(REDIRECT_URL, Redirect_Url);
            }
        }
        if (url_Data.has(QRID)) qrId = url_Data.getString(QRID);
    }

    /**
     * Rebuilds from an object with title and message keys, where message holds the same JSON text
     * the other constructor parses; without a message key only title is set and status stays null.
     */
    public PushData(JSONObject json) throws JSONException {

        if (json.has(TITLE)) title = json.getString(TITLE);
        if (json.has(MESSAGE)) {
            msg = json.getString(MESSAGE);
            JSONObject url_Data = new JSONObject(msg);

            if (url_Data.has(SN)) sn = url_Data.getString(SN);
            if (url_Data.has(ACCOUNT)) acct = url_Data.getString(ACCOUNT);
            if (url_Data.has(VT)) vt = url_Data.getInt(VT);
            if (url_Data.has(URL)) url = url_Data.getString(URL);
            if (url_Data.has(PG_ID)) pgId = url_Data.getString(PG_ID);
            if (url_Data.has(CHALLENGE)) challenge = url_Data.getString(CHALLENGE);
            if (url_Data.has(MESSAGE)) message = url_Data.getString(MESSAGE);
            // Both times come from the payload value, so the receiveTime fallback in isTimeout
            // gives the same result as requestTime; without the key both stay 0.
            if (url_Data.has(REQUEST_TIME)) {
                String time = url_Data.getString(REQUEST_TIME);
                requestTime = Long.parseLong(time) * 1000;
                receiveTime = Long.parseLong(time) * 1000;
            }
            status = "not arrived";
            if (url_Data.has(IS_MANUAL)) isManual = url_Data.getBoolean(IS_MANUAL);
            if (url_Data.has(UAF_REQUEST)) uafRequest = url_Data.getString(UAF_REQUEST);
            if (url_Data.has(AGENT_CODE)) agentCode = url_Data.getString(AGENT_CODE);

            // Geofencing section
            if (url_Data.has(OTHER_INFO)) {
                JSONObject jsonObject = url_Data.getJSONObject(OTHER_INFO);
                // Copying through its text keeps the QPin insertion below off the object parsed
                // from msg.
                JSONObject jsonSetting = new JSONObject(jsonObject.toString());

                // add the agent code as QPin
                if (agentCode != null && !agentCode.isEmpty())
                    jsonSetting.put(QPIN, agentCode);

                otherInfo = jsonSetting.toString();
                jsonSetting = new JSONObject(otherInfo);

                if (jsonSetting.has(GEOFENCE)) {
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<ArrayList<GeofencingGsonFormat.GeoFence>>() {
                    }.getType();
                    GeoFence = gson.fromJson(jsonSetting.getString(GEOFENCE), type);
                }

                if (jsonSetting.has(REDIRECT_URL)) {
                    Redirect_Url = jsonSetting.getString(REDIRECT_URL);
                    jsonSetting.put(REDIRECT_URL, Redirect_Url);
                }
            }
            if (url_Data.has(QRID)) qrId = url_Data.getString(QRID);
        }
    }

    /**
     * Formats milliseconds in the device's default time zone, building a new SimpleDateFormat on
     * each call rather than sharing one.
     */
    private String dateTime(long timeStamp) {
        Date date = new Date(timeStamp);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * cancel confirm msg
     */
    public String cancelData(Location location) {
        // Missing values are only logged and never block the request; string concatenation puts
        // the text "null" in place of a null pgId.
        if (this.pgId == null || this.pgId.isEmpty())
            AppLogger.getInstance().log(LogCategory.PUSH, 2, "cancelData: pgId is EMPTY.");

        String data = "operation=" + "cancel_confirm_msg"
                + "&pg_id=" + this.pgId;

        // Without a location the body carries no lat and lon at all; a coordinate of 0 is logged
        // yet still sent.
        if (null != location) {
            double lat = location.getLatitude();
            if (lat == 0)
                AppLogger.getInstance().log(LogCategory.PUSH, 2, "cancelData: lat is EMPTY.");

            double lon = location.getLongitude();
            if (lon == 0)
                AppLogger.getInstance().log(LogCategory.PUSH, 2, "cancelData: lon is EMPTY.");

            data += "&lat=" + lat
                    + "&lon=" + lon;
        }
        return data;
    }

    /**
     * confirm msg
     */
    public String confirmData(String key, Location location) {
        // Each check only logs at level 2 and continues, so the body is returned even when parts
        // are absent.
        if (this.challenge == null || this.challenge.isEmpty())
            AppLogger.getInstance().log(LogCategory.PUSH, 2, "confirmData: challenge is EMPTY.");

        if (key == null || key.isEmpty())
            AppLogger.getInstance().log(LogCategory.PUSH, 2, "confirmData: key is EMPTY.");

        // Signs the stored challenge with the caller's key, so challenge must already be set from
        // the payload or setChallenge.
        String signature = generateSignature(key);
        if (signature == null || signature.isEmpty())
            AppLogger.getInstance().log(LogCategory.PUSH, 2, "confirmData: signature is EMPTY.");

        if (this.pgId == null || this.pgId.isEmpty())
            AppLogger.getInstance().log(LogCategory.PUSH, 2, "confirmData: pgId is EMPTY.");

        String data = "operation=" + "receive_confirm_msg_challenge"
                + "&challenge=" + this.challenge
                + "&signature=" + signature
                + "&pg_id=" + this.pgId;

        if (null != location) {
            double lat = location.getLatitude();
            if (lat == 0)
                AppLogger.getInstance().log(LogCategory.PUSH, 2, "confirmData: lat is EMPTY.");

            double lon = location.getLongitude();
            if (lon == 0)
                AppLogger.getInstance().log(LogCategory.PUSH, 2, "confirmData: lon is EMPTY.");

            data += "&lat=" + lat
                    + "&lon=" + lon;
        }
        return data;
    }

    /**
     * confirm msg with FIDO response
     */
    public String confirmWithFidoResponse(String context, String key, String uafResponse, Location location) {
        if (this.challenge == null || this.challenge.isEmpty())
            AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: challenge is EMPTY.");

        if (key == null || key.isEmpty())
            AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: key is EMPTY.");

        String signature = generateSignature(key);
        if (signature == null || signature.isEmpty()) {
            AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: signature is EMPTY.");
        }

        if (uafResponse == null || uafResponse.isEmpty())
            AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: uafRequest is EMPTY.");

        if (context == null || context.isEmpty())
            AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: context is EMPTY.");

        if (this.pgId == null || this.pgId.isEmpty())
            AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: pgId is EMPTY.");

        // Uses the same receive_confirm_msg_challenge operation as confirmData and adds
        // uafResponse and context before pg_id.
        String data = "operation=" + "receive_confirm_msg_challenge"
                + "&challenge=" + this.challenge
                + "&signature=" + signature
                + "&uafResponse=" + uafResponse
                + "&context=" + context
                + "&pg_id=" + this.pgId;

        if (null != location) {
            double lat = location.getLatitude();
            if (lat == 0)
                AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: lat is EMPTY.");

            double lon = location.getLongitude();
            if (lon == 0)
                AppLogger.getInstance().log(LogCategory.FIDO, 2, "confirmWithFidoResponse: lon is EMPTY.");

            data += "&lat=" + lat
                    + "&lon=" + lon;
        }
        return data;
    }

    /**
     * update data
     */
    public void fix(JSONObject json) throws JSONException {
        // Overwrites only fields whose single-letter key is present; geofences, otherInfo,
        // agentCode, uafRequest and coordinates are never touched. Times are stored as given,
        // without the seconds-to-milliseconds step the constructors apply.
        if (json.has("a")) id = json.getInt("a");
        if (json.has("b")) sn = json.getString("b");
        if (json.has("c")) acct = json.getString("c");
        if (json.has("d")) vt = json.getInt("d");
        if (json.has("e")) url = json.getString("e");
        if (json.has("f")) pgId = json.getString("f");
        if (json.has("g")) challenge = json.getString("g");
        if (json.has("h")) requestTime = json.getLong("h");
        if (json.has("i")) receiveTime = json.getLong("i");
        if (json.has("j")) checkTime = json.getLong("j");
        if (json.has("k")) message = json.getString("k");
        if (json.has("l")) title = json.getString("l");
        if (json.has("m")) msg = json.getString("m");
        if (json.has("n")) status = json.getString("n");
        if (json.has("o")) isManual = json.getBoolean("o");
    }

    /**
     * Passes the caller's key and this push's challenge to SignatureGenerator; the result feeds
     * both confirm bodies.
     */
    public String generateSignature(String key) {
        return SignatureGenerator.generate(key, challenge);
    }

    /**
     * Getter Setter ----------------------------------------------
     */

    public String getAcct() {
        return acct;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public String getChallenge() {
        return challenge;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public ArrayList<GeofencingGsonFormat.GeoFence> getGeoFence() {
        return GeoFence;
    }

    public int getId() {
        return id;
    }


    public double getLatitude() {
        return latitude;
    }

    /**
     * when show push msg, localize it
     */
    public String getLocalize(Context context, boolean isConfirmed) {
        // Info receives the inner message and the confirmation flag; which show method runs
        // depends on otherInfo below.
        Info info = new Info(context, message, isConfirmed);

        // Logs remaining seconds from sec() beside vt as the maximum, with requestTime formatted
        // by dateTime.
        AppLogger.getInstance().log(LogCategory.PUSH, 1, String.format("pgId: %s, vt: %ss (Max: %s)\nrequestTime: %s", getPgId(), sec(), getVt(), dateTime(requestTime)));

        if (otherInfo != null) {
            try {
                JSONObject jo = new JSONObject(otherInfo);
                // GeoFence is dropped before the emptiness test, so otherInfo holding only
                // geofences falls to the legacy display, while a QPin added from agentCode keeps
                // it on the setInfo path.
                jo.remove("GeoFence");
                if (jo.length() != 0)
                    return info.setInfo(jo).show(requestTime);
            } catch (JSONException e) {
                // A parse failure is logged and falls through to showWithLegacy.
                AppLogger.getInstance().logException(LogCategory.PUSH, e);
            }
        }
        return info.showWithLegacy(requestTime);
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMarkName() {
        return MarkName;
    }

    public String getMessage() {
        return message;
    }


    public String getMsg() {
        return msg;
    }

    public String getPgId() {
        return pgId;
    }

    /**
     * Checks run in order and the first match wins: a mark name means INSIDE, then coordinate
     * pairs equal to the GET_ERROR or NO_PERMISSION values, the latter only when a geofence list
     * exists, then 0,0 as NOT_VERIFY, and any other pair as OUTSIDE. With a null list, the
     * NO_PERMISSION pair falls through to the later checks.
     */
    public Geofencing.cancelState getPushSI_CancelStatus() {
        if (null != getMarkName())
            return Geofencing.cancelState.INSIDE;
        else if (getLatitude() == Geofencing.cancelState.GET_ERROR.getValue() && getLongitude() == Geofencing.cancelState.GET_ERROR.getValue())
            return Geofencing.cancelState.GET_ERROR;
        else if (getLatitude() == Geofencing.cancelState.NO_PERMISSION.getValue() && getLongitude() == Geofencing.cancelState.NO_PERMISSION.getValue() && getGeoFence() != null)
            return Geofencing.cancelState.NO_PERMISSION;
        else if (getLatitude() == 0 && getLongitude() == 0)
            return Geofencing.cancelState.NOT_VERIFY;
        else
            return Geofencing.cancelState.OUTSIDE;
    }

    public String getQrId() {
        return qrId;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public String getRedirect_Url() {
        return Redirect_Url;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public String getSn() {
        return sn;
    }

    public String getStatus() {
        return status;
    }

    /**
     * localized title
     */
    public String getTitle(Context context) {
        // A null title gives an empty string; a title containing Push Logon is swapped for the
        // localized resource, and a failed lookup is logged and returns the raw title.
        if (title == null) return "";
        if (title.contains("Push Logon")) {
            try {
                return context.getResources().getString(R.string.push_logon_title);
            } catch (Exception e) {
                AppLogger.getInstance().logException(LogCategory.PUSH, e);
            }
        }
        return title;
    }

    public String getUafRequest() {
        return uafRequest;
    }

    public String getUrl() {
        return url;
    }

    public long getVt() {
        return vt;
    }

    /**
     * check whether the push msg is fidopush or not
     */
    public boolean isFidoPush() {
        // A push counts as FIDO only when uafRequest is non-null and non-empty.
        return uafRequest != null && uafRequest.length() > 0;
    }

    public boolean isManual() {
        return isManual;
    }

    /**
     * check Date ----------------------------------------------------------------------------------
     */
    public boolean isTimeWrong() {
        // True only when requestTime is more than 120 whole seconds ahead of the device clock:
        // 150000 ms ahead gives 150 and true, 100000 ms ahead gives 100 and false.
        long now = new Date().getTime();
        long diff = (this.requestTime - now) / 1000;
        return this.requestTime > now && diff > 120;
    }

    public boolean isTimeout() {
        long now = new Date().getTime();
        // Elapsed whole seconds since the request; when negative because requestTime is ahead,
        // receiveTime is used instead.
        long diff = (now - this.requestTime) / 1000;
        if (diff < 0) diff = (now - this.receiveTime) / 1000;
        // Timeout is reached at exactly vt seconds: with vt 60, 59999 ms elapsed truncates to 59
        // and returns false, 60000 ms gives 60 and true.
        if (diff >= this.vt) return true;
        return false;
    }

    /**
     * Builds a log entry from account, pgId, the stored push ID and sn, replacing nulls with empty
     * strings so the length checks below never run on null.
     */
    public void log(Context context, String from) {
        String acount, pgId, pushid, sn;
        if (getAcct() != null) acount = getAcct();
        else acount = "";

        if (getPgId() != null) pgId = getPgId();
        else pgId = "";

        SharedPreferences prefs_push = PreferenceManager.getDefaultSharedPreferences(context);
        pushid = prefs_push.getString("PREF_PUSH_ID", "");

        if (getSn() != null) sn = getSn();
        else sn = "";

        StringBuilder pushInfo = new StringBuilder();
        pushInfo.append("Get \"Push\" from " + from + "...(" + acount + ")");
        pushInfo.append("\nPGID: " + pgId);
        // Only the last 10 characters of the push ID are logged, and only if it has at least 10.
        if (pushid.length() >= 10)
            pushInfo.append("\nPushID: " + pushid.substring(pushid.length() - 10));
        // sn is cut to its first 5 and last 5 characters, so a 12-character value shows 10 of
        // them; anything shorter than 10 is left out.
        if (sn.length() >= 10)
            pushInfo.append("\nSN: " + sn.substring(0, 5) + sn.substring(sn.length() - 5));

        AppLogger.getInstance().log(LogCategory.PUSH, 1, pushInfo.toString());
    }


    // remaining seconds
    public long sec() {
        // Remaining seconds are vt minus elapsed, with the same receiveTime fallback as isTimeout;
        // with vt 60 and 45 s elapsed this returns 15, and it turns negative after timeout.
        long now = (new Date()).getTime();
        long ss = (now - this.requestTime) / 1000;
        if (ss < 0) ss = (now - this.receiveTime) / 1000;
        return (this.vt - ss);
    }

    /***
     * send timeout msg
     */
    public void sendTimeoutNoAction() {
        // An empty pgId is only logged; the body still goes to this push's url, which comes from
        // the payload's Url key or setUrl.
        if (this.pgId == null || this.pgId.isEmpty())
            AppLogger.getInstance().log(LogCategory.PUSH, 2, "sendTimeoutNoAction: pgId is EMPTY.");

        String data = "operation=" + "time_out_msg"
                + "&pg_id=" + this.pgId;
        new SendDataTask(url, data).execute();
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setManual(boolean manual) {
        this.isManual = manual;
    }

    public void setMarkName(String markName) {
        MarkName = markName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPgId(String pgId) {
        this.pgId = pgId;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVt(long vt) {
        this.vt = vt;
    }
}
