/*
 * Keeps the history of push records, stored in SharedPreferences under RECORDS as Gson JSON
 * encrypted by SafeManager with the application's profile key. initPreferences must run first,
 * because it sets the preferences and SafeManager that the other methods use and loads the list.
 * After reload and save the list is ordered by receive time, newest first, so getLastRecord
 * returns index 0. New records get increasing ids from a stored counter. A record is skipped as a
 * duplicate when it has the same serial number and the same pgId or qrId.
 */
package com.miterio.idexpert_c.model.manager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.data.PushData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;
import app.log.PushRecordEvent;

public class RecordManager {
    private static final String TAG = "RecordManager";

    private static RecordManager recordManager;

    private final String RECORDS = "RECORDS";

    /**
     * Key of the last id handed out. It is separate from RECORDS, so clearAll does not reset it.
     */
    private final String CREATE_RECORD_ID = "createRecordId";

    private SharedPreferences preferences;

    /**
     * Null until initPreferences or the first lazy reload.
     */
    private List<PushData> records;

    private SafeManager safeManager = null;

    private RecordManager() {
    }

    /**
     * Reads the last id (0 when none), increments it and stores it: the first call returns 1, the
     * next 2.
     */
    private int createId() {
        int id = preferences.getInt(CREATE_RECORD_ID, 0);
        int newId = ++id;
        preferences.edit().putInt(CREATE_RECORD_ID, newId).apply();

        return newId;
    }

