package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.controller.service.PushService;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.HexUtils;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import camera.QrCamera;
import gateway.GatewayStandIn;
import testsupport.Phone;
import testsupport.Ui;

/**
 * The host part of the app's start: a phone under Robolectric with the stand-ins of stubs/ in place (gateway on
 * loopback, camera, location), which opens the activities the app starts, closes those it finishes, hands results
 * back, keeps the main looper running in real time, and writes a screenshot with a line for each screen in front.
 */
public final class Device implements Closeable {
    /** Registration data is sealed under key_prefix + this middle part + key_suffix, as Register reads it. */
    private static final String KEY_MIDDLE = "10905D8A9C9D6B8D9A9102";
    /**
     * Milliseconds per slice in run: the looper is advanced this much and the thread then sleeps
     * this much.
     */
    private static final long STEP = 50;

    public final Application app = RuntimeEnvironment.getApplication();
    public final GatewayStandIn gw;
    private final File out;
    private final PrintWriter lines;
    /**
     * ArrayDeque push and peek work on the head, so the head is the activity in front.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    /**
     * The description last logged; show compares against it to log only changes.
     */
    private String front = "";
    /**
     * Numbers the screenshots; act compares it before and after to know whether anything was
     * logged.
     */
    private int shots;
    private File lastImage;
    /**
     * Set by issue and used by link and type when they get no argument of their own; lastImage
     * likewise serves scan.
     */
    private String lastLink, lastTyped;
    /**
     * The last toast already logged, so each toast is reported once.
     */
    private Toast lastToast;
    private int seen;
    /**
     * Each push issued and its last logged status; insertion order keeps status lines in the order
     * the pushes were issued.
     */
    private final Map<GatewayStandIn.Push, String> issued = new LinkedHashMap<>();

