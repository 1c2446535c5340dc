/*
 * Shows toasts and snackbars while keeping at most one of each on screen: static fields hold the
 * last one shown, and each new popup cancels or dismisses it first. Calls with a null context, or
 * with an Activity that is finishing or destroyed, do nothing.
 */
package com.miterio.idexpert_c.model.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class PopupUtils {

    private static Snackbar currentSnackbar;
    private static Toast currentToast;

    /**
     * Non-Activity contexts, such as the application context, pass as long as they are non-null.
     */
    private static boolean isValidContext(Context context) {
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }

        return true;
    }

    public static void showToast(Context context, final String message, int duration) {
        if (!isValidContext(context)) {
            return;
        }

        if (currentToast != null) {
            currentToast.cancel();
        }

        // Built on the application context, so the stored static toast holds no reference to an
        // Activity passed in.
        currentToast = Toast.makeText(context.getApplicationContext(), message, duration);
        currentToast.show();
    }

    public static void showSnackbar(Context context, View view, final String message, int duration) {
        if (!isValidContext(context) || view == null) {
            return;
        }

        // Only a snackbar still on screen is dismissed; one already gone needs nothing.
        if (currentSnackbar != null && currentSnackbar.isShown()) {
            currentSnackbar.dismiss();
        }

        currentSnackbar = Snackbar.make(view, message, duration);
        trackSnackbar(currentSnackbar);
        currentSnackbar.show();
    }

    private static void trackSnackbar(Snackbar snackbar) {
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Dismissing an older snackbar can fire this after currentSnackbar already points
                // to its replacement; the identity check keeps that late callback from clearing
                // the new one.
                if (currentSnackbar == transientBottomBar) {
                    currentSnackbar = null;
                }
            }
        });
    }

    public static void showSnackbar(Context context, View view, String message, String actionText, View.OnClickListener listener, int duration) {
        if (!isValidContext(context) || view == null) {
            return;
        }

        if (currentSnackbar != null && currentSnackbar.isShown()) {
            currentSnackbar.dismiss();
        }

        // Same flow as the other overload, with an action button whose click runs listener.
        currentSnackbar = Snackbar.make(view, message, duration).setAction(actionText, listener);
        trackSnackbar(currentSnackbar);
        currentSnackbar.show();
    }
}
