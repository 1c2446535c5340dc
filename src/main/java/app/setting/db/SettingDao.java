package app.setting.db;

/**
 * Data access for the Setting table of the deprecated database. Nothing reads or writes that
 * table, so it declares no queries.
 */
public interface SettingDao {
}
