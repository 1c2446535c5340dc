/*
 * Exercises PushManager.downloadTimeoutHistory against the local gateway from Ui.gateway. The call
 * asks for the failed pushes of the given profiles' serials since the last record's requestTime,
 * and hands the reply to RecordManager.saveHistory. AsyncTasks run inline and the main looper is
 * idled, so the callback has finished before the checks; the gateway is closed after each test.
 */
package com.miterio.idexpert_c.model.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** J6/J7: the pushes that timed out since the last record are downloaded from the push gateway into the records. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutHistoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GatewayStandIn gw;

    @Before
    public void setUp() throws Exception {
        gw = Ui.gateway(ctx, 0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        gw.close();
    }

    @Test
    public void timedOutPushesSinceTheLastRecordBecomeRecords() throws Exception {
        RecordManager records = RecordManager.getInstance();
        records.initPreferences(ctx);
        GatewayStandIn.Push answered = gw.queuePush("A1B2C3D4E5", "Push Logon", "answered", 600, null);
        // Recording the answered push makes it the last record, whose requestTime becomes the from
        // field of the request.
        records.addRecord(new PushData(answered.title, answered.content));
        GatewayStandIn.Push expired = gw.queuePush("A1B2C3D4E5", "Push Logon", "expired", 0, null);
        GatewayStandIn.Push reported = gw.queuePush("A1B2C3D4E5", "Push Logon", "reported", 600, null);
        gw.queuePush("A1B2C3D4E5", "Push Logon", "still pending", 600, null);
        // This serial is absent from the profile list passed below, so its push is never
        // requested.
        gw.queuePush("F6F7F8F9F0", "Push Logon", "other token", 0, null);
        // Reports a timeout for this push to the gateway, which marks it as timeout.
        new PushData(reported.title, reported.content).sendTimeoutNoAction();

        // One profile is passed, so snList carries exactly one serial.
        PushManager.getInstance(ctx).downloadTimeoutHistory(records.getLastRecord(),
                List.of(new Profile("A1B2C3D4E5", "ik", "alice")), records::saveHistory);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("timeout", reported.status);
        GatewayStandIn.Request sent = gw.last("dump_fail_push_msg");
        assertEquals("[\"A1B2C3D4E5\"]", sent.fields.get("snList"));
        assertEquals(String.valueOf(answered.requestTime), sent.fields.get("from"));
        List<String> pgIds = new ArrayList<>();
        for (PushData record : records.getRecords()) pgIds.add(record.getPgId() + " " + record.getStatus());
        // Both lists are sorted so the check ignores record order. The answered record ends up as
        // timeout, expired and reported are added as not arrived, and the still pending and
        // other-token pushes are absent.
        pgIds.sort(null);
        List<String> expected = new ArrayList<>(List.of(answered.pgId + " timeout", expired.pgId + " not arrived",
                reported.pgId + " not arrived"));
        expected.sort(null);
        assertEquals(expected, pgIds);
    }
}
