/*
 * Exercises PermissionActivity's notification permission flow with Robolectric's permission and
 * dialog shadows. tapAllow builds the activity and taps its button; with the permission granted it
 * finishes at once. deny walks through the explanation dialog, the system request and a simulated
 * denial to reach the dialog that follows. The READ_DONE_PERMISSION preference kept between
 * activity instances in one test is what separates the first result, 103, from a later one.
 */
package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import androidx.preference.PreferenceManager;
import com.miterio.idexpert_c.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** First-run notification permission: result 103 and READ_DONE_PERMISSION once; a denial offers the settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static PermissionActivity tapAllow() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        activity.findViewById(R.id.permission_button).performClick();
        return activity;
    }

    /**
     * The AlertDialog shown most recently, which after each step is the one the activity has just
     * opened.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click runs the work the click posted, such as the next
     * dialog or the permission request.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void grantedNotificationsFinishWithResult103OnlyTheFirstTime() {
        // With the permission already granted, the tap finishes the activity without showing a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionActivity first = tapAllow();
        assertTrue(first.isFinishing());
        assertEquals(103, shadowOf(first).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("READ_DONE_PERMISSION", false));

        // The same test's second instance finishes without result 103 and gives RESULT_CANCELED.
        PermissionActivity again = tapAllow();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    /** Explanation, OK, the system's request answered with a denial: the dialog that follows. */
    private AlertDialog deny(PermissionActivity activity) {
        // The first tap shows the explanation dialog, and its positive button triggers the system
        // request.
        activity.findViewById(R.id.permission_button).performClick();
        assertEquals(ctx.getString(R.string.notification_permission_message), shadowOf(latest()).getMessage().toString());
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The shadow records the request without answering it, so the denial is delivered by
        // calling onRequestPermissionsResult with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ctx.getString(R.string.notification_permission_denied), shadowOf(latest()).getMessage().toString());
        return latest();
    }

    @Test public void aDenialOffersTheAppsNotificationSettingsOrFinishes() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The positive button opens this app's notification settings and leaves the activity open.
        click(deny(activity), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(ctx.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(activity.isFinishing());

        // The same activity can be denied again, and the negative button then finishes it with
        // result 103.
        click(deny(activity), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(103, shadowOf(activity).getResultCode());
    }
}
