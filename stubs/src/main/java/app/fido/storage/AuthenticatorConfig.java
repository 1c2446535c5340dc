/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * An authenticator's keys: EC P-256 signing keys in the AndroidKeyStore, one per registration.
 * A key's alias is "cg_authenticator_" + a tag of its AppID + "." + its key id, so the keys of one
 * AppID can be listed. When requireStrong is set, every use of the key needs a strong biometric
 * authentication (a BiometricPrompt carrying the key's Signature).
 */
package app.fido.storage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.fido.log.Log2;

public class AuthenticatorConfig implements AuthenticatorStorage {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS_PREFIX = "cg_authenticator_";
    private static final int BASE64_URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public boolean requireStrong;

    public void setUserAuthenticationRequired(boolean required) {
        this.requireStrong = required;
    }

    /** The alias of a key, or null without an AppID or key id. */
    public static String getKeyAlias(String appID, String keyID) {
        if (appID == null || keyID == null) {
            return null;
        }
        return aliasPrefix(appID) + keyID;
    }

    private static String aliasPrefix(String appID) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(appID.getBytes(StandardCharsets.UTF_8));
            return ALIAS_PREFIX + Base64.encodeToString(hash, 0, 16, BASE64_URL) + ".";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    /** A new random key id (32 bytes, base64url). */
    public String newKeyId(String appID) {
        byte[] id = new byte[32];
        new SecureRandom().nextBytes(id);
        return Base64.encodeToString(id, BASE64_URL);
    }

    public boolean createKey(String keyId, String appID) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(getKeyAlias(appID, keyId), KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(requireStrong)
                    .build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            Log2.error("create key fail: " + e.getMessage());
            return false;
        }
    }

    public void deleteKey(String keyId, String appId) {
        try {
            keyStore().deleteEntry(getKeyAlias(appId, keyId));
        } catch (Exception e) {
            Log2.error("delete key fail: " + e.getMessage());
        }
    }

    /** The key ids held for appID: all of them when keyIDs is null, else those listed in keyIDs. */
    public List<String> findKeyIds(String appID, List<String> keyIDs) {
        List<String> found = new ArrayList<>();
        try {
            String prefix = aliasPrefix(appID);
            Enumeration<String> aliases = keyStore().aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(prefix)) {
                    String keyId = alias.substring(prefix.length());
                    if (keyIDs == null || keyIDs.contains(keyId)) {
                        found.add(keyId);
                    }
                }
            }
        } catch (Exception e) {
            Log2.error("find key ids fail: " + e.getMessage());
        }
        return found;
    }

    /** A SHA256withECDSA Signature initialised with the key's private key. */
    public Signature generateSignature(String keyId, String appID) throws GeneralSecurityException, IOException {
        PrivateKey key = (PrivateKey) keyStore().getKey(getKeyAlias(appID, keyId), null);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        return signature;
    }

    public PublicKey getPublicKey(String keyId, String appID) throws GeneralSecurityException, IOException {
        return keyStore().getCertificate(getKeyAlias(appID, keyId)).getPublicKey();
    }
}
