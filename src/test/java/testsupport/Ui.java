package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.util.push.PushVerification;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.otp.ScanFragment;
import gateway.GatewayStandIn;

/**
 * As a rule: a phone with a device id, no token, its push id and no push held, AsyncTasks run inline, and the
 * gateway stand-in {@link #gw}. Also the camera, the dialog on top as the user sees it, a token registered the app's way.
 */
public final class Ui extends ExternalResource {
    public GatewayStandIn gw;

    @Override
    protected void before() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        ProfileDb.emptyDbMode(app);
        idle(); // the push service hands the app its push id
        PushManager pushes = PushManager.getInstance(app).init(app);
        pushes.refresh(push -> { });
        pushes.clean();
        PushVerification.state = PushVerification.STATE.NORMAL;
        MainActivity.qrCodeLaunch = false;
        ScanFragment.inputLocked = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gw = gateway(app, 0);
    }

    @Override
    protected void after() {
        MainActivity.qrCodeLaunch = false;
        try {
            gw.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The gateway stand-in on port (0: a free one), checking "record" with the HMAC key the app signs it with. */
    public static GatewayStandIn gateway(Context context, int port) throws IOException {
        return new GatewayStandIn(context.getString(R.string.H3) + "I9gb6TTHZXjV2TSu", port);
    }

    /** A back camera the app may use; ML Kit set up as its start-up provider does, and CameraX started afresh. */
    public static void camera(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(back)).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        MlKitContext.initializeIfNeeded(app);
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    public static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    public static void type(int editTextId, String text) {
        ((EditText) dialog().findViewById(editTextId)).setText(text);
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    public static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** MainActivity as the launcher opens it, showing the tab tabId (0: the tab it picks itself), and its fragment of that type. */
    public static <T extends Fragment> T tab(int tabId, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (tabId != 0) main.clickNavItem(tabId);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Registers qr (from gw.issueRegistration) through Register, choosing protection state and code; the token is then selected. */
    public static Profile register(JSONObject qr, int state, String code) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Register register = new Register(activity, null, (Register.RegisterInterface) Proxy.newProxyInstance(
                Register.RegisterInterface.class.getClassLoader(), new Class<?>[]{Register.RegisterInterface.class}, (p, m, args) -> {
                    if (m.getName().equals("Register_showSetProtection")) ((SetVerificationCallback) args[1]).onSuccess(state, code);
                    return null;
                }));
        register.prepare(register.setContents(qr.toString()), qr.toString());
        idle();
        return register.getProfile();
    }
}
