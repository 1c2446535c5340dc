/*
 * Lets the user send the app's log bundle to Firebase Storage after confirming in a dialog. After
 * confirmation a loading dialog covers the copying of log files by FileLogger. AppLogger then
 * exports a zip, whether or not the copy succeeded. The zip is streamed to a date-named folder
 * under a file named after the stored device ID. On success the upload time is saved and a dialog
 * shows the device ID and time; on failure the exception message is shown. Either way the zip is
 * deleted and the loading dialog dismissed.
 */
package com.miterio.idexpert_c.model.util.Log;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import logging.FileCopyListener;
import logging.FileLogger;

import app.log.AppLogger;

public class LogUploader {
    private Activity activity;
    private CommonUI commonUI;

    public LogUploader(Activity activity) {
        this.activity = activity;
        this.commonUI = new CommonUI(activity);
    }

    /**
     * A close failure is logged under the UPLOAD category instead of thrown, since this runs
     * inside upload task listeners.
     */
    private void close(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                AppLogger.getInstance().log(
                        AppLogger.LogCategory.UPLOAD,
                        3,
                        e.toString());
            }
        }
    }

    /**
     * Same flow with no listener attached to the success dialog.
     */
    public void upload() {
        upload(null);
    }

    /**
     * onClickListener is handed only to the success dialog; the failure dialog gets null.
     */
    public void upload(OnClickListener onClickListener) {
        commonUI.showAlertDialogWithPositive(R.string.log_upload_title, R.string.log_upload_confirm_message, R.string.log_upload_action, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses the confirmation before the loading dialog appears.
                dialog.dismiss();
                Dialog loadingAlert = commonUI.showLoading(R.string.log_upload_action, R.string.log_upload_loading_message);
                // copy log files before upload
                FileLogger fileLogger = new FileLogger(activity);
                fileLogger.copyLogs(activity, new FileCopyListener.Callback() {
                    @Override
                    public void onComplete() {
                        // This loading dialog is dismissed before the private upload shows its
                        // own.
                        loadingAlert.dismiss();
                        Log.d("onComplete: ", "複製完成");
                        try {
                            // An IOException from export is printed and shown in the failure
                            // dialog.
                            upload(AppLogger.getInstance().exportLogs(), onClickListener);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showUploadFailed(e);
                        }
                    }

                    @Override
                    public void onFailed() {
                        loadingAlert.dismiss();
                        Log.d("onComplete: ", "複製失敗");
                        try {
                            // A failed copy still exports and uploads whatever logs are already
                            // present.
                            upload(AppLogger.getInstance().exportLogs(), onClickListener);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showUploadFailed(e);
                        }
                    }
                });
            }
        }, true);
    }

    private void showUploadFailed(Exception exception) {
        String title = activity.getString(R.string.log_upload_title);
        // The exception message is appended in parentheses, e.g. a missing zip adds
        // "(IDExpert_all_log.zip)".
        String message = activity.getString(R.string.log_upload_failed_message) + "(" + exception.getMessage() + ")";
        commonUI.showAlertDialog(title, message, null, false);
    }

    /**
     * Throws FileNotFoundException for a null zip, and any IOException from opening the file, back
     * to the caller that shows the failure dialog.
     */
    private void upload(File zip, OnClickListener onClickListener) throws IOException {
        // exportLogs gives null when no log file matches or the zip could not be written.
        if (zip == null) {
            throw new FileNotFoundException("IDExpert_all_log.zip");
        }
        //Create storage reference & set target upload file location
        StorageReference firebaseStorageReference = FirebaseStorage.getInstance(activity.getString(R.string.firebase_storage_bucket)).getReference();
        // With no stored device ID, string concatenation puts "null" into the file name.
        String fileName = "IDExpert_Android_" + PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_DEVICE_ID", null) + ".zip";
        // Target path is "<yyyy-MM-dd>/Android CN/<fileName>", with the date formatted in the
        // default time zone.
        StorageReference fileRefer = firebaseStorageReference.child(String.format("%s/%s/", new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime()), "Android CN")
                + fileName
        );

        //Upload callbacks
        InputStream stream = new FileInputStream(zip);
        // Created here but shown only after all listeners are attached.
        Dialog loadingAlert = commonUI.showLoading(R.string.log_upload_action, R.string.log_upload_loading_message);
        // The stream stays open until the failure or success listener closes it.
        fileRefer.putStream(stream)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        close(stream);
                        showUploadFailed(exception);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        close(stream);
                        long currentTime = System.currentTimeMillis();
                        // Stores the upload time in milliseconds under REPORT_LAST_UPLOAD_TIME.
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit()
                                .putLong("REPORT_LAST_UPLOAD_TIME", currentTime).apply();
                        Date date = new Date(currentTime);
                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                        String deviceID = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_DEVICE_ID", null);
                        // Inserts a hyphen after the fifth character, e.g. "1234567890" becomes
                        // "12345-67890"; assumes a stored ID of at least five characters.
                        String deviceID_String = deviceID.substring(0, 5) + "-" + deviceID.substring(5);
                        String message = activity.getString(R.string.log_upload_success_message,
                                activity.getString(R.string.log_upload_success_header),
                                activity.getString(R.string.device_id_label, deviceID_String),
                                activity.getString(R.string.log_upload_time_label, time)
                        );
                        commonUI.showAlertDialog(R.string.log_upload_success_title,
                                message,
                                onClickListener,
                                false);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        // Runs after either outcome, so the exported zip never stays on disk after
                        // an upload attempt.
                        zip.delete();
                        loadingAlert.dismiss();
                    }
                });
        loadingAlert.show();
    }
}
