/*
 * Implements SettingDao, which declares no queries, so it only keeps the database it was built
 * with.
 */
package app.setting.db;

import java.util.Collections;
import java.util.List;

import androidx.room.RoomDatabase;

public final class SettingDaoImpl implements SettingDao {
    private final RoomDatabase __db;

    public SettingDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
    }

    // This DAO needs no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
