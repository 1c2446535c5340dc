/*
 * Stand-in for the FIDO SDK's authenticator ids (the maker's SDK is not served; written from its callers).
 * BIOMETRICS is the biometric authenticator's AAID (BiometricAuthenticator2), PATTERN the pattern one's
 * (its key store is the preference file "0076#0003_data").
 */
package authenticator;

public enum Aaid {
    BIOMETRICS("0076#0001"),
    PATTERN("0076#0003");

    private final String value;

    Aaid(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The Aaid with this value, or null when none has it. */
    public static Aaid parse(String value) {
        for (Aaid aaid : values()) {
            if (aaid.value.equals(value)) {
                return aaid;
            }
        }
        return null;
    }
}
