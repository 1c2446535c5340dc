/*
 * Shows a screen asking the user to allow notifications. On Android 13 and later, the permission
 * button explains the request in a dialog and then launches the system prompt; on older versions
 * it finishes at once. A grant, or a permission already held, finishes through finishWithResult. A
 * denial shows a second dialog whose DialogClickListener either opens notification settings or
 * finishes. The exit button sends the user to the home screen, and back presses are ignored.
 */
package com.miterio.idexpert_c.controller;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {
    private Button permissionButton;
    private Button exitButton;
    private CommonUI commonUI;
    private SharedPreferences preferences;

    /**
     * Registered in a field initializer, before the activity starts, as the Activity Result API
     * requires. Each answer is delivered to handlePermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::handlePermissionResult
    );

    private void handlePermissionResult(Boolean isGranted) {
        if (isGranted) finishWithResult();
        else {
            commonUI.showAlertDialogNoTitle(
                    R.string.notification_permission_denied,
                    R.string.open_settings,
                    R.string.not_now,
                    new DialogClickListener(PermissionActivity.this));
        }
    }

    /**
     * Sets result code 103 and the READ_DONE_PERMISSION flag only the first time this runs. Later
     * calls finish without setting a result, so the caller then gets the default canceled result.
     */
    final void finishWithResult() {
        if (!preferences.getBoolean("READ_DONE_PERMISSION", false)) {
            preferences.edit().putBoolean("READ_DONE_PERMISSION", true).apply();
            setResult(103);
        }
        finish();
    }

    private void requestNotificationPermission() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            finishWithResult();
        } else {
            commonUI.showAlertDialog(
                    R.string.notification_permission_title,
                    R.string.notification_permission_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shows the system prompt; the user's answer comes back through
                            // handlePermissionResult.
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }, false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.permission_button) {
            // POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU). Below that there
            // is nothing to request, so the screen finishes directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestNotificationPermission();
            } else {
                finishWithResult();
            }

        } else if (v.getId() == R.id.exit_button) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting the home screen does not finish this activity, so it remains on its task.
            startActivity(startMain);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layoutTwo);
        commonUI = new CommonUI(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        permissionButton = findViewById(R.id.permission_button);
        exitButton = findViewById(R.id.exit_button);
        permissionButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
    }
}
