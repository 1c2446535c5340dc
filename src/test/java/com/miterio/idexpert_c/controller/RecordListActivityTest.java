/*
 * Covers the push history list and its detail screen, with records written straight into
 * RecordManager instead of arriving through pushes. Each test adds records with add(), builds
 * RecordListActivity, and idles the main looper before reading RecyclerView rows, since rows exist
 * only after layout. Tapping a row starts RecordSIActivity with the record as the "selectRecord"
 * extra, and the test builds that screen from the same intent. Clearing is checked twice: in the
 * adapter, and by reloading the preferences.
 */
package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.RecordManager;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push history: the list in pages of 20, one record opened under "selectRecord", clearing all. */
@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * This is a shared instance. initPreferences binds it to storage before each test, and calling
     * it again reloads what was saved.
     */
    private final RecordManager records = RecordManager.getInstance();

    @Before public void setUp() {
        records.initPreferences(ctx);
    }

    private PushData add(int i, String status) throws Exception {
        // Each record's content is a push message. PG_ID differs for every i, so the records stay
        // distinct.
        String msg = new JSONObject().put("sn", "A000000001").put("account", "alice").put("PG_ID", "PG" + i).put("message", "Sign in?")
                .put("vt", 60).put("requestTime", String.valueOf(System.currentTimeMillis() / 1000)).toString();
        PushData record = new PushData("Transfer " + i, msg);
        record.setStatus(status);
        // Receive times are one second apart and rise with i.
        record.setReceiveTime(1700000000000L + i * 1000L);
        records.addRecord(record);
        return record;
    }

    private static RecyclerView list(RecordListActivity activity) {
        // Idling first lets the list lay out its rows. findViewHolderForAdapterPosition returns
        // null for a row that has not been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.d0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test public void aRecordIsListedAndOpensInDetail() throws Exception {
        add(1, "confirm");
        RecordListActivity activity = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        View row = list(activity).findViewHolderForAdapterPosition(0).itemView;
        // The row title is the push title, a dash, and the account taken from the message.
        assertEquals("Transfer 1-alice", text(row, R.id.B0));
        assertEquals(ctx.getString(R.string.Q2), text(row, R.id.A0));

        row.performClick();
        // The row's tap does not open the detail screen itself. It queues an intent, which the
        // test reads and builds.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordSIActivity.class.getName(), open.getComponent().getClassName());
        RecordSIActivity detail = Robolectric.buildActivity(RecordSIActivity.class, open).setup().get();
        assertEquals("Transfer 1", text(detail, R.id.E0));
        assertEquals(ctx.getString(R.string.Q2), text(detail, R.id.A0));
        assertEquals(ctx.getString(R.string.y), text(detail, R.id.r0));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test public void aManuallyCancelledRecordShowsWhereItWasCancelled() throws Exception {
        PushData record = add(1, "cancel");
        record.setManual(true);
        record.setLatitude(25.03396391);
        record.setLongitude(-121.5644722);
        // The record goes straight into the intent, skipping the list. A manual cancel then shows
        // R2 and makes the location panel P visible.
        RecordSIActivity detail = Robolectric.buildActivity(RecordSIActivity.class,
                new Intent(ctx, RecordSIActivity.class).putExtra("selectRecord", record)).setup().get();
        assertEquals(ctx.getString(R.string.R2), text(detail, R.id.A0));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.P).getVisibility());
        // The expected text keeps six decimals, dropping toward the lower value: 25.03396391 gives
        // 25.033963 and -121.5644722 gives -121.564473.
        assertEquals("25.033963,-121.564473", text(detail, R.id.q0));
    }

    @Test public void theListGrowsByTwentyAndClearsAll() throws Exception {
        for (int i = 0; i < 25; i++) add(i, "timeout");
        RecordListActivity activity = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        RecyclerView list = list(activity);
        // With 25 records the first page holds 20. Scrolling to the last shown row (19) and
        // waiting loads the remaining 5.
        assertEquals(20, list.getAdapter().getItemCount());
        list.smoothScrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(25, list.getAdapter().getItemCount());

        activity.findViewById(R.id.F).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.c3), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // Reloading from storage shows that the clear reached the saved records, not just the
        // adapter.
        records.initPreferences(ctx);
        assertTrue(records.getRecords().isEmpty());
    }
}