    /**
     * Parses the same JSON text again and passes each raw object to the record at the same index.
     * This relies on the Gson list having the same order and length as the array. On a
     * JSONException an empty list is returned.
     */
    private List<PushData> fixList(String jsonSt, List<PushData> list) {
        try {
            JSONArray array = new JSONArray(jsonSt);
            for (int i = 0; i < array.length(); i++) {
                JSONObject pushHistoryObject = array.getJSONObject(i);
                PushData fixItem = list.get(i);
                fixItem.fix(pushHistoryObject);
                list.set(i, fixItem);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static synchronized RecordManager getInstance() {
        if (recordManager == null)
            recordManager = new RecordManager();
        return recordManager;
    }

    private PushRecordEvent over100() {
        for (int i = 0; i < records.size(); i++) {
            if (i >= 100)
                records.remove(i);
        }
        return PushRecordEvent.OVER_COUNT;
    }

    private void reload() {
        String jsonSt = preferences.getString(RECORDS, null);

        if (jsonSt == null) {
            records = new ArrayList<>();
        } else {
            // This local String shadows the records field, which is why the field is reached
            // through this.records below.
            String records = safeManager.decTransfer(jsonSt, IDExpertApplication.getProfileKey(), false);
            // Records that do not decrypt with this profile key are read as none
            if (records == null) records = "[]";
            this.records = new Gson().fromJson(records, new TypeToken<ArrayList<PushData>>() {
            }.getType());
            this.records = fixList(records, this.records);

            // The sort is ascending by receive time and is then reversed, for example 5, 9, 7
            // sorts to 5, 7, 9 and ends as 9, 7, 5.
            Collections.sort(this.records, new Comparator<PushData>() {
                @Override
                public int compare(PushData a, PushData b) {
                    return Long.compare(a.getReceiveTime(), b.getReceiveTime());
                }
            });

            Collections.reverse(this.records);
        }
    }

    private void save() {
        // reload already sorts. Otherwise the list is sorted again because addRecord appends at
        // the end.
        if (records == null) {
            reload();
        }else{
            Collections.sort(records, new Comparator<PushData>() {
                @Override
                public int compare(PushData a, PushData b) {
                    return Long.compare(a.getReceiveTime(), b.getReceiveTime());
                }
            });

            Collections.reverse(records);
        }

        if (records.size() > 100) {
            // Logs an OVER_COUNT event once the list holds more than 100 records.
            over100().log(null, getClass());
        }

        String jsonSt = new Gson().toJson(records);

        // Encrypts with the profile key currently held by the application, so a later reload can
        // only read the data while that same key is set.
        String encJsonSt = safeManager.decTransfer(jsonSt, IDExpertApplication.getProfileKey(), true);

        preferences.edit().putString(RECORDS, encJsonSt).apply();

    }


    /**
     * Duplicates by hasRecord's rules are ignored and do not advance the id counter. The newRecord
     * flag is set once and left for other code to clear.
     */
    public void addRecord(PushData record) {
        if (records == null)
            reload();

        if (!hasRecord(record)) {
            record.setId(createId());
            records.add(record);
            if (!preferences.getBoolean("newRecord", false))
                preferences.edit().putBoolean("newRecord", true).apply();
            save();
        }
    }

    /**
     * Removes only the stored list; the id counter and the newRecord flag are kept.
     */
    public PushRecordEvent clearAll() {
        preferences
                .edit()
                .remove(RECORDS)
                .apply();

        if(records.size() != 0){
            records.clear();
        }

        return PushRecordEvent.CLEAN_ALL;
    }

    public PushData getLastRecord() {
        if (records == null)
            reload();

        if (records.size() > 0)
            return records.get(0);
        return null;
    }

    /**
     * Finds the first record with an equal serial number and an equal non-null pgId, and returns
     * null when none matches.
     */
    public PushData getRecord(PushData record) {
        if (records == null)
            reload();

        for (int i = 0; i < records.size(); i++) {
            PushData recordEntity = records.get(i);

            if (record.getSn().equals(recordEntity.getSn()) && record.getPgId() != null && record.getPgId().equals(recordEntity.getPgId())) {
                return recordEntity;
            }
        }

        return null;
    }

    /**
     * Returns the live list, so a caller's changes reach storage on the next save.
     */
    public List<PushData> getRecords() {
        if (records == null)
            reload();

        return records;
    }

    /**
     * A null record is never a duplicate; null pgId or qrId values are not compared.
     */
    public boolean hasRecord(PushData record) {
        if(record == null) {
            return false;
        }

        if (records == null) {
            reload();
        }

        for (int i = 0; i < records.size(); i++) {
            PushData recordEntity = records.get(i);
            String recordSN = record.getSn();

            if (recordSN.equals(recordEntity.getSn())) {
                //由PG_ID判斷是否重複
                if (record.getPgId() != null && record.getPgId().equals(recordEntity.getPgId())) {
                    return true;
                }

                //由QR_ID判斷是否重複
                if (record.getQrId() != null && record.getQrId().equals(recordEntity.getQrId())) {
                    return true;
                }

            }
        }
        return false;
    }

    public void initPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        safeManager = new SafeManager(preferences);
        reload();
    }

    /**
     * Removal relies on PushData equality, then re-saves the list.
     */
    public void removeRecord(PushData record) {
        records.remove(record);
        save();
    }

    /**
     * A missing or empty Push_History array does nothing. Each entry goes through addRecord, so
     * duplicates are skipped and every new entry is saved right away. A JSONException part way
     * through is logged, and entries before it stay saved.
     */
    public void saveHistory(JSONObject jsObject) {
        if (!jsObject.has("Push_History")) {
            return;
        }

        try {
            JSONArray jsonArray = jsObject.getJSONArray("Push_History");

            if (jsonArray.length() == 0) {
                return;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject pushHistoryObject = jsonArray.getJSONObject(i);
                addRecord(new PushData(pushHistoryObject));
            }
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH_RECORD, e);
        }
    }

    /**
     * Replaces the first record with the same non-null pgId and saves. Returns
     * UPDATE_COMPLETED_FAILED when pgId is null or nothing matches.
     */
    public PushRecordEvent updateRecord(PushData push) {
        PushRecordEvent result = PushRecordEvent.UPDATE_COMPLETED_FAILED;
        for (int i = 0; i < records.size(); i++) {
            PushData entity = records.get(i);
            if (push.getPgId() != null && push.getPgId().equals(entity.getPgId())) {
                records.set(i, push);
                save();
                result = PushRecordEvent.UPDATE_COMPLETED;
                break;
            }
        }
        return result;
    }

}
