package crypto;

import com.miterio.idexpert_c.model.util.HexUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of a push challenge: HMAC-SHA256 keyed with the profile's pushKey (hex, the key the
 * OTP also uses) over the challenge text, as lowercase hex so it can stand in a form body as is.
 */
public final class SignatureGenerator {
    private static final String HMAC_SHA256 = "HmacSHA256";

    private SignatureGenerator() {
    }

    /**
     * Returns null when the key is missing or not hex, or the challenge is missing.
     */
    public static String generate(String key, String challenge) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(HexUtils.hexStrToBytes(key), HMAC_SHA256));
            return HexUtils.bytesToHex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
