package com.miterio.idexpert_c.model.util.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** J11: a token registered through Register answers pushes; the gateway checks the signature with the key it derived. */
@RunWith(RobolectricTestRunner.class)
public class PushAnswerTest {
    /**
     * Each reply callback's name, plus its third argument when it has more than two, for example
     * "replyFailed 66001：signature does not match".
     */
    private final List<String> calls = new ArrayList<>();
    private GatewayStandIn gw;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gw = Ui.gateway(activity, 0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Gives Settings.Secure a known ANDROID_ID for the whole test.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(Looper.getMainLooper()).idle(); // the push service hands the app its push id
    }

    @After
    public void tearDown() throws Exception {
        gw.close();
    }

    /** Records each call on the given interface; a set-protection request is accepted with state 0. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // The second argument is the verification callback; answering onSuccess(0, null) at
            // once lets registration go on without any screen.
            if (method.getName().equals("Register_showSetProtection")) ((SetVerificationCallback) args[1]).onSuccess(0, null);
            if (method.getName().startsWith("reply")) calls.add(method.getName() + (args != null && args.length > 2 ? " " + args[2] : ""));
            // toString answers with the interface's name; every other call returns null.
            return method.getName().equals("toString") ? type.getName() : null;
        }));
    }

    @Test
    public void registeredTokenConfirmsPushAndAWrongKeyIsRejected() throws Exception {
        Register register = new Register(activity, null, recorder(Register.RegisterInterface.class));
        String qr = register.registerDecode(gw.issueRegistration("alice").toString());
        register.prepare(register.setContents(qr), qr);
        shadowOf(Looper.getMainLooper()).idle();
        Profile profile = register.getProfile();
        assertEquals(PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_PUSH_ID", null),
                gw.device(profile.getSn()).pushId);
        assertEquals(gw.pgUrl(), profile.getPgUrl());

        GatewayStandIn.Push good = gw.queuePush(profile.getSn(), "Push Logon", "Sign in?", 60, null);
        PushVerification verification = new PushVerification(new PushData(good.title, good.content));
        verification.setUpdater(recorder(PushVerification.PushVerificationHolder.class));
        verification.confirm(profile.getPushKey(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirmed", good.status);

        GatewayStandIn.Push other = gw.queuePush(profile.getSn(), "Push Logon", "Sign in?", 60, null);
        PushVerification wrongKey = new PushVerification(new PushData(other.title, other.content));
        wrongKey.setUpdater(recorder(PushVerification.PushVerificationHolder.class));
        wrongKey.confirm(new StringBuilder(profile.getPushKey()).reverse().toString(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pending", other.status);
        assertEquals("cancel", wrongKey.getPush().getStatus());
        // Each answer logs replyComplete before its result, success for the right key and the
        // 66001 failure for the reversed one.
        assertEquals(List.of("replyComplete", "replySuccess", "replyComplete", "replyFailed 66001：signature does not match"), calls);
    }
}
