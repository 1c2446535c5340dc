package profiledb;

import android.content.Context;

import app.profile.SettingDao;

/**
 * Opens the profile database for ProfileManager. The constructor touches the database once, so a
 * newly created file has copied the previous profiles and written DB_INSTANCE before it returns.
 */
public class ProfileDatabaseHelper {
    public final SettingDao dao;

    public ProfileDatabaseHelper(Context context) {
        dao = ProfileDatabase.getInstance(context).profileDao();
        // The returned value is unused.
        dao.getMaxIndex();
    }
}
