/*
 * Feeds PushService.onMessage a JSON body shaped like the push cloud's message and checks where
 * the push goes. setUp initialises the PushManager singleton, then refreshes and cleans it so that
 * no earlier push is held, and creates the service. With the in-app flag on, the push is broadcast
 * to the app's own package and no activity starts. With it off, nothing is broadcast, and
 * PushSIActivity starts only once the overlay permission is granted. Both tests check a
 * notification whose title names the kind of push, and the off-app test also checks that a pending
 * push id moves into PREF_PUSH_ID.
 */
package com.miterio.idexpert_c.controller.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import androidx.preference.PreferenceManager;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.PushSIActivity;
import com.miterio.idexpert_c.model.manager.*;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSettings;

/** A push from the push cloud: held by PushManager, broadcast in the app, else an activity when allowed, always a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * A new service is created in setUp for each test; onMessage is called on it directly rather
     * than through a delivered intent.
     */
    private PushService service;

    @Before public void setUp() {
        PushManager pushes = PushManager.getInstance(app).init(app);
        // refresh with an empty callback followed by clean leaves PushManager holding no push, so
        // getPush later returns the one this test sent.
        pushes.refresh(push -> { });
        pushes.clean();
        service = Robolectric.buildService(PushService.class).create().get();
    }

    /** The push cloud's message: {body: {title, custom}}, custom being the gateway's push content. */
    private void receive(String title, String pgId) throws Exception {
        // requestTime is the current time in whole seconds, sent as a string, and the custom
        // payload is itself a JSON string nested inside body.
        String custom = new JSONObject().put("sn", "A000000001").put("account", "alice").put("vt", 60)
                .put("PG_ID", pgId).put("challenge", "C0FFEE").put("message", "Sign in?")
                .put("requestTime", String.valueOf(System.currentTimeMillis() / 1000)).toString();
        String body = new JSONObject().put("body", new JSONObject().put("title", title).put("custom", custom)).toString();
        service.onMessage(app, new Intent().putExtra("body", body));
    }

    private List<Intent> pushBroadcasts() {
        // Keeps only broadcasts with action push, ignoring any others the app sends.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "push".equals(i.getAction())).collect(Collectors.toList());
    }

    private String notificationTitle() {
        // Looks up the notification posted under id 0 and returns its title extra.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test public void aPushInTheAppIsHeldBroadcastAndNotified() throws Exception {
        SettingManager.getInstance().setInApp(true);
        receive("Push Logon", "PG1");
        assertEquals("PG1", PushManager.getInstance(app).getPush().getPgId());
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), pushBroadcasts().get(0).getPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The title "Push Logon" shows as G2 with "Mobile", while "FIDO Logon" below gives G2 with
        // "FIDO".
        assertEquals(app.getString(R.string.G2, "Mobile"), notificationTitle());
    }

    @Test public void outsideTheAppOnlyTheOverlayPermissionOpensTheApprovalScreen() throws Exception {
        SettingManager.getInstance().setInApp(false);
        // A pending token refresh: the next push copies NEW_PUSH_ID into PREF_PUSH_ID and removes
        // both pending keys.
        prefs.edit().putString("NEW_PUSH_ID", "new-id").putBoolean("NEED_UPDATE_PUSH_ID", true).apply();
        receive("FIDO Logon", "PG2");
        assertEquals("PG2", PushManager.getInstance(app).getPush().getPgId());
        assertEquals(0, pushBroadcasts().size());
        // With the overlay permission not granted, no activity starts even though the app is not
        // in front.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.G2, "FIDO"), notificationTitle());
        assertEquals("new-id", prefs.getString("PREF_PUSH_ID", null));   // the refreshed token takes over
        assertFalse(prefs.contains("NEW_PUSH_ID") || prefs.contains("NEED_UPDATE_PUSH_ID"));

        // Granting the overlay permission is the only change before the third push, which then
        // starts PushSIActivity.
        ShadowSettings.setCanDrawOverlays(true);
        receive("Push Logon", "PG3");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PushSIActivity.class.getName(), open.getComponent().getClassName());
        // Masking checks that both flags are set while ignoring any other flags; NEW_TASK is
        // required to start an activity from a non-activity context such as a service.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                open.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
