package com.miterio.idexpert_c.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static testsupport.ProfileDb.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.data.Profile;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J2/J3: on the first ProfileManager call of a release with the profile DB, the profiles of the preference
 * store go through the deprecated DB into the profile DB. Both DBs and ProfileManager's handles on them are
 * process singletons, so this relies on running in a new process (each test class gets its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileMigrationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Test
    public void preferenceProfilesMoveThroughTheDeprecatedDbIntoTheProfileDb() {
        ProfileManager pm = ProfileManager.getInstance();
        pm.setPreferences(ctx);
        // What an earlier release left: the encrypted preference list and selection, and no DB_INSTANCE.
        prefs.edit().putInt(ProfileManager.DB_INSTANCE, 0).apply();
        Profile a = token("A000000001"), b = token("B000000002");
        b.setFidoToken(true);
        pm.add(a);
        pm.add(b);
        b.setSelected(prefs);
        prefs.edit().remove(ProfileManager.DB_INSTANCE).apply();
        pm.selectedSn = null;

        pm.setPreferences(ctx);                              // as MainActivity starts
        assertEquals(2, pm.getProfileListSize());

        assertEquals(1, prefs.getInt(ProfileManager.DB_INSTANCE, 0));
        List<Profile> list = pm.getProfileList();
        assertEquals("A000000001", list.get(0).getSn());
        assertEquals("ik-A000000001", list.get(0).getIk());
        assertEquals(a.getPushKey(), list.get(1).getPushKey());
        assertEquals(true, list.get(1).isFidoToken());
        assertEquals("B000000002", pm.getSelectProfile().getSn());

        SafeManager safe = new SafeManager(prefs);
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(ctx.getDatabasePath("CGIDExpertApp.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = old.rawQuery("SELECT sn, ik, selectProfile, `index` FROM Profile ORDER BY `index`", null)) {
            c.moveToFirst();
            assertNotEquals("ik-A000000001", c.getString(1));  // the deprecated DB keeps ik encrypted
            assertEquals("ik-A000000001", safe.decTransfer(c.getString(1), IDExpertApplication.getProfileKey(), false));
            assertEquals(0, c.getInt(2));
            c.moveToNext();
            assertEquals("B000000002", c.getString(0));
            assertEquals(1, c.getInt(2));
            assertEquals("2", c.getString(3));
        }
    }
}
