/*
 * Exercises PushManager's queue of pending pushes, which is stored encrypted under PUSH_RECORDS in
 * the default preferences, and the PushVerification that generatePushVerification builds from it.
 * AsyncTask bodies run inline and the main looper is idled by hand, so callbacks have finished
 * before the assertions read seen. PushManager is a process singleton, so setUp reloads and cleans
 * its queue and tearDown cleans it again. Pushes come from a helper that back-dates requestTime by
 * a chosen age against a vt of 60 seconds.
 */
package com.miterio.idexpert_c.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.util.push.PushVerification;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.log.PushEvent;

/** J6: pending pushes queued in the encrypted store, handed to a verification, timed out. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * Collects strings from refresh and getLast consumers and from the recorder proxy, in call
     * order.
     */
    private final List<String> seen = new ArrayList<>();
    private PushManager pushes;

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so it is done before the next statement runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pushes = PushManager.getInstance(ctx).init(ctx);
        // A no-op consumer; the call is only there for the reload.
        pushes.refresh(push -> { });                        // the singleton's queue reloads from this test's store
        pushes.clean();
    }

    @After
    public void tearDown() {
        pushes.clean();                                     // the singleton's current push would outlive the test
    }

    /** A live push whose request was sent ageSec seconds ago; no Url, so a timeout reply goes nowhere. */
    private static PushData push(String pgId, long ageSec) throws Exception {
        // requestTime is in epoch seconds, as a string. An age of 61 is past the vt of 60, and a
        // negative age lies in the future.
        String msg = new JSONObject().put("sn", "A000000001").put("PG_ID", pgId).put("vt", 60)
                .put("requestTime", String.valueOf(System.currentTimeMillis() / 1000 - ageSec)).toString();
        return new PushData("Push Logon", msg);
    }

    @Test
    public void caughtPushIsQueuedEncryptedAndHandedToAVerification() throws Exception {
        PushData push = push("PG1", 5);
        assertEquals(PushEvent.PUSH_MANAGER_CATCH_PUSH, pushes.catchPush(push));
        // A null push yields the warning event and queues nothing.
        assertEquals(PushEvent.WARN_PUSH_MANAGER_CATCH_PUSH, pushes.catchPush(null));
        // The queue is stored encrypted, so the PG_ID text never shows in the stored string.
        assertFalse(prefs.getString(PushManager.PUSH_RECORDS, "").contains("PG1"));
        assertEquals("PG1", pushes.getPushList().get(0).getPgId());

        // Takes the queued push and marks the manager as verifying; assertSame shows the
        // verification holds that very instance.
        PushVerification verification = pushes.generatePushVerification();
        assertTrue(pushes.isVerifying());
        assertSame(push, verification.getPush());
        push.setStatus("confirm");
        // Writes the changed status back into the queue; refresh then reports the single entry
        // with its persisted status.
        pushes.updatePush(push);
        pushes.refresh(queued -> seen.add(queued.getPgId() + " " + queued.getStatus()));
        assertEquals(List.of("PG1 confirm"), seen);
        pushes.clean();
        assertFalse(pushes.hasPush());
        assertNull(pushes.generatePushVerification());
    }

    @Test
    public void expiredPushTimesOutAndOnlyALiveUnansweredOneIsResumed() throws Exception {
        // Ages are 61, 10 and -300 seconds against vt 60.
        PushData expired = push("PG1", 61), live = push("PG2", 10), ahead = push("PG3", -300);
        assertTrue(expired.isTimeout());
        assertFalse(live.isTimeout());
        // Remaining seconds are 60 - 10 = 50 when the push is built; the lower bound of 45 leaves
        // room for elapsed time.
        assertTrue(live.sec() > 45 && live.sec() <= 50);
        assertTrue(ahead.isTimeWrong());
        // A requestTime 300 s ahead is flagged as wrong, and the timeout then counts from the
        // recent arrival.
        assertFalse(ahead.isTimeout());                     // measured from the arrival instead

        pushes.catchPush(expired);
        PushVerification verification = pushes.generatePushVerification();
        // For the expired push, the holder first gets show with 60 and then timeout with PG1; the
        // status and check time are set on the push itself.
        verification.start(recorder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("show 60", "timeout PG1"), seen);
        assertEquals("timeout", expired.getStatus());
        assertTrue(expired.getCheckTime() > 0);

        pushes.catchPush(live);
        seen.clear();
        // getLast hands every queued push to the consumer in order (PG1, then PG2) and returns the
        // last one, then leaves the queue empty.
        assertEquals("PG2", pushes.getLast(queued -> seen.add(queued.getPgId())).getPgId());
        assertEquals(List.of("PG1", "PG2"), seen);
        assertNull(pushes.getLast(queued -> seen.add(queued.getPgId())));   // the queue was emptied
    }

    @Test
    public void aQrPushWithoutPgIdMatchesNoQueuedPush() throws Exception {
        // A QR push carries qrId in place of PG_ID.
        PushData qrPush = new PushData("Push Logon",
                new JSONObject().put("sn", "A000000001").put("qrId", "Q7K2M").put("vt", 60).toString());
        pushes.catchPush(push("PG1", 5));
        pushes.updatePush(qrPush);
        pushes.removePush(qrPush);
        pushes.refresh(queued -> seen.add(queued.getPgId() + " " + queued.getStatus()));
        // PG1 was neither removed nor changed by the QR push's update.
        assertEquals(List.of("PG1 timeout"), seen);
    }

    private PushVerification.PushVerificationHolder recorder() {
        // Dynamic proxy that logs each holder call as its method name plus its first argument: a
        // PushData becomes its PG id, and no arguments become an empty string. It returns null,
        // which suits only methods returning void or an object.
        return (PushVerification.PushVerificationHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PushVerification.PushVerificationHolder.class}, (proxy, method, args) -> {
                    Object arg = args == null ? "" : args[0] instanceof PushData ? ((PushData) args[0]).getPgId() : args[0];
                    seen.add(method.getName() + " " + arg);
                    return null;
                });
    }
}
