package legacydb;

import android.content.Context;

import com.miterio.idexpert_c.Room.IDExpert.Deprecated.Migration.IDExpertMigrationDeprecated;

import app.profile.db.ProfileDao;

/**
 * Opens the deprecated database (CGIDExpertApp.db) for ProfileManager's legacy reads. Building it
 * creates or migrates that database; the constructor runs no query of its own.
 */
public class LegacyDatabase {
    public final ProfileDao dao;

    public LegacyDatabase(Context context) {
        dao = IDExpertMigrationDeprecated.getInstance(context).profileDao();
    }
}