    /**
     * resumed is false while another activity covers this one; follow restarts it once it is back
     * on top, and caller is the screen that was in front when it was opened and receives its
     * result.
     */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        Screen caller;
        boolean resumed = true;
        /** The picture-in-picture mode that the system has applied to the activity. */
        boolean pip;
    }

    /**
     * The system's picture-in-picture window (a shadow of Activity that AppStart names): whether the activity is in
     * it, and the parameters that the activity gave it last, whose actions the window shows as buttons.
     */
    @Implements(Activity.class)
    public static class PipWindow extends ShadowActivity {
        /**
         * Set when the activity enters picture-in-picture, cleared by the pip:expand action.
         */
        boolean pip;
        PictureInPictureParams params;

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            this.params = params;
            // Enters at once and reports success.
            return pip = true;
        }

        @Implementation
        protected boolean isInPictureInPictureMode() {
            return pip;
        }

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            this.params = params;
        }
    }

    /** port: the gateway stand-in's (18443 serves "<pg>.gateway.example"; 0 takes a free one). */
    public Device(File out, int port) throws Exception {
        this.out = out;
        out.mkdirs();
        // Autoflush sends each line to the file as soon as say writes it.
        lines = new PrintWriter(new FileWriter(new File(out, "screens.txt")), true);
        Phone.setUp(app);
        Ui.camera(app);
        // Frames come through the main looper, a frame delay apart, as a display's do: an animation that asks for
        // frame after frame (a dragged row held at the list's edge scrolls it) then runs with the clock, not ahead of it.
        ShadowChoreographer.setPaused(true);
        // Location permission is granted up front, so the app never asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true); // a finger is enrolled
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The same point is the centre of every fenced push issue creates.
        locate(25.0330, 121.5654);
        gw = Ui.gateway(app, port);
        say("gateway stand-in at " + gw.baseUrl());
    }

    /** The phone's latest network fix. */
    private void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamped with the current time, since each new fix replaces the last known one.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** What the launcher does: opens the app's MAIN/LAUNCHER activity, then runs until the splash has passed. */
    public void launch() {
        // Request code -1 means no result is handed back when the activity finishes.
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        // 2500 ms is 50 steps of 50 ms.
        run(2500);
    }

    /** The activity in front, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The fragments shown by the activity in front. */
    public List<Fragment> fragments() {
        List<Fragment> shown = new ArrayList<>();
        if (top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                // Only visible fragments count, so hidden or detached ones stay out of the
                // description and of tab checks.
                if (f.isVisible()) shown.add(f);
            }
        }
        return shown;
    }

    /** Runs the main looper and the app's threads for millis, following the activities the app opens and closes. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += STEP) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                // The interrupt flag is restored instead of being lost.
                Thread.currentThread().interrupt();
            }
            follow();
            show(false);
        }
    }

    private void follow() {
        // The instrumentation's queue of started activities is read through reflection; each
        // intent taken is also taken from the application's own queue so the two stay in step.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            // Inserting at the front opens the intents in the reverse of the order they are taken
            // from the queue.
            started.add(0, next);
            shadowOf(app).getNextStartedActivity();
        }
        for (ShadowActivity.IntentForResult s : started) open(s.intent, s.requestCode);
        // Works on a copy because finished screens are removed while looping; each finished one is
        // destroyed, and if it was opened for a result and its caller is still on the stack, the
        // caller receives its result code and intent.
        for (Screen s : new ArrayList<>(stack)) {
            if (!s.controller.get().isFinishing()) continue;
            stack.remove(s);
            close(s);
            if (s.requestCode >= 0 && stack.contains(s.caller)) {
                ShadowActivity result = shadowOf(s.controller.get());
                shadowOf(s.caller.controller.get()).receiveResult(s.intent, result.getResultCode(), result.getResultIntent());
            }
        }
        Screen top = stack.peek();
        // An activity uncovered by one that finished is restarted and resumed.
        if (top != null && !top.resumed) {
            top.controller.restart().resume();
            top.resumed = true;
        }
        // The mode the shadow reports differs from the one last applied, so the window change is
        // carried out.
        if (top != null && top.controller.get().isInPictureInPictureMode() != top.pip) pictureInPicture(top);
        // Runs whatever the lifecycle calls above posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's part when the activity in front enters or leaves picture-in-picture: it tells the activity (and so
     * its fragments) of the new mode; the window's new size is a configuration change that the app's activities don't
     * handle, so it then relaunches the activity in that mode.
     */
    private void pictureInPicture(Screen s) {
        Activity old = s.controller.get();
        boolean on = old.isInPictureInPictureMode();
        old.onPictureInPictureModeChanged(on, new Configuration(old.getResources().getConfiguration()));
        Bundle state = new Bundle();
        // The old instance saves its state and is destroyed; the new one is created from the same
        // intent and that state.
        s.controller.saveInstanceState(state).pause().stop().destroy();
        s.controller = Robolectric.buildActivity(old.getClass(), s.intent).create(state);
        // A new instance starts with a fresh shadow outside picture-in-picture, so it is put back
        // in explicitly before it resumes.
        if (on) s.controller.get().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        s.controller.start().postCreate(state).resume().visible();
        // Recording the applied mode keeps follow from relaunching again on the next step.
        s.pip = on;
    }

    private void open(Intent intent, int requestCode) {
        String name = null;
        // An explicit intent is opened only if it names one of the app's own classes; an implicit
        // one is resolved and kept only if it resolves to one of them.
        if (intent.getComponent() != null) {
            if (app.getPackageName().equals(intent.getComponent().getPackageName())) name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) name = info.activityInfo.name;
        }
        if (name == null) {
            // Anything outside the app is only logged.
            say("outside the app: " + intent);
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK first closes every screen on the stack.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.pop());
        }
        Screen caller = stack.peek();
        // The activity in front is paused and stopped once; a screen already covered is left
        // alone.
        if (caller != null && caller.resumed) {
            caller.controller.pause().stop();
            caller.resumed = false;
        }
        Screen s = new Screen();
        s.intent = intent;
        s.requestCode = requestCode;
        s.caller = caller;
        try {
            // setup takes the new activity through create, start and resume at once.
            s.controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.push(s);
    }

    private static void close(Screen s) {
        // A covered screen was already paused and stopped, so it is only destroyed.
        if (s.resumed) s.controller.pause().stop();
        s.controller.destroy();
    }

    /**
     * Ends every activity and starts the app again: the PIN check's in-memory state and the profile key are gone and
     * the Application starts once more; then the launcher opens it. The JVM is the same, so other static fields keep
     * their values.
     */
    public void restart() {
        while (!stack.isEmpty()) close(stack.pop());
        // Clears the verified flag and the profile key, then runs the Application's onCreate again
        // before the launcher opens the app.
        SettingManager.getInstance().setVerified(false);
        IDExpertApplication.setProfileKey(null);
        app.onCreate();
        launch();
    }

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            // Keeps showing dialogs owned by the activity in front or by no activity at all, so
            // dialogs left behind by covered activities are skipped.
            if (d.isShowing() && (owner == top() || !(owner instanceof Activity))) shown.add(d);
        }
        return shown;
    }

    /** Writes a line and a screenshot when what is in front has changed, or always. */
    private void show(boolean always) {
        Activity activity = top();
        // The description reads like "MainActivity / OtpDetailFragment", with a picture-in-picture
        // marker, further fragments after commas, then each dialog's first text and any
        // fingerprint prompt title.
        StringBuilder now = new StringBuilder(activity == null ? "(no activity)" : activity.getClass().getSimpleName());
        if (activity != null && activity.isInPictureInPictureMode()) now.append(" (picture-in-picture)");
        List<Fragment> fragments = fragments();
        for (Fragment f : fragments) now.append(f == fragments.get(0) ? " / " : ", ").append(f.getClass().getSimpleName());
        for (Dialog d : dialogs()) now.append(" + dialog \"").append(firstText(d.getWindow().getDecorView())).append('"');
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) now.append(" + fingerprint prompt \"").append(prompt.getTitle()).append('"');
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<GatewayStandIn.Request> requests = gw.requests();
        for (; seen < requests.size(); seen++) {
            GatewayStandIn.Request r = requests.get(seen);
            say("gateway received " + (r.fields.containsKey("operation") ? r.fields.get("operation") : r.fields.get("action"))
                    + (r.fields.containsKey("lat") ? " at " + r.fields.get("lat") + "," + r.fields.get("lon") : ""));
        }
        for (GatewayStandIn.Push p : issued.keySet()) {
            // put returns the previous status, so a line is written only when the status changed
            // since the last check.
            if (!p.status.equals(issued.put(p, p.status))) say("gateway: push " + p.pgId + " (" + p.title + ") " + p.status);
        }
        // Only when the description differs, or when always is set, is a screenshot taken.
        if (!always && now.toString().equals(front)) return;
        front = now.toString();
        // Named by the two-digit shot number and activity, for example 03-MainActivity.png.
        File shot = new File(out, String.format("%02d-%s.png", ++shots, activity == null ? "none" : activity.getClass().getSimpleName()));
        say(String.format("%02d %s  [%s]", shots, front, screenshot(activity, shot) ? shot.getPath() : "no picture"));
    }

    private boolean screenshot(Activity activity, File file) {
        if (activity == null) return false;
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out gets one frame delay of looper time, since the choreographer
        // is paused and draws only as the looper advances.
        if (root.getWidth() == 0) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // its first frame
        if (root.getWidth() == 0 || root.getHeight() == 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View window = d.getWindow().getDecorView();
            // Each dialog dims what lies under it, then is drawn centred on a white area clipped
            // to its own size.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            canvas.clipRect(0, 0, window.getWidth(), window.getHeight());
            canvas.drawColor(Color.WHITE);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream png = new FileOutputStream(file)) {
            // compress reports whether the PNG was written; an IOException also gives false, so
            // the log says no picture.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (IOException e) {
            return false;
        }
    }

    public void say(String line) {
        System.out.println(line);
        lines.println(line);
    }

    /** One action of the README's start command; see there. */
    public void act(String action) throws Exception {
        // Only the first colon splits, so the argument may hold more colons, as drag's row pair or
        // a link does.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon), arg = colon < 0 ? "" : action.substring(colon + 1);
        say("> " + action);
        int before = shots;
        switch (verb) {
            case "tap":
                tap(arg);
                break;
            case "type":
                int eq = arg.indexOf('=');
                ((TextView) find(eq < 0 ? arg : arg.substring(0, eq))).setText(eq < 0 ? lastTyped : arg.substring(eq + 1));
                break;
            case "wait":
                // The argument is in seconds and may be fractional: "wait:1.5" runs 1500 ms.
                run((long) (Double.parseDouble(arg) * 1000));
                break;
            case "back":
                // Back goes to the newest dialog in front, or else to the activity.
                List<Dialog> shown = dialogs();
                if (shown.isEmpty()) top().onBackPressed();
                else shown.get(shown.size() - 1).onBackPressed();
                break;
            case "scan":
                // The visible fragments and then the activity are offered to the camera stub,
                // which must find an open camera among them.
                List<Object> screens = new ArrayList<>(fragments());
                screens.add(top());
                if (!QrCamera.show(screens, arg.isEmpty() ? lastImage : new File(arg))) throw new IllegalStateException("no camera is open");
                break;
            case "link":
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(arg.isEmpty() ? lastLink : arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
                break;
            case "notification":
                // Picks the notification with the latest time; with >= a later one of equal time
                // wins.
                Notification newest = null;
                for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    if (newest == null || n.when >= newest.when) newest = n;
                }
                open(shadowOf(newest.contentIntent).getSavedIntent(), -1);
                break;
            case "issue":
                issue(arg);
                break;
            case "location":
                String[] at = arg.split(",");
                locate(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                break;
            case "restart":
                restart();
                break;
            case "finger":
                if (ShadowBiometricPrompt.getCurrentPrompt() == null) throw new IllegalStateException("no fingerprint prompt is shown");
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                break;
            case "pip":
                PipWindow window = Shadow.extract(top());
                if (!window.pip) throw new IllegalStateException("the app is not in picture-in-picture");
                // Expanding only clears the flag; follow then sees the mismatch and relaunches the
                // activity at full size, while any other argument fires the first action the
                // activity gave the window.
                if (arg.equals("expand")) window.pip = false;
                else window.params.getActions().get(0).getActionIntent().send();
                break;
            case "drag":
                String[] rows = arg.split(":");
                // Rows are counted from 1 in the action and from 0 as adapter positions.
                drag(Integer.parseInt(rows[0]) - 1, Integer.parseInt(rows[1]) - 1);
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
        // Every action is followed by a second of running, and by a screenshot even if the front
        // did not change.
        run(1000);
        if (shots == before) show(true);
    }

    /** The server's side: registration data, a push, a first-generation QR push or a second-generation QR request. */
    private void issue(String what) throws Exception {
        int colon = what.indexOf(':');
        String kind = colon < 0 ? what : what.substring(0, colon), arg = colon < 0 ? "" : what.substring(colon + 1);
        switch (kind) {
            case "register": // <account>, or <account>:protected for a token whose OTP and pushes the user must verify
                String[] account = arg.split(":");
                JSONObject registration = gw.issueRegistration(account[0]);
                if (account.length > 1 && account[1].equals("protected")) {
                    registration.put("enableOtpProtection", 1).put("enableVerifyProtection", 1);
                }
                // The key is the resource prefix, KEY_MIDDLE and the resource suffix joined as
                // hex.
                byte[] key = HexUtils.hexStrToBytes(app.getString(R.string.key_prefix) + KEY_MIDDLE + app.getString(R.string.key_suffix));
                // The registration is sealed twice, once with false for the QR code and the text
                // to type and once with true for the link.
                String sealed = GatewayStandIn.seal(registration, key, false);
                lastImage = qr(sealed, "register-" + account[0]);
                // The text to type is the sealed Base64 data turned into hex.
                lastTyped = HexUtils.bytesToHex(Base64.getDecoder().decode(sealed));
                lastLink = "cgide://register?data=" + GatewayStandIn.seal(registration, key, true);
                say("registration for " + account[0] + " (sn " + registration.getString("sn") + "): QR " + lastImage + ", to type "
                        + lastTyped + ", link " + lastLink);
                break;
            case "push":
            case "fencedpush": // answerable within 1 km of where the phone starts
                // A fenced push is centred where the phone starts, with radius 1; an ordinary one
                // is unlimited, and both go to the selected token.
                GatewayStandIn.Push push = kind.equals("push") ? gw.queuePush(selectedSn(), arg, "Sign in to " + arg + "?", 60, null)
                        : gw.queueFencedPush(selectedSn(), arg, "Sign in to " + arg + "?", 25.0330, 121.5654, 1);
                String body = new JSONObject().put("body", new JSONObject().put("title", arg).put("custom", push.content)).toString();
                // Delivered as the push service would: a body JSON whose custom field is the push
                // content, given to onMessage of a new PushService.
                Robolectric.buildService(PushService.class).create().get().onMessage(app, new Intent().putExtra("body", body));
                issued.put(push, push.status);
                say("push " + push.pgId + " sent to " + push.sn);
                break;
            case "qrpush":
                GatewayStandIn.Push qrPush = gw.queuePush(selectedSn(), "Push Logon", "Sign in with code " + arg + "?", 60, arg);
                issued.put(qrPush, qrPush.status);
                lastTyped = arg;
                lastImage = qr(new JSONObject().put("pgUrl", gw.baseUrl().substring("https://".length())).put("agentCode", arg).toString(), "qrpush-" + arg);
                say("QR push " + arg + ": QR " + lastImage);
                break;
            case "qrverify":
                GatewayStandIn.QrVerify verify = gw.queueQrVerify(arg, new JSONObject().put("PC_Name", "PC-1").put("Client_IP", "127.0.0.1"));
                lastImage = qr("https://idexpert.example/verify?pg=pg1&qrId=" + verify.qrId, "qrverify-" + verify.qrId);
                lastTyped = verify.qrId;
                say("QR request " + verify.qrId + " of " + arg + ": QR " + lastImage);
                break;
            default:
                throw new IllegalArgumentException("unknown issue: " + what);
        }
    }

    private static String selectedSn() {
        // Needs a selected profile; issue's push kinds all go to it.
        return ProfileManager.getInstance().getSelectProfile().getSn();
    }

    private File qr(String text, String name) throws Exception {
        // Encodes at 400 by 400 and writes one pixel per matrix cell, black on white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        File file = new File(out, name + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * A finger on the list in front: a long press on the row at position from, a slow move to the place of the row at
     * position to, and the release; the list's touch helper, if it has one, takes it from there.
     */
    private void drag(int from, int to) {
        // Uses the first shown RecyclerView in the front window; both rows must currently have
        // view holders.
        RecyclerView list = (RecyclerView) shown(top().getWindow().getDecorView(), v -> v instanceof RecyclerView);
        if (list == null) throw new IllegalStateException("no list is shown");
        View row = list.findViewHolderForAdapterPosition(from).itemView, target = list.findViewHolderForAdapterPosition(to).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        target.getLocationInWindow(at);
        // Aims a third of a row past the target's centre in the direction of the move: going down
        // over 120 px rows ends 40 px below the target's centre.
        float end = at[1] + target.getHeight() / 2f + Math.signum(to - from) * target.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout lets the long press start the drag.
        run(ViewConfiguration.getLongPressTimeout() + 300);
        // Five moves per row plus five, each followed by 100 ms: from position 0 to 2 that is 15
        // moves over 1.5 s.
        int steps = 5 * (Math.abs(to - from) + 1);
        for (int i = 1; i <= steps; i++) {
            touch(down, MotionEvent.ACTION_MOVE, x, y + (end - y) * i / steps);
            run(100);
        }
        touch(down, MotionEvent.ACTION_UP, x, end);
    }

    private void touch(long down, int action, float x, float y) {
        // All events share the down time, so they form one gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        top().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the view with this id name or text (a dialog's first), or the menu item with this id name. */
    public void tap(String key) {
        View view = find(key);
        if (view == null) {
            int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
            // With no view found, the key is tried as a menu item id; failing that, the error
            // lists every shown text.
            if (id == 0 || !shadowOf(top()).clickMenuItem(id)) throw new IllegalArgumentException("nothing to tap: " + key + "; shown: " + texts(roots()));
            return;
        }
        // Climbs to the nearest clickable ancestor but stops at a list's child, so a list row is
        // clicked through its list.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            // An item click goes through the list's listener with the row's position and id.
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** The shown view with this id name or, failing that, this text: in the dialogs in front first, then the activity. */
    public View find(String key) {
        // getIdentifier gives 0 when the app has no id of that name, and then only text is
        // matched.
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        for (View root : roots()) {
            View byId = id == 0 ? null : root.findViewById(id);
            // A view found by id counts only if it is shown.
            if (byId != null && byId.isShown()) return byId;
            // Text is matched without regard to case.
            View byText = shown(root, v -> v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString()));
            if (byText != null) return byText;
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = dialogs();
        // Newest dialog first, then the activity, so a dialog's view wins over one behind it.
        for (int i = shown.size() - 1; i >= 0; i--) roots.add(shown.get(i).getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static List<String> texts(List<View> views) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (!view.isShown()) continue;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
            // Children are appended to the list being walked, which makes this breadth-first and
            // grows the caller's list.
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
        }
        return texts;
    }

    private static CharSequence firstText(View view) {
        // Depth-first: the first shown, non-empty TextView in tree order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) return ((TextView) view).getText();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CharSequence text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    /** The first shown view, in view or under it, that matches. */
    private static View shown(View view, Predicate<View> match) {
        // A hidden view is skipped together with all under it.
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        while (!stack.isEmpty()) close(stack.pop());
        gw.close();
        lines.close();
    }
}
