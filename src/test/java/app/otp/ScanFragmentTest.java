/*
 * Exercises the QR tab by feeding text into it as the camera or the input field would, then
 * checking where the app goes next. Scans reach the tab through the callback held by its camera
 * view, read with reflection; typed text is set on the tab's field. Outcomes are read from the
 * next activity the tab started, from PushManager's current push, from the gateway's last request
 * and from the dialog on top.
 */
package app.otp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.PushSIActivity;
import com.miterio.idexpert_c.controller.RecordSIActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.util.Camera.CameraView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** The QR tab: a scanned or typed code goes where it belongs, an answered one shows its record. */
@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    @Rule
    public final Ui ui = new Ui();
    private final Application app = RuntimeEnvironment.getApplication();
    private Profile token;
    private ScanFragment tab;

    @Before
    public void setUp() throws Exception {
        // The camera is prepared through Ui.camera before the tab that uses it opens.
        Ui.camera(app);
        token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
        tab = Ui.tab(R.id.V, ScanFragment.class);
    }

    /** What the camera reports, passed to the callback the tab gave its camera. */
    private void scanned(String text) throws Exception {
        // Reflection ties this helper to the private field names cameraView and callback; renaming
        // either makes it throw NoSuchFieldException.
        Field camera = ScanFragment.class.getDeclaredField("cameraView");
        camera.setAccessible(true);
        Field callback = CameraView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((CameraView.CameraInterface) callback.get(camera.get(tab))).onResponse(text);
        Ui.idle();
    }

    private String pfg(String agentCode) throws Exception {
        return new JSONObject().put("pgUrl", ui.gw.baseUrl().substring("https://".length())).put("agentCode", agentCode).toString();
    }

    private Intent started() {
        // Returns the oldest started intent not yet read and removes it, or null when there is
        // none.
        return shadowOf(tab.requireActivity()).getNextStartedActivity();
    }

    @Test
    public void scannedFirstGenerationCodeOpensThePushItFetched() throws Exception {
        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, "4711");
        // The agent code in the scanned JSON matches the queued push, so that push is fetched and
        // PushSIActivity opens.
        scanned(pfg("4711"));
        assertEquals(PushSIActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(push.pgId, PushManager.getInstance(app).getPush().getPgId());
    }

    @Test
    public void typedFourDigitsFetchAPushAndFiveCharactersAQrRequest() throws Exception {
        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, "2468");
        EditText code = tab.requireView().findViewById(R.id.t);
        // Four digits alone start the fetch, and the field is emptied afterwards.
        code.setText("2468");
        Ui.idle();
        assertEquals(PushSIActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(push.pgId, PushManager.getInstance(app).getPush().getPgId());
        assertEquals("", code.getText().toString());

        // Five characters are sent as qrId; the gateway's refusal 66003 shows as R.string.B0, the
        // number and R.string.C0 joined.
        code.setText("AB12c");
        Ui.idle();
        assertEquals("AB12c", ui.gw.last("get_qrcode_verify_data").fields.get("qrId"));
        assertEquals(app.getString(R.string.B0) + 66003 + app.getString(R.string.C0), Ui.message());
    }

    @Test
    public void answeredCodeShowsItsRecordAndARegistrationCodeAddsAToken() throws Exception {
        PushData answered = new PushData("Push Logon", ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, "1357").content);
        answered.setStatus("confirm");
        // With the push recorded as confirmed, scanning its agent code shows the record dialog.
        RecordManager.getInstance().addRecord(answered);
        scanned(pfg("1357"));
        assertEquals(app.getString(R.string.m2), Ui.title());
        assertEquals(app.getString(R.string.L3), Ui.message());
        // The negative button opens RecordSIActivity with the recorded push under selectRecord.
        Ui.press(BUTTON_NEGATIVE);
        Intent record = started();
        assertEquals(RecordSIActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(answered.getPgId(), ((PushData) record.getSerializableExtra("selectRecord")).getPgId());

        JSONObject registration = ui.gw.issueRegistration("bob");
        // Scanning a registration's JSON adds its token, shows R.string.h and selects the new
        // profile.
        scanned(registration.toString());
        assertEquals(app.getString(R.string.h), Ui.message());
        assertEquals(registration.getString("sn"), ProfileManager.getInstance().getSelectProfile().getSn());
    }
}
