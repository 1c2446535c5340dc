/*
 * Exercises SettingManager's PIN and fingerprint unlock of the profile key, which sits statically
 * on IDExpertApplication, and the ciphers of SafeManager. Setting a PIN removes the plain
 * ProfileKey preference; verifying the right PIN or the fingerprint puts the key back in memory,
 * and removing the PIN stores it in plain again. The verified flag lives on the singleton, so
 * setUp and tearDown both reset it.
 */
package com.miterio.idexpert_c.model.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.controller.IDExpertApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8/J9: the PIN and the fingerprint unlock the profile key; the ciphers SafeManager offers. */
@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private SettingManager settings;
    /**
     * The key captured before each test, to compare against what an unlock restores.
     */
    private String profileKey;

    @Before
    public void setUp() {
        settings = SettingManager.getInstance();
        settings.initPreferences(ctx);
        settings.setVerified(false);
        profileKey = IDExpertApplication.getProfileKey();   // made by the app's start on this fresh install
    }

    @After
    public void tearDown() {
        settings.setVerified(false);                        // the singleton's flag would outlive the test
    }

    @Test
    public void pinReplacesTheStoredProfileKeyAndUnlocksIt() throws Exception {
        assertTrue(settings.setPIN("1234"));
        assertTrue(settings.hasPIN());
        // Once a PIN is set, the key is no longer kept in plain under ProfileKey.
        assertFalse(prefs.contains("ProfileKey"));

        // Clearing the static key makes the next verify the only way to get it back.
        IDExpertApplication.setProfileKey(null);            // a new launch holds no key until the PIN is given
        // A wrong PIN leaves the key null.
        assertFalse(settings.verifyPIN("4321"));
        assertNull(IDExpertApplication.getProfileKey());
        assertTrue(settings.verifyPIN("1234"));
        assertEquals(profileKey, IDExpertApplication.getProfileKey());
        assertTrue(settings.isVerified());

        settings.removePIN();
        assertFalse(settings.hasPIN());
        // removePIN writes the key back in plain under ProfileKey.
        assertEquals(profileKey, prefs.getString("ProfileKey", null));
    }

    @Test
    public void fingerprintUnlocksWithTheStoredPinAndTheCipherIvSurvivesIt() throws Exception {
        settings.setPIN("1234");
        // enableFingerPrint takes the PIN, and verifyFingerPrint later unlocks without one.
        settings.enableFingerPrint("1234");                 // the stored PIN must not overwrite SafeManager's IV
        assertTrue(settings.isEnableFingerPrint());
        IDExpertApplication.setProfileKey(null);
        assertTrue(settings.verifyFingerPrint());
        assertEquals(profileKey, IDExpertApplication.getProfileKey());
        settings.disableFingerPrint();
        assertFalse(settings.isEnableFingerPrint());
    }

    @Test
    public void safeManagerCiphersRoundTrip() throws Exception {
        SafeManager safe = new SafeManager(prefs);
        // decTransfer encrypts when its last argument is true and decrypts when it is false. The
        // same text and password always give the same ciphertext, so stored values can be compared
        // directly.
        String enc = safe.decTransfer("secret", "password", true);
        assertNotEquals("secret", enc);
        assertEquals(enc, safe.decTransfer("secret", "password", true));   // deterministic: MIGRATION_1_2 matches on it
        assertEquals("secret", safe.decTransfer(enc, "password", false));
        // A wrong password yields null rather than an exception.
        assertNull(safe.decTransfer(enc, "another password", false));

        // The 32-byte SHA-256 digest of the PIN is used as the key.
        byte[] keyHash = MessageDigest.getInstance("SHA-256").digest("1234".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = safe.EncryptData(keyHash, "data".getBytes(StandardCharsets.UTF_8));
        // Decrypts with a new SafeManager, so nothing beyond the shared preferences carries over
        // from the encrypting instance.
        assertArrayEquals("data".getBytes(StandardCharsets.UTF_8), new SafeManager(prefs).DecryData(keyHash, sealed));

        byte[] seed = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        String ik = safe.generate("key-id", seed);
        // generate returns 32 lowercase hex characters that depend on both the key id and the
        // seed: a new instance gives the same value, and another seed gives a different one.
        assertTrue(ik.matches("[0-9a-f]{32}"));
        assertEquals(ik, new SafeManager(prefs).generate("key-id", seed));
        assertNotEquals(ik, safe.generate("key-id", "fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
    }
}
