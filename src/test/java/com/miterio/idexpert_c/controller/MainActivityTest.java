package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.otp.*;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.*;
import com.miterio.idexpert_c.model.manager.*;
import com.miterio.idexpert_c.model.util.SendDataTask;
import gateway.GatewayStandIn;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import testsupport.*;

/** The home shell: first-run redirect, PIN gate, header and tabs, device ID, the automatic push fetch, the buttons and launch links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * A fresh gateway per test, made in setUp and closed in tearDown.
     */
    private GatewayStandIn gw;

    @Before public void setUp() throws Exception {
        Phone.setUp(ctx);
        ProfileDb.emptyDbMode(ctx);
        PushManager pushes = PushManager.getInstance(ctx).init(ctx);
        // A no-op refresh followed by clean runs before every test, so each test starts from the
        // same push store.
        pushes.refresh(push -> { });
        pushes.clean();
        RecordManager.getInstance().initPreferences(ctx);
        SettingManager.getInstance().initPreferences(ctx);
        // Keeps a PIN set by a test from counting as already verified.
        SettingManager.getInstance().setVerified(false);
        MainActivity.firstPushFetch = true;                  // as at process start
        // AsyncTask work runs on the calling thread, so SendDataTask and the fetches finish inside
        // the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gw = Ui.gateway(ctx, 0);
        idle(0);                                             // the push id arrives
    }

    @After public void tearDown() throws Exception {
        MainActivity.qrCodeLaunch = false;                   // a QR launch ends the process when its home is destroyed
        gw.close();
    }

    /**
     * setup() runs create, start and resume, and idle(0) then runs whatever those posted for the
     * current time.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call sees the next started
     * activity or null.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Advances the paused main looper's clock and runs the messages that fall due within the given
     * time, which is how the fetch retries are reached.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test public void firstRunOpensRegistrationAndClosesIfNothingWasRegistered() {
        MainActivity main = start();
        // The first start stores the Android ID and device ID before it redirects to registration.
        assertEquals(Phone.ANDROID_ID, prefs.getString("checkId", null));
        assertEquals(Phone.DEVICE_ID, prefs.getString("PREF_DEVICE_ID", null));
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // Cancelling registration with no profile added leaves the home with nothing to show, and
        // it finishes.
        shadowOf(main).receiveResult(register, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test public void headerShowsTheSelectedProfileAndTabsSwitchPages() {
        Robolectric.setupContentProvider(MlKitInitProvider.class, "com.miterio.idexpert_c.mlkitinitprovider"); // as at process start
        Profile profile = Phone.addToken(ctx, "A000000001");
        MainActivity main = start();
        assertEquals(ctx.getString(R.string.t3) + profile.getFullName(), ((TextView) main.findViewById(R.id.w0)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.y) instanceof OtpDetailFragment);
        BottomNavigationView nav = main.findViewById(R.id.a);
        // Menu items and the fragments they should show are paired by index.
        int[] items = {R.id.U, R.id.V, R.id.W};
        Class<?>[] pages = {PushVerifyFragment.class, ScanFragment.class, SettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            idle(0);
            assertEquals(pages[i], main.getSupportFragmentManager().findFragmentById(R.id.y).getClass());
        }
        assertEquals(0, prefs.getInt("page", -1));          // Settings is not remembered as the start page
    }

    @Test public void aPinThatIsNotVerifiedGatesTheHome() throws Exception {
        Phone.addToken(ctx, "A000000001");
        SettingManager.getInstance().setPIN("1234");
        SettingManager.getInstance().setVerified(false);
        MainActivity main = start();
        // With a PIN set and not verified, the home opens VerifyPINActivity, and cancelling it
        // finishes the home.
        Intent verify = shadowOf(main).getNextStartedActivity();
        assertEquals(VerifyPINActivity.class.getName(), verify.getComponent().getClassName());
        shadowOf(main).receiveResult(verify, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        GatewayStandIn.Push push = gw.queuePush("A000000001", "Push Logon", "Sign in?", 60, null);
        // Stores the queued push as the pending push, so the next start opens PushSIActivity.
        PushManager.getInstance(ctx).catchPush(new PushData(push.title, push.content));
        assertEquals(PushSIActivity.class.getName(), started(start()));   // a pending push is answered behind the PIN
    }

    /** A token registered with the gateway stand-in, added as Register adds it after UserRegister. */
    private Profile registeredToken() throws Exception {
        // The gateway issues the registration the Profile is built from, and the device and push
        // ids are set as the app would set them.
        Profile profile = new Profile(gw.issueRegistration("alice"));
        profile.setDeviceId(Phone.DEVICE_ID);
        profile.setPushId(prefs.getString("PREF_PUSH_ID", null));
        // Sends the registration to the gateway; the gateway's record of this sn gives the push
        // key read next.
        new SendDataTask(profile.getUrl(), profile.getParams(null, null, ctx)).execute();
        idle(0);
        profile.setPushKey(gw.device(profile.getSn()).pushKey);
        profile.setFullName(profile.getAccount());
        profile.setEnablePush(true);
        profile.setSandEnablePush(true);
        profile.setPgUrl(gw.pgUrl());
        // Stored and marked selected in the preferences, as the home's header and fetches read the
        // selected profile.
        ProfileManager.getInstance().add(profile).setSelected(prefs);
        return profile;
    }

    @Test public void unverifiedPushesAreFetchedRecordedAndShownOnThePushTab() throws Exception {
        Profile profile = registeredToken();
        GatewayStandIn.Push push = gw.queuePush(profile.getSn(), "Push Logon", "Sign in?", 60, null);
        MainActivity main = start();
        // The automatic fetch sends the push id stored in setUp.
        assertEquals(prefs.getString("PREF_PUSH_ID", null), gw.last("get_unverified_push").fields.get("pushId"));
        // The fetched push is both recorded and kept as the current push.
        assertEquals(push.pgId, RecordManager.getInstance().getRecords().get(0).getPgId());
        assertEquals(push.pgId, PushManager.getInstance(ctx).getPush().getPgId());
        assertEquals(R.id.U, ((BottomNavigationView) main.findViewById(R.id.a)).getSelectedItemId());  // by the "push" broadcast
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.y) instanceof PushVerifyFragment);
    }

    @Test public void anEmptyFetchIsTriedThreeTimesAndNotAtAllWhenAutoFetchIsOff() throws Exception {
        registeredToken();
        start();
        // With nothing queued, 16 s of retries produce exactly three get_unverified_push requests.
        idle(16000);
        assertEquals(3, gw.requests().stream().filter(r -> "get_unverified_push".equals(r.fields.get("operation"))).count());

        // Requests counted so far, so that any new fetch after the flag is turned off would show
        // up.
        int before = gw.requests().size();
        prefs.edit().putBoolean("AUTO_GET_PUSH", false).apply();
        // Reset so that only AUTO_GET_PUSH can be what stops the fetch.
        MainActivity.firstPushFetch = true;
        start();
        idle(16000);
        assertEquals(before, gw.requests().size());
    }

    @Test public void buttonsOpenRecordsRegistrationAndServerListOncePerSecond() {
        Phone.addToken(ctx, "A000000001");
        // Buttons and the screens they open are paired by index, each tried on a fresh activity.
        int[] buttons = {R.id.D, R.id.E, R.id.q};
        Class<?>[] screens = {RecordListActivity.class, RegisterActivity.class, ServerListActivity.class};
        MainActivity main = null;
        for (int i = 0; i < buttons.length; i++) {
            main = start();
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
        long tapped = System.currentTimeMillis();
        while (System.currentTimeMillis() == tapped) Thread.onSpinWait();   // the next tap comes a moment later
        // The loop's last pass tapped q on this same activity less than a second earlier, so
        // tapping D now opens nothing.
        main.findViewById(R.id.D).performClick();
        assertNull(started(main));

        main = start();
        ((BottomNavigationView) main.findViewById(R.id.a)).setSelectedItemId(R.id.W);
        idle(0);
        main.findViewById(R.id.q).performClick();
        assertNull(started(main));                           // not from the Settings page
    }

    /** MainActivity opened by the launcher shortcut or a web link. */
    private static MainActivity launch(String uri) {
        // The URI goes in as the data of an ACTION_VIEW intent, as a shortcut or web link delivers
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        idle(0);
        return main;
    }

    /** A first-generation link: ?data= the QR's JSON {pgUrl, agentCode} in URL-safe Base64, then where to go afterwards. */
    private String link(String agentCode) throws Exception {
        String qr = new JSONObject().put("pgUrl", gw.baseUrl().substring("https://".length())).put("agentCode", agentCode).toString();
        return "https://idexpert.gateway.example/verify?data=" + Base64.getUrlEncoder().encodeToString(qr.getBytes(StandardCharsets.UTF_8))
                + "&redirectUrl=https%3A%2F%2Fbank.example%2Fdone";
    }

    @Test public void shortcutOpensTheScannerAndAFirstGenerationLinkOpensItsPush() throws Exception {
        Profile profile = registeredToken();
        // The shortcut URI is passed on to ScannerActivity unchanged in the "uri" extra.
        Intent scanner = shadowOf(launch("QRCodeShortcut")).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("QRCodeShortcut", scanner.getStringExtra("uri"));

        // The agent code 4711 matches the one in the link, so the QR fetch finds this push.
        GatewayStandIn.Push push = gw.queuePush(profile.getSn(), "Push Logon", "Sign in?", 60, "4711");
        assertEquals(PushSIActivity.class.getName(), started(launch(link("4711"))));
        assertEquals(push.pgId, PushManager.getInstance(ctx).getPush().getPgId());
        assertEquals(profile.getSn(), gw.last("get_qrcode_push").fields.get("sn"));
    }

    @Test public void aLinkWhosePushNeverComesIsTriedSixTimesThenSendsTheUserOn() throws Exception {
        registeredToken();
        // No push is queued for agent code 0000, so every get_qrcode_push request comes back
        // empty.
        MainActivity main = launch(link("0000"));
        idle(16000);                                         // retried every 3 s
        // Six get_qrcode_push requests fall within the 16 s, after which the dialog is shown.
        assertEquals(6, gw.requests().stream().filter(r -> "get_qrcode_push".equals(r.fields.get("operation"))).count());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog opens the redirectUrl from the link, decoded, through the
        // application context.
        assertEquals("https://bank.example/done", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The home finishes only after a further second has passed.
        idle(1000);
        assertTrue(main.isFinishing());
    }
}
