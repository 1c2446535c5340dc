/*
 * Checks the Push tab against the gateway held by the Ui rule. A push handed to PushManager is
 * answered from the tab, a manual fetch asks the gateway for the token's waiting push, and the
 * switch under the push view changes the token's offline-push setting there. Setup registers one
 * token through Ui.register from a registration the gateway issued. Each pushTab call opens a new
 * MainActivity, so views read after a click must come from the tab just opened.
 */
package app.otp;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.view.PushProgressView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** The Push tab: a waiting push is confirmed or cancelled there, a push can be fetched by hand, offline push turned on and off. */
@RunWith(RobolectricTestRunner.class)
public class PushVerifyFragmentTest {
    @Rule
    public final Ui ui = new Ui();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PushManager pushes = PushManager.getInstance(app);
    private Profile token;

    @Before
    public void setUp() throws Exception {
        // pushes come from the push service here, not from the start-up fetch
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_GET_PUSH", false).apply();
        // Every queued push and request below uses this token's serial number.
        token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
    }

    /** A new MainActivity on its Push tab, opened by the waiting push (tabId 0) or by tapping the tab; each tab takes one tap a second. */
    private View pushTab(int tabId) {
        return Ui.tab(tabId, PushVerifyFragment.class).getView();
    }

    @Test
    public void waitingPushIsConfirmedOrCancelledInThePushTab() throws Exception {
        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, null);
        // Hands the queued push to PushManager as if it had arrived, so the tab opened with id 0
        // finds it waiting.
        pushes.catchPush(new PushData(push.title, push.content));
        pushTab(0).findViewById(R.id.confirm_button).performClick();
        Ui.idle();
        // Once the click's work has run, the gateway holds the push as confirmed.
        assertEquals("confirmed", push.status);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // the answer is shown, then recorded
        // The record is looked up with a new PushData built from the same title and content;
        // afterwards PushManager holds no push.
        assertEquals("confirm", RecordManager.getInstance().getRecord(new PushData(push.title, push.content)).getStatus());
        assertFalse(pushes.hasPush());

        GatewayStandIn.Push other = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, null);
        pushes.catchPush(new PushData(other.title, other.content));
        pushTab(0).findViewById(R.id.cancel_button).performClick();
        Ui.idle();
        assertEquals("cancelled", other.status);
    }

    @Test
    public void pushFetchedByHandIsShownAndARefusalIsNamed() throws Exception {
        // With nothing queued the gateway refuses the fetch, and the tab shows
        // R.string.push_error_66003.
        pushTab(R.id.U).findViewById(R.id.manual_push_button).performClick();
        Ui.idle();
        assertEquals(app.getString(R.string.push_error_66003), Ui.message());

        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, null);
        // The view of this tab is kept, so the button visibility read after the fetch comes from
        // the same tab.
        View tab = pushTab(R.id.U);
        tab.findViewById(R.id.manual_push_button).performClick();
        Ui.idle();
        // The fetch request carried the token's serial number, and the fetched push became
        // PushManager's current push.
        assertEquals(token.getSn(), ui.gw.last("get_unverified_push").fields.get("sn"));
        assertEquals(push.pgId, pushes.getPush().getPgId());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.confirm_button).getVisibility());
    }

    /** The on/off button the push view shows below its message. */
    private static Button pushSwitch(View tab) {
        ViewGroup progress = tab.findViewById(R.id.push_progress_view);
        // Looks only at the direct children of the progress view and returns the first Button, or
        // null when there is none.
        for (int i = 0; i < progress.getChildCount(); i++) {
            if (progress.getChildAt(i) instanceof Button) return (Button) progress.getChildAt(i);
        }
        return null;
    }

    @Test
    public void offlinePushIsTurnedOnAndOffAtTheRegistrationServer() throws Exception {
        ProfileManager profiles = ProfileManager.getInstance();
        // With both push flags off, the switch offers R.string.enable_push.
        token.setEnablePush(false);
        token.setSandEnablePush(false);
        profiles.updateProfile(token);
        View tab = pushTab(R.id.U);
        assertEquals(app.getString(R.string.enable_push), pushSwitch(tab).getText().toString());
        pushSwitch(tab).performClick();
        Ui.idle();
        // Turning on uploads the push id stored under PREF_PUSH_ID and sets the sand flag on the
        // stored profile.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PUSH_ID", null),
                ui.gw.last("offlineUploadPushId").fields.get("pushId"));
        assertTrue(profiles.getProfile(token.getSn()).isSandEnablePush());
        assertEquals(app.getString(R.string.push_enabled_message, token.getAccount(), token.getShortSn()),
                ((PushProgressView) tab.findViewById(R.id.push_progress_view)).getMessage());

        pushSwitch(tab).performClick();
        Ui.idle();
        // Turning off clears the push id the gateway holds for the token and resets the sand flag.
        assertNull(ui.gw.device(token.getSn()).pushId);
        assertFalse(profiles.getProfile(token.getSn()).isSandEnablePush());
    }
}
