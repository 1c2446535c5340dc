/*
 * Stands in for the Android key store on the JVM by registering KeyStore and EC KeyPairGenerator
 * services whose classes share the static KEYS map. A caller initializes Generator with a
 * KeyGenParameterSpec, which records the alias, and generateKeyPair then stores a new software
 * pair under it. Store reads that same map, giving the private key as the entry's key and the
 * public key wrapped in a KeyCertificate. Calling install before a test and uninstall after it
 * keeps entries from carrying over, because KEYS outlives any provider instance.
 */
package testsupport;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test-only JCA provider named "AndroidKeyStore" (the JVM has none): KeyStore and KeyPairGenerator
 * "EC" backed by an in-memory map of software EC P-256 key pairs, generated from a
 * KeyGenParameterSpec's alias. Tests install it in @Before and remove it in @After.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /**
     * Static and shared by every Generator and Store instance; insertion order makes engineAliases
     * list keys in the order they were generated.
     */
    static final Map<String, KeyPair> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "test key store");
        // JCA creates these classes by reflection from their names, so each nested class must stay
        // public with a no-argument constructor.
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Puts a fresh, empty key store in place. */
    public static void install() {
        // Security.addProvider does nothing when a provider with the same name is already
        // installed, so the old one is removed first and the new instance takes effect.
        uninstall();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static void uninstall() {
        Security.removeProvider(NAME);
        // Removing the provider leaves the static map intact, so it is emptied here explicitly.
        KEYS.clear();
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        /**
         * Stays null until initialize runs, and LinkedHashMap accepts a null key, so generating
         * first stores the pair under null.
         */
        private String alias;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            // Only the alias is read; any other settings in the spec have no effect on the
            // generated key.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                // generateKeyPair cannot declare checked exceptions, so lookup or initialization
                // failures are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null instead of an exception.
         */
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair p = KEYS.get(alias); return p == null ? null : p.getPrivate(); }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair p = KEYS.get(alias); return p == null ? null : new KeyCertificate(p.getPublic()); }
        /**
         * Returns a chain of exactly one certificate, or null when the alias is unknown.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[]{c}; }
        /**
         * A synchronized map's key view must be iterated while holding the map's lock, so it is
         * copied under that lock and the copy is enumerated.
         */
        @Override public Enumeration<String> engineAliases() { synchronized (KEYS) { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); } }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        /**
         * Every entry is a generated key pair, so any alias present is a key entry and
         * engineIsCertificateEntry is always false.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * KeyStore requires load before other calls; making it a no-op lets load(null) succeed
         * without any stored data.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Entries come only from Generator; the set and store operations throw.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** Carries only the public key, as the key store's certificate of a key pair does. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public PublicKey getPublicKey() { return key; }
        /**
         * Gives the public key's own encoding, not a certificate's, even though the type is
         * declared as X.509.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public String toString() { return "KeyCertificate"; }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
    }
}
