/*
 * Builds a version-1 database file by hand and opens it through Room with both migrations to check
 * the upgraded rows. Two FIDO profiles first go into ProfileManager's preference list, only one of
 * them allowing the weak type. Three rows are then written into a raw Profile table with the old
 * column set, and the file is stamped version 1 and closed, so Room must run MIGRATION_1_2 and
 * then MIGRATION_2_3 when it opens it. The rows read back through the DAO are checked against the
 * preference flags and the new columns' defaults.
 */
package com.miterio.idexpert_c.Room.IDExpert.Deprecated.Migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testsupport.ProfileDb.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SafeManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import entity.DeprecatedProfile;

/** J3: a version-1 CGIDExpertApp.db migrates 1->2->3 and passes Room's schema check. */
@RunWith(RobolectricTestRunner.class)
public class DeprecatedMigrationTest {
    /**
     * The default preferences back both ProfileManager's list and the SafeManager used to encode
     * and check the ik and push key columns.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Test
    public void versionOneFileGainsTheWeakTypeFlagFromThePreferenceListAndTheProtectionColumns() {
        // The preference list that MIGRATION_1_2 reads the FIDO flags from
        prefs.edit().putInt(ProfileManager.DB_INSTANCE, 0).apply();
        ProfileManager pm = ProfileManager.getInstance();
        pm.setPreferences(ctx);
        // A and B are added to the preference list below, but C is only ever written as a SQL row,
        // so the migration finds no flag for it.
        Profile weak = token("A000000001"), strict = token("B000000002");
        weak.setFidoToken(true);
        weak.setFidoAllowWeakType(true);
        strict.setFidoToken(true);
        pm.add(weak);
        pm.add(strict);

        SafeManager safe = new SafeManager(prefs);
        String key = IDExpertApplication.getProfileKey();
        SQLiteDatabase v1 = ctx.openOrCreateDatabase("CGIDExpertApp.db", 0, null);
        v1.execSQL("CREATE TABLE Setting (`key` TEXT NOT NULL, value TEXT, PRIMARY KEY(`key`))");
        v1.execSQL("CREATE TABLE Profile (registerTime TEXT, sn TEXT NOT NULL, ik TEXT, account TEXT, registerId TEXT, pushKey TEXT, checkSum TEXT, mobileType INTEGER NOT NULL DEFAULT 3, deviceId TEXT, fidoMode INTEGER NOT NULL DEFAULT -1, `index` TEXT, fullName TEXT, enablePush INTEGER NOT NULL DEFAULT 0, sandEnablePush INTEGER NOT NULL DEFAULT 0, url TEXT, pushId TEXT, pgUrl TEXT, fidoHost TEXT, fidoName TEXT, fidoToken INTEGER NOT NULL DEFAULT 0, selectProfile INTEGER NOT NULL DEFAULT 0, ideHost TEXT, PRIMARY KEY(sn))");
        for (Profile p : new Profile[]{weak, strict, token("C000000003")}) {
            // Every row gets fidoToken 1, and index is the sn's tail from position 9, for example
            // "A000000001".substring(9) gives "1".
            v1.execSQL("INSERT INTO Profile (sn, ik, account, pushKey, `index`, fidoToken) VALUES (?,?,?,?,?,?)",
                    new Object[]{p.getSn(), safe.decTransfer(p.getIk(), key, true), p.getAccount(),
                            safe.decTransfer(p.getPushKey(), key, true), p.getSn().substring(9), 1});
        }
        // Room reads this user version to choose its migrations; without it the file would not be
        // treated as version 1.
        v1.setVersion(1);
        v1.close();

        IDExpertMigrationDeprecated.appContext = ctx;       // set by getInstance, which registers the same migrations
        // Building does not open the file; the first DAO query below opens it and runs both
        // migrations.
        IDExpertMigrationDeprecated db = Room.databaseBuilder(ctx, IDExpertMigrationDeprecated.class, "CGIDExpertApp.db")
                .allowMainThreadQueries()
                .addMigrations(IDExpertMigrationDeprecated.MIGRATION_1_2, IDExpertMigrationDeprecated.MIGRATION_2_3)
                .build();
        // Keyed by sn so the assertions do not depend on the order the DAO returns rows in.
        Map<String, DeprecatedProfile> rows = new HashMap<>();
        for (DeprecatedProfile row : db.profileDao().getAllProfiles()) {
            rows.put(row.sn, row);
        }
        // A had setFidoAllowWeakType(true) in the list and keeps 1, while B had only the token
        // flag and is set to 0.
        assertEquals(1, rows.get("A000000001").fidoAllowWeakType);
        assertEquals(0, rows.get("B000000002").fidoAllowWeakType);
        assertEquals(1, rows.get("C000000003").fidoAllowWeakType);  // not in the preference list: stays 1
        // The protection columns added by the migrations start at 0 and null for every old row.
        assertEquals(0, rows.get("C000000003").enableOtpProtection);
        assertEquals(0, rows.get("C000000003").verificationState);
        assertNull(rows.get("C000000003").verificationCode);
        // Passing the migrated ik through decTransfer with false must give the plain
        // "ik-B000000002" string again.
        assertEquals("ik-B000000002", safe.decTransfer(rows.get("B000000002").ik, key, false));
        // Version 3 shows that both steps ran and that Room's schema check accepted the result,
        // since Room does not open a database whose schema does not match.
        assertEquals(3, db.getOpenHelper().getReadableDatabase().getVersion());
        db.close();
    }
}
