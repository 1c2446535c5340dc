/*
 * Exercises RecordManager's push history, which is stored under RECORDS in the default preferences
 * and encrypted with the application's profile key. It covers de-duplication by PG id,
 * newest-first order by receive time, a cap of 100, updates, clearing, and merging history from
 * the gateway. RecordManager is a singleton, so setUp calls initPreferences to reload from this
 * test's store, and tests reload again part-way through to prove that changes were persisted. The
 * helpers build payloads whose requestTime equals the receive time in seconds.
 */
package com.miterio.idexpert_c.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.data.PushData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.log.PushRecordEvent;

/** J7: the push history ("records"), encrypted with the profile key, newest first, at most 100. */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private RecordManager records;

    @Before
    public void setUp() {
        records = RecordManager.getInstance();
        records.initPreferences(ctx);                       // reloads from this test's (empty) store
    }

    private static String payload(String pgId, long requestSec) throws JSONException {
        return new JSONObject().put("sn", "A000000001").put("PG_ID", pgId).put("vt", 60)
                .put("requestTime", String.valueOf(requestSec)).put("message", "Sign in?").toString();
    }

    private static PushData push(String pgId, long receiveTime) throws JSONException {
        // Milliseconds to seconds, e.g. 1_700_000_000_000 gives 1_700_000_000.
        PushData push = new PushData("Push Logon", payload(pgId, receiveTime / 1000));
        // The receive time is set explicitly so the ordering never depends on the clock.
        push.setReceiveTime(receiveTime);
        return push;
    }

    /**
     * PG ids in getRecords order, newest first.
     */
    private List<String> pgIds() {
        List<String> ids = new ArrayList<>();
        for (PushData record : records.getRecords()) ids.add(record.getPgId());
        return ids;
    }

    @Test
    public void recordsAreAddedOnceKeptEncryptedUpdatedAndCleared() throws Exception {
        PushData first = push("PG1", 1_700_000_000_000L);
        records.addRecord(first);
        records.addRecord(push("PG2", 1_700_000_060_000L));
        // The repeated PG1 is ignored: two records remain, and PG2, 60 s newer, comes first.
        records.addRecord(push("PG1", 1_700_000_000_000L));
        assertEquals(List.of("PG2", "PG1"), pgIds());
        // getLastRecord is the newest record, PG2, which carries id 2.
        assertEquals(2, records.getLastRecord().getId());
        // Adding a record sets the newRecord flag.
        assertTrue(prefs.getBoolean("newRecord", false));
        assertFalse(prefs.getString("RECORDS", "").contains("PG1"));

        first.setStatus("confirm");
        assertEquals(PushRecordEvent.UPDATE_COMPLETED, records.updateRecord(first));
        // The reload decrypts from the preferences, so the confirm status must have been written
        // there, not only held in memory.
        records.initPreferences(ctx);
        assertEquals("confirm", records.getRecord(first).getStatus());

        // clearAll removes the key entirely rather than storing an empty list.
        assertEquals(PushRecordEvent.CLEAN_ALL, records.clearAll());
        assertTrue(records.getRecords().isEmpty());
        assertFalse(prefs.contains("RECORDS"));
    }

    @Test
    public void historyFromTheGatewayAddsTheMissingPushesAsNotArrived() throws Exception {
        records.addRecord(push("PG1", 1_700_000_000_000L));
        // Each history entry has a title and the payload as message; PG1 is already recorded and
        // PG3 is missing.
        JSONArray history = new JSONArray()
                .put(new JSONObject().put("title", "Push Logon").put("message", payload("PG1", 1_700_000_000L)))
                .put(new JSONObject().put("title", "Push Logon").put("message", payload("PG3", 1_700_000_120L)));
        // Only PG3 is added, as not arrived, with its receive time derived from requestTime:
        // 1_700_000_120 s becomes 1_700_000_120_000 ms.
        records.saveHistory(new JSONObject().put("code", 0).put("Push_History", history));
        assertEquals(List.of("PG3", "PG1"), pgIds());
        assertEquals("not arrived", records.getLastRecord().getStatus());
        assertEquals(1_700_000_120_000L, records.getLastRecord().getReceiveTime());
    }

    @Test
    public void atMostTheNewestHundredAreKept() throws Exception {
        // 101 pushes one second apart: PG100 is the newest and PG0, the oldest, is dropped.
        for (int i = 0; i < 101; i++) records.addRecord(push("PG" + i, 1_700_000_000_000L + i * 1000L));
        assertEquals(100, records.getRecords().size());
        assertEquals("PG100", pgIds().get(0));
        assertFalse(pgIds().contains("PG0"));
    }

    @Test
    public void recordsWithEqualTimesStaySortedWhenAnUpdateMovesOne() throws Exception {
        // 1 newer, 7 at t+1 s and 24 at t: the order in which the old comparator broke its contract on an update
        for (int i = 0; i < 32; i++) records.addRecord(push("PG" + i, 1_700_000_000_000L + (i == 0 ? 2000 : i < 8 ? 1000 : 0)));
        // The record at index 17 is one from time t; resending its PG id with t+1 s moves it up
        // among equal times.
        PushData moved = push(records.getRecords().get(17).getPgId(), 1_700_000_001_000L);
        assertEquals(PushRecordEvent.UPDATE_COMPLETED, records.updateRecord(moved));
        // Walks the list to confirm receive times never increase.
        long previous = Long.MAX_VALUE;
        for (PushData record : records.getRecords()) {
            assertTrue(record.getReceiveTime() <= previous);
            previous = record.getReceiveTime();
        }
    }

    @Test
    public void recordsThatDoNotDecryptWithTheProfileKeyReadAsNone() throws Exception {
        String key = IDExpertApplication.getProfileKey();
        try {
            // Records encrypted under one key and reloaded under another read as an empty list,
            // without an exception.
            IDExpertApplication.setProfileKey("first profile key");
            records.addRecord(push("PG1", 1_700_000_000_000L));
            IDExpertApplication.setProfileKey("second profile key");
            records.initPreferences(ctx);
            assertTrue(records.getRecords().isEmpty());
        } finally {
            // The profile key is static, so it is restored for later tests.
            IDExpertApplication.setProfileKey(key);
        }
    }

    @Test
    public void aQrPushWithoutPgIdIsMissedByTheLookupAndTheUpdate() throws Exception {
        records.addRecord(push("PG1", 1_700_000_000_000L));
        PushData qrPush = new PushData("Push Logon",
                new JSONObject().put("sn", "A000000001").put("qrId", "Q7K2M").put("vt", 60).toString());
        // Lookup and update go by PG id, so a push carrying only qrId finds nothing.
        assertNull(records.getRecord(qrPush));
        assertEquals(PushRecordEvent.UPDATE_COMPLETED_FAILED, records.updateRecord(qrPush));
    }
}
