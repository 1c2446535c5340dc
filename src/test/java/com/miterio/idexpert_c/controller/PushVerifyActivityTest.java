/*
 * Checks PushVerifyActivity against a QR login request that setUp has already fetched the way the
 * scanner does. setUp registers a token, queues the request on the gateway, and calls
 * get_qrcode_verify_data with a callback that does nothing. The request then sits in the PSG
 * preferences where the screen reads it. The tests walk the view tree to check what the screen
 * shows. They then press confirm or cancel and read the request's status on the gateway and the
 * record RecordManager keeps.
 */
package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.util.PushVerify.PushSecondGeneration;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** The second-generation (QR) login request screen: what it shows and the answer it sends. */
@RunWith(RobolectricTestRunner.class)
public class PushVerifyActivityTest {
    @Rule
    public final Ui ui = new Ui();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the request queued in setUp. Tests read its qrId and its status, which the gateway
     * updates when the screen answers.
     */
    private GatewayStandIn.QrVerify qr;

    @Before
    public void setUp() throws Exception {
        Profile token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
        qr = ui.gw.queueQrVerify("Web Bank", new JSONObject().put("PC_Name", "PC-7").put("Client_IP", "10.0.0.8"));
        // the scanner fetched the request, which leaves it in the PSG preferences
        new PushSecondGeneration(app, (PushSecondGeneration.PushSecondGenerationInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PushSecondGeneration.PushSecondGenerationInterface.class},
                (p, m, a) -> null)).get_qrCode_verify_data(qr.qrId, token, null);
        // This lets the fetch finish, so the preferences hold the request before any screen is
        // built.
        Ui.idle();
    }

    /**
     * Walks the tree depth-first and appends the text of every TextView, buttons included because
     * Button extends TextView, each followed by '|'. A contains check can then find a label
     * together with its value.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void requestIsShownAndConfirmIsSigned() throws Exception {
        PushVerifyActivity activity = Robolectric.buildActivity(PushVerifyActivity.class).setup().get();
        StringBuilder shown = new StringBuilder();
        texts(activity.findViewById(R.id.loading_view), shown);
        // Each expected line is a label, a colon and the value sent in the request; for example,
        // label_pc_name + ":PC-7".
        String[] lines = {app.getString(R.string.push_verify_title), app.getString(R.string.label_application) + ":Web Bank",
                app.getString(R.string.label_account) + ":alice", app.getString(R.string.label_pc_name) + ":PC-7",
                app.getString(R.string.label_client_ip) + ":10.0.0.8", app.getString(R.string.label_qpin) + ":" + qr.qrId};
        for (String line : lines) assertTrue(shown + " lacks " + line, shown.toString().contains(line));

        activity.findViewById(R.id.confirm_button).performClick();
        Ui.idle();
        assertEquals("confirmed", qr.status);
        PushData record = RecordManager.getInstance().getLastRecord();
        assertEquals(qr.qrId, record.getQrId());
        assertEquals("confirm", record.getStatus());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelIsSentAndARefusalNamesItsCode() throws Exception {
        // Only the next send_qrcode_verify_result fails. The message is prefix + 66002 + suffix,
        // and the request stays "pending", so the second screen can still cancel it.
        ui.gw.failNext("send_qrcode_verify_result", 66002);
        Robolectric.buildActivity(PushVerifyActivity.class).setup().get().findViewById(R.id.confirm_button).performClick();
        Ui.idle();
        assertEquals(app.getString(R.string.push_error_prefix) + 66002 + app.getString(R.string.push_error_suffix), Ui.message());
        assertEquals("pending", qr.status);

        PushVerifyActivity activity = Robolectric.buildActivity(PushVerifyActivity.class).setup().get();
        activity.findViewById(R.id.cansel_button).performClick();
        Ui.idle();
        assertEquals("cancelled", qr.status);
        assertTrue(activity.isFinishing());
    }
}
