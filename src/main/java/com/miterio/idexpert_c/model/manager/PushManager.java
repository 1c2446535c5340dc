/*
 * Keeps a stored list of received push records and tracks the one push currently being handled.
 * The list lives in default SharedPreferences under PUSH_RECORDS as a Gson JSON array, written
 * through SafeManager in encrypt mode with a key built from two string resources. reload accepts
 * either plain JSON or that encrypted form. addPush, removePush and updatePush change the
 * in-memory pushList and then save it. catchPush or getLast sets the current push, which
 * generatePushVerification and hasPush read, and clean clears it together with the verifying and
 * replying flags.
 */
package com.miterio.idexpert_c.model.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.miterio.idexpert_c.model.util.push.PushVerification;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;

import app.log.AppLogger;
import app.log.PushEvent;

public class PushManager {

    /**
     * Created by the first getInstance call; the Context given then is kept, and Contexts passed
     * to later getInstance calls are ignored.
     */
    private static PushManager pushManager;

    public static final String PUSH_RECORDS = "pushRecords";

    private SharedPreferences preferences;

    private Context context;

    /**
     * In-memory copy of the stored records, null until the first reload. Each reload replaces it
     * whole, so every method that changes it calls save before returning.
     */
    private List<PushData> pushList;

    /**
     * Snapshot copy taken only in addPush and returned by getPushList, so it stays null until the
     * first addPush and does not reflect later removals or updates.
     */
    private List<PushData> pushListTemp;

    private SafeManager safeManager;

    /**
     * Current push, set by catchPush or getLast and cleared by clean.
     */
    private PushData push;

    private String status;

    private boolean replying;

    /**
     * Set only when generatePushVerification returns a verification; reset by clean.
     */
    private boolean isVerifying = false;

