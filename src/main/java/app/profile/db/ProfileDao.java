package app.profile.db;

import java.util.List;

import entity.DeprecatedProfile;

/**
 * Data access for the Profile table of the deprecated database. ProfileDaoImpl implements the
 * abstract methods, and runs the three DefaultImpls bodies inside its own transactions.
 */
public interface ProfileDao {
    void insertProfile(DeprecatedProfile profile);

    void updateProfile(DeprecatedProfile profile);

    void insertAll(List<DeprecatedProfile> profiles);

    void upsertProfile(DeprecatedProfile profile);

    void clearSelection();

    void markSelected(String sn);

    void selectProfile(String sn);

    void deleteBySn(String sn);

    List<DeprecatedProfile> getAllProfiles();

    String getMaxIndex();

    String getOtherProfileSn(String sn);

    DeprecatedProfile getProfileBySn(String sn);

    DeprecatedProfile getSelectedProfile();

    /**
     * Bodies of the methods that are built from the abstract ones.
     */
    final class DefaultImpls {
        private DefaultImpls() {
        }

        // Each profile is inserted, or updated when its sn is already stored.
        public static void insertAll(ProfileDao dao, List<DeprecatedProfile> profiles) {
            for (DeprecatedProfile profile : profiles) {
                dao.upsertProfile(profile);
            }
        }

        public static void upsertProfile(ProfileDao dao, DeprecatedProfile profile) {
            if (dao.getProfileBySn(profile.sn) == null) {
                dao.insertProfile(profile);
            } else {
                dao.updateProfile(profile);
            }
        }

        // Leaves exactly the row with this sn selected.
        public static void selectProfile(ProfileDao dao, String sn) {
            dao.clearSelection();
            dao.markSelected(sn);
        }
    }
}
