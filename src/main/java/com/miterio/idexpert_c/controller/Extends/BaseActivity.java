/*
 * Base for the app's activities. It logs every lifecycle callback under the concrete subclass
 * name. When created, it applies screenshot blocking and screen orientation from the default
 * shared preferences. From API level VANILLA_ICE_CREAM on, it pads a main view for the system bars
 * when started. Touch dispatch is watched for flags that mark another window drawn over this one.
 * The counter and the shown-flag are static, so detections on any screen add up toward a single
 * warning for the whole process.
 */
package com.miterio.idexpert_c.controller.Extends;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.log.AppLogger;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.util.PopupUtils;
import com.miterio.idexpert_c.model.util.Utility;

public class BaseActivity extends AppCompatActivity {

    // Overlay detection: warn once other apps have been seen drawing over this one
    private static boolean overlayWarningShown = false;
    /**
     * Shared by every activity extending this class. Nothing here resets it, so the count carries
     * across screens for the life of the process.
     */
    private static int overlayWarningCount = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once the warning has been shown, stop checking
        if (!overlayWarningShown) {
            int action = ev.getAction();

            // Only down, cancel and pointer-down events are inspected, so move and up events are
            // never examined.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_POINTER_DOWN) {

                // The system sets this flag when a visible window from another app lay over this
                // one where the touch landed.
                if ((ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    // A detection counts only when Utility.isFastDoubleClick returns false; each
                    // counted detection is also logged.
                    if (!Utility.isFastDoubleClick()) {
                        overlayWarningCount++;
                        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1,
                                String.format("(%d) Detected other apps overlaying IDExpert APP. Please close them for security.", 1));

                        // After the second detection, show a toast without blocking the touch
                        if (overlayWarningCount >= 2) {
                            // Worked case: the first counted detection logs and raises the count
                            // to 1 with no toast. The second sets the shown-flag and toasts, after
                            // which the outer check skips all further inspection.
                            overlayWarningShown = true;
                            PopupUtils.showToast(BaseActivity.this, getString(R.string.a0, 1), Toast.LENGTH_LONG);
                        }
                    }
                }

                // The partially-obscured flag exists only from API level Q. It marks a window
                // partly or wholly covered where the touch itself did not pass through the covered
                // area.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    if ((ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0) {
                        if (!Utility.isFastDoubleClick()) {
                            // This branch and the one above share one counter, so a detection of
                            // either kind moves toward the same single toast.
                            overlayWarningCount++;
                            AppLogger.getInstance().log(AppLogger.LogCategory.View, 1,
                                    String.format("(%d) Detected other apps overlaying IDExpert APP. Please close them for security.", 2));

                            // After the second detection, show a toast without blocking the touch
                            if (!overlayWarningShown && overlayWarningCount >= 2) {
                                // The shown-flag is tested again here because the branch above may
                                // already have set it on this same event, which keeps one event
                                // from raising two toasts.
                                overlayWarningShown = true;
                                PopupUtils.showToast(BaseActivity.this, getString(R.string.a0, 2), Toast.LENGTH_LONG);
                            }
                        }
                    }
                }
            }
        }

        // The event is always handed on, so detection never consumes or blocks a touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Looks up the platform dimension by name at runtime and returns 0 when the resource id is not
     * found, which gives no top padding.
     */
    private int getStatusBarHeight() {
        //取得狀態列高度
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Flags are ORed into the current value, so other visibility bits already set are kept.
     * need=false turns on the light status bar (dark icons); need=true removes only that bit and
     * keeps the layout bits.
     */
    private void setImmersiveMode(boolean need) {
        //需求沉浸
        final View decorView = getWindow().getDecorView();
        int uiVisibility = decorView.getSystemUiVisibility();

        if (!need) {
            // LAYOUT_STABLE | LAYOUT_FULLSCREEN | LIGHT_STATUS_BAR
            decorView.setSystemUiVisibility(uiVisibility | 0x00002500);
        } else {
            // LAYOUT_STABLE | LAYOUT_FULLSCREEN, LIGHT_STATUS_BAR cleared
            decorView.setSystemUiVisibility((uiVisibility | 0x00000500) & ~0x00002000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String viewName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format(
                "%s.%s", viewName, "onCreate"));
        // FLAG_SECURE is set unless SCREENSHOT is stored as true, so with no stored value
        // screenshots and screen recording are blocked. The key matches Constants.SCREENSHOT.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean
                ("SCREENSHOT", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Free rotation only when SCREEN_ORIENTATION is stored as true; otherwise portrait is
        // locked.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("SCREEN_ORIENTATION", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String viewName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format(
                "%s.%s", viewName, "onDestroy"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        String viewName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format(
                "%s.%s", viewName, "onPause"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        String viewName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format(
                "%s.%s", viewName, "onResume"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        String viewName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format(
                "%s.%s", viewName, "onStart"));
        // Layouts without view O get no inset handling. When view a is present, bottom padding is
        // skipped; otherwise both bars are padded. Immersive is passed as false, so the light
        // status bar is applied.
        int mainViewResId = R.id.O;
        if (null == findViewById(R.id.O)) {
            return;
        }
        if (null != findViewById(R.id.a)) {
            applyViewInsets(mainViewResId, false, false);
        } else {
            applyViewInsets(mainViewResId, true, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        String viewName = getClass().getSimpleName();

        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format(
                "%s.%s", viewName, "onStop"));
    }

    /**
     * Same lookup as for the status bar; returns 0 when the platform resource is absent.
     */
    public int getNavigationBarHeight() {
        //取得導航條高度
        int result = 0;
        int resourceId = this.getResources().getIdentifier(
                "navigation_bar_height", "dimen", "android"
        );
        if (resourceId > 0) result = this.getResources().getDimensionPixelSize(resourceId);
        return result;
    }
    /**
     * Does nothing below API level VANILLA_ICE_CREAM. setPadding replaces all four sides, so the
     * layout's own left, right and bottom padding is overwritten. For example, a 24px status bar
     * and a 48px navigation bar give padding (0,24,0,48) when isHideFrameLayout is true.
     */
    protected void applyViewInsets(int viewResId, boolean isHideFrameLayout,
                                   boolean isImmersiveMode) {
        View relativeLayout = findViewById(viewResId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (relativeLayout != null) {
                if (isHideFrameLayout) {
                    relativeLayout.setPadding(0, getStatusBarHeight(),
                            0, getNavigationBarHeight());
                } else {
                    relativeLayout.setPadding(0, getStatusBarHeight(),
                            0, 0);
                }
            }
            // Runs even when the view is not found, so the system UI flags still change.
            setImmersiveMode(isImmersiveMode);
        }
    }
}
