/*
 * Exercises ProfileManager's list of tokens: adding, selecting, updating, reordering and deleting
 * profiles in the profile DB, and the same list kept encrypted in the default preferences when
 * DB_INSTANCE marks the DB as unavailable. setUp gets a fresh manager from ProfileDb.emptyDbMode
 * before each test. Selection goes through the SharedPreferences passed to setSelected, and every
 * check reads back through getSnList, getProfile or getSelectProfile, so order and selection are
 * tested as the manager reports them.
 */
package com.miterio.idexpert_c.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.ProfileDb.token;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.model.data.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.log.ProfileEvent;
import testsupport.ProfileDb;

/** J1: the registered tokens, their order and the selected one, in the profile DB (and the preference fallback). */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private ProfileManager pm;

    @Before
    public void setUp() {
        // Every test assumes the list starts empty; the first one expects exactly two serials
        // after two adds.
        pm = ProfileDb.emptyDbMode(ctx);
    }

    @Test
    public void profilesAreAddedSelectedUpdatedReorderedAndDeleted() {
        Profile a = token("A000000001"), b = token("B000000002");
        // add returns the stored profile so setSelected can be chained; selecting b after a makes
        // b the current selection.
        pm.add(a).setSelected(prefs);                       // as Register stores a new token
        pm.add(b).setSelected(prefs);
        assertEquals(List.of("A000000001", "B000000002"), pm.getSnList());
        assertEquals("B000000002", pm.getSelectProfile().getSn());
        // Duplicates are found by serial: a new Profile object with an already stored serial
        // counts.
        assertTrue(pm.isDuplicate(token("A000000001")));

        a.setFullName("Office VPN");
        // Both updates report their outcome as ProfileEvent values, not as booleans.
        assertEquals(ProfileEvent.UPDATE_PROFILE, pm.updateProfile(a));
        assertEquals(ProfileEvent.UPDATE_PROFILE_PUSH_ID, pm.updateProfilePushId("B000000002", "push-2"));
        // The reversed list is saved as the new stored order. The checks after it show that the
        // full name, the push id and the selection set earlier all survive the reorder.
        List<Profile> dragged = pm.getProfileList();        // ServerListActivity saves the dragged list
        Collections.reverse(dragged);
        pm.updateProfileList(dragged);
        assertEquals(List.of("B000000002", "A000000001"), pm.getSnList());
        assertEquals("Office VPN", pm.getProfile("A000000001").getFullName());
        assertEquals("push-2", pm.getProfile("B000000002").getPushId());
        assertEquals("B000000002", pm.getSelectProfile().getSn());

        // deleteProfile returns the profiles that remain.
        List<Profile> left = pm.deleteProfile(b);
        assertEquals(1, left.size());
        assertEquals("A000000001", left.get(0).getSn());
        assertNull(pm.getProfile("B000000002"));
        // Deleting the selected profile clears the selection rather than moving it to another
        // profile.
        assertNull(pm.getSelectProfile());                  // the caller selects another one
    }

    @Test
    public void orderIsNumericAndAReRegisteredTokenKeepsItsPlace() {
        List<String> sns = new ArrayList<>();
        // Eleven serials T000000001 to T000000011; a textual sort of the positions would put 10
        // and 11 before 2.
        for (int i = 1; i <= 11; i++) {
            sns.add(String.format("T%09d", i));
            pm.add(token(sns.get(i - 1)));
        }
        assertEquals(sns, pm.getSnList());                  // positions "10" and "11" come after "9"
        pm.setSelectProfile("T000000002");
        Profile again = token("T000000002");
        again.setIk("new-ik");
        // Adding an existing serial replaces its data in place: the order is unchanged and the
        // selection now yields the new ik.
        pm.add(again);
        assertEquals(sns, pm.getSnList());
        assertEquals("new-ik", pm.getSelectProfile().getIk());

        List<Profile> reversed = pm.getProfileList();
        Collections.reverse(reversed);
        // Reversing all eleven rewrites every stored position, including the two-digit ones.
        pm.updateProfileList(reversed);
        Collections.reverse(sns);
        assertEquals(sns, pm.getSnList());
    }

    @Test
    public void withoutTheDbTheProfilesStayInTheEncryptedPreferenceList() {
        // A DB_INSTANCE of -1 makes the manager keep the list in the ProfileList preference.
        prefs.edit().putInt(ProfileManager.DB_INSTANCE, -1).apply();   // the DB could not be created
        Profile a = token("A000000001"), b = token("B000000002");
        pm.add(a);
        pm.add(b);
        assertEquals(List.of("A000000001", "B000000002"), pm.getSnList());
        // The list is stored encrypted, so the raw serial never appears in the preference string.
        assertFalse(prefs.getString("ProfileList", "").contains("A000000001"));
        // With nothing selected, getSelectProfile falls back to the first profile in the list.
        assertEquals("A000000001", pm.getSelectProfile().getSn());     // none selected: the first
        pm.deleteProfile(a);
        assertEquals(List.of("B000000002"), pm.getSnList());
        pm.deleteProfile(b);
        // Deleting the last profile removes the preference key instead of storing an empty list.
        assertFalse(prefs.contains("ProfileList"));
    }
}
