package com.miterio.idexpert_c.model.util.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J16: after the user confirms, the log DB is copied, zipped and uploaded to the storage bucket. The log DB
 * is opened once per process (at the app's start) and the copy is taken from this context's database file, so
 * the test relies on running in a new process (each test class gets its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    @Test
    public void confirmedUploadStoresTheZippedLogDbUnderTheDayAndDevice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("PREF_DEVICE_ID", "ABCDE12345").apply();
        long before = System.currentTimeMillis();

        new LogUploader(activity).upload();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.log_upload_confirm_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File uploaded = new File(activity.getFilesDir(), "uploads/" + day + "/Android CN/IDExpert_Android_ABCDE12345.zip");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploaded))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) entries.add(e.getName());
        }
        assertTrue(entries.contains("CGIDExpertAppLog.db"));
        assertFalse(new File(activity.getFilesDir(), "logs/IDExpert_all_log.zip").exists());
        long uploadedAt = prefs.getLong("REPORT_LAST_UPLOAD_TIME", 0);
        assertTrue(uploadedAt >= before && uploadedAt <= System.currentTimeMillis());
        String done = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(done, done.contains(activity.getString(R.string.device_id_label, "ABCDE-12345")));
    }
}
