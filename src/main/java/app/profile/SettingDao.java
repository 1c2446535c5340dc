package app.profile;

import java.util.List;

import app.model.ProfileEntity;

/**
 * Data access for the Profile table of the profile database (profiledb.ProfileDatabase). The
 * class ProfileDao implements the abstract methods and wraps each default method in one
 * transaction.
 */
public interface SettingDao {
    void insertOne(ProfileEntity profile);

    void updateProfile(ProfileEntity profile);

    void clearSelection();

    void markSelected(String sn);

    void deleteBySn(String sn);

    ProfileEntity getSelected();

    ProfileEntity getBySn(String sn);

    List<ProfileEntity> getAll();

    String getFirstSnExcept(String sn);

    String getMaxIndex();

    default void saveProfiles(List<ProfileEntity> profiles) {
        for (ProfileEntity profile : profiles) {
            saveProfile(profile);
        }
    }

    // Leaves exactly the row with this sn selected.
    default void selectProfile(String sn) {
        clearSelection();
        markSelected(sn);
    }

    /**
     * Updates the row with the profile's sn, or inserts it. A new row without a list position goes
     * after the last one, and one without a registerTime gets the current time.
     */
    default void saveProfile(ProfileEntity profile) {
        if (getBySn(profile.sn) != null) {
            updateProfile(profile);
            return;
        }
        if (profile.index == null) {
            String maxIndex = getMaxIndex();
            profile.index = String.valueOf(maxIndex == null ? 1 : Integer.parseInt(maxIndex) + 1);
        }
        if (profile.registerTime == null) {
            profile.registerTime = String.valueOf(System.currentTimeMillis());
        }
        insertOne(profile);
    }

    // When the removed profile was the selected one, the first remaining profile is selected.
    default void removeProfile(String sn) {
        String nextSn = getFirstSnExcept(sn);
        deleteBySn(sn);
        if (getSelected() == null && nextSn != null) {
            selectProfile(nextSn);
        }
    }
}