    private PushManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        safeManager = new SafeManager(preferences);
    }

    /**
     * Loads the list on first use and appends without a duplicate check, so the same push caught
     * twice is stored twice. The snapshot is then refreshed before the list is persisted.
     */
    private void addPush(PushData push) {
        if (pushList == null)
            reload();

        pushList.add(push);
        pushListTemp = new ArrayList<>(pushList);
        save();
    }

    public static synchronized PushManager getInstance(Context context) {
        if (pushManager == null) {
            pushManager = new PushManager(context);
        }
        return pushManager;
    }

    /**
     * Returns false only when Gson throws JsonSyntaxException; the debug log call runs only when
     * parsing succeeds.
     */
    private static boolean isJson(String Json) {
        try {
            JsonParser.parseString(Json);
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, AppLogger.DEBUG, String.format("", "PushManager.isJson", Json));
        } catch (JsonSyntaxException ex) {
            return false;
        }
        return true;
    }

    private void reload() {
        String jsonSt = preferences.getString(PUSH_RECORDS, null);

        // A missing key means nothing was ever saved, or the last save stored null, which removes
        // the key. Either way the result is an empty list.
        if (jsonSt == null) {
            pushList = new ArrayList<>();
        } else {
            // Stored records that are not plain JSON are encrypted
            if (!isJson(jsonSt)) {
                String passSeed = context.getString(R.string.pass_seed);
                String ivSeed = context.getString(R.string.iv_seed);
                // save builds the same key from the same two resources, so changing either
                // resource makes records that are already stored unreadable.
                String key = passSeed + "" + ivSeed;

                // false selects decryption. SafeManager returns null when decryption throws, so
                // jsonSt then keeps the raw stored text.
                String tempJsonSt = safeManager.decTransfer(jsonSt, key, false);
                if (tempJsonSt != null && !tempJsonSt.equals("")) {
                    jsonSt = tempJsonSt;
                }
            }

            pushList = new Gson().fromJson(jsonSt, new TypeToken<ArrayList<PushData>>() {
            }.getType());
        }
    }

    /**
     * Serialises the whole list, encrypts it and stores it asynchronously with apply. A
     * ConcurrentModificationException raised while Gson walks the list is logged, and that write
     * is skipped.
     */
    private void save() {
        try {
            if (pushList == null)
                reload();

            String jsonSt = new Gson().toJson(pushList);

            String passSeed = context.getString(R.string.pass_seed);
            String ivSeed = context.getString(R.string.iv_seed);
            String key = passSeed + "" + ivSeed;

            // true selects encryption, so the stored value is the encrypted text that reload tells
            // apart from plain JSON. If encryption fails and returns null, putString with null
            // removes the key.
            String encJsonSt = safeManager.decTransfer(jsonSt, key, true);
            preferences.edit().putString(PUSH_RECORDS, encJsonSt).apply();
        } catch (ConcurrentModificationException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH_RECORD, e);
        }
    }

    /**
     * A null push only returns the warning event and leaves the list and the current push
     * unchanged.
     */
    public PushEvent catchPush(PushData push) {
        if (push != null) {
            addPush(push);
            this.push = push;
            return PushEvent.PUSH_MANAGER_CATCH_PUSH;
        }

        return PushEvent.WARN_PUSH_MANAGER_CATCH_PUSH;
    }

    public void clean() {
        this.push = null;
        isVerifying = false;
        replying = false;
    }

    public void downloadTimeoutHistory(PushData push, List<Profile> profiles, SendDataTask.SuccessHolder successHolder) {
        // The request time is in milliseconds and the server gets whole seconds, for example 5000
        // becomes 5.
        long timestamp = push.getRequestTime() / 1000;

        JSONArray jsArr = new JSONArray();
        for (Profile profile : profiles) {
            jsArr.put(profile.getSn());
        }

        // An empty profile list is only logged; the request still goes out with snList=[].
        if (jsArr.length() == 0) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, AppLogger.DEBUG, "downloadTimeoutHistory: array is EMPTY.");
        }

        String params = "operation=dump_fail_push_msg" + "&snList=" + jsArr + "&from=" + timestamp;
        // Without a target URL no request is made and successHolder is never called.
        if (push.getUrl() == null || push.getUrl().length() == 0) {
            return;
        } else {
            SendDataTask task = new SendDataTask(push.getUrl(), params);
            // The task reads the result code and text from the response fields "code" and
            // "message", and reports through successHolder.
            task.setResponseCodeName("code");
            task.setResponseMessageName("message");
            task.setSuccessHolder(successHolder);
            task.execute();
        }
    }

    /**
     * Returns null when no push is current, and then leaves isVerifying unchanged.
     */
    public PushVerification generatePushVerification() {
        if (push == null)
            return null;

        isVerifying = true;
        return new PushVerification(push);
    }

    public PushData getLast(RefreshRecordHolder holder) {
        // Reloads from storage and takes the last appended record before refresh runs. refresh
        // hands every record to holder and removes the ones removePush can match.
        reload();
        if (pushList.size() == 0)
            return null;

        PushData pushData = pushList.get(pushList.size() - 1);
        refresh(holder);
        if (pushData.isTimeout() || !pushData.getStatus().equals("timeout"))
            return null;

        push = pushData;
        return push;
    }

    public PushData getPush() {
        return push != null ? push : null;
    }

    public List<PushData> getPushList() {
        return pushListTemp;
    }

    public String getStatus() {
        return status;
    }

    public boolean hasPush() {
        return push != null;
    }

    /**
     * Only replaces preferences; safeManager keeps the preferences given to the constructor.
     */
    public PushManager init(Context context) {
        preInit(context);
        return this;
    }

    public boolean isReplying() {
        return replying;
    }

    public boolean isVerifying() {
        return isVerifying;
    }

    public void preInit(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Passes each stored record to the holder, oldest appended first, and then removes it. Each
     * removal saves, so there is one write per record.
     */
    public void refresh(RefreshRecordHolder refreshRecordHolder) {
        reload();

        final int size = pushList.size();

        for (int i = 0; i < size; i++) {
            // Shift the index by the number of records already removed
            int realIndex = i - (size - pushList.size());

            PushData pushRecord = pushList.get(realIndex);
            refreshRecordHolder.refresh(pushRecord);

            removePush(pushRecord);
        }
    }

    /**
     * A record matches on equal serial number and an equal non-null pgId. Only the first match is
     * removed, and save runs even when nothing matched.
     */
    public void removePush(PushData push) {
        if (pushList == null)
            reload();

        for (int i = 0; i < pushList.size(); i++) {
            PushData pushEntity = pushList.get(i);

            if (push.getSn().equals(pushEntity.getSn()) && push.getPgId() != null && push.getPgId().equals(pushEntity.getPgId())) {
                pushList.remove(pushEntity);
                break;
            }
        }
        save();
    }

    public void setReplying(boolean replying) {
        this.replying = replying;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean thereIsNotPushVerification() {
        return push == null;
    }

    /**
     * Replaces the first record with the same non-null pgId. It saves only when a match is found
     * and does not reload first.
     */
    public void updatePush(PushData pushData) {
        for (int i = 0; i < pushList.size(); i++) {
            PushData listPushData = pushList.get(i);
            if (pushData != null && pushData.getPgId() != null && pushData.getPgId().equals(listPushData.getPgId())) {
                pushList.set(i, pushData);
                //找到對應項目作更新
                save();
                break;
            }
        }
    }

    /**
     * Callback that receives each stored record during refresh, before that record is removed.
     */
    public interface RefreshRecordHolder {
        void refresh(PushData pushRecord);
    }

}
