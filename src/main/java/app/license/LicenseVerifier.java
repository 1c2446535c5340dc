/*
 * Checks a signed license token of the form header.payload.signature and turns its payload into a
 * License. verify takes the token directly, or reads it from a file joined line by line. It checks
 * that the header names ES256 and JWT, verifies the signature over the first two parts with an EC
 * public key, then parses the payload. Next it lets the subclass check the app id, rejects a
 * payload past its expiry and extracts the license object. Subclasses supply the app id check and
 * both base64 decoders.
 */
package app.license;

import telvinia.FidoClientException;

import cg_fido_client_license.LicenseExpiredException;
import cg_fido_client_license.LicenseInvalidException;
import cg_fido_client_license.LicenseSignatureException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

public abstract class LicenseVerifier {
    private static final String EXPIRE_FOR_JWT = "exp";
    private static final String APP_ID_FOR_JWT = "jti";
    private static final String LICENSE_FOR_JWT = "license";
    private static final String HEADER_ALG_FOR_JWT = "alg";
    private static final String HEADER_TYP_FOR_JWT = "typ";

    /**
     * Receives the payload's jti value once the signature holds; throwing here stops verify before
     * expiry and license are read.
     */
    public abstract void checkId(String appId) throws FidoClientException;

    /**
     * Used for the public key, the header and the payload; base64UrlSafeDecode is used only for
     * the signature.
     */
    public abstract byte[] base64Decode(String data);

    public abstract byte[] base64UrlSafeDecode(String data);

    private void validateExpiry(JsonElement payload) throws FidoClientException {
        if (!payload.isJsonObject()) {
            throw new FidoClientException("license format error, payload incorrect");
        } else {
            JsonObject payloadObject = payload.getAsJsonObject();
            // A payload without exp is never treated as expired.
            if (payloadObject.has("exp")) {
                // "exp" is given in seconds
                long expireSeconds = payloadObject.get("exp").getAsLong();
                // Seconds are scaled to milliseconds; for example, exp 90 gives a Date at 90000 ms
                // since the epoch.
                Date expireDate = new Date(expireSeconds * 1000L);
                Date now = new Date(System.currentTimeMillis());
                // Only a strictly later time fails, so a license is still accepted at the exact
                // expiry millisecond.
                if (now.compareTo(expireDate) > 0) {
                    throw new LicenseExpiredException("The license is expire at " + expireDate.toString());
                }
            }

        }
    }

    private void validateHeader(String header) throws FidoClientException {
        JsonElement headerElement = JsonParser.parseString(new String(this.base64Decode(header), StandardCharsets.UTF_8));
        if (!headerElement.isJsonObject()) {
            throw new FidoClientException("license format error, header incorrect");
        } else {
            JsonObject headerObject = headerElement.getAsJsonObject();
            if (headerObject.has("alg") && headerObject.has("typ")) {
                // The comparison ignores case, so ES256/JWT and es256/jwt both pass; any other
                // pair, or a missing field, gets the same format error.
                if (headerObject.get("alg").getAsString().toLowerCase().equals("es256") && headerObject.get("typ").getAsString().toLowerCase().equals("jwt")) {
                    return;
                }

                throw new FidoClientException("license format error, header incorrect");
            } else {
                throw new FidoClientException("license format error, header incorrect");
            }
        }
    }

    private String extractAppId(JsonElement payload) throws FidoClientException {
        // Assumes an object payload; verify checks that before calling.
        JsonObject payloadObject = payload.getAsJsonObject();
        if (payloadObject.has("jti")) {
            return payloadObject.get("jti").getAsString();
        } else {
            throw new FidoClientException("license format error, app id is missing");
        }
    }

    private String extractLicense(JsonElement payload) throws FidoClientException {
        if (!payload.isJsonObject()) {
            throw new FidoClientException("license format error, payload incorrect");
        } else {
            JsonObject payloadObject = payload.getAsJsonObject();
            if (payloadObject.has("license")) {
                // toString of a JSON empty string is two quote characters, so an empty-string
                // license is allowed and yields an empty License, which query treats as an empty
                // object.
                if (payloadObject.get("license").toString().equals("\"\"")) {
                    return "";
                } else if (!payloadObject.get("license").isJsonObject()) {
                    throw new FidoClientException("license format error, license content is not json");
                } else {
                    // The license object is re-serialized to compact JSON text, which License
                    // parses again on each query.
                    String licenseContent = payloadObject.get("license").getAsJsonObject().toString();
                    if ("".equals(licenseContent)) {
                        throw new FidoClientException("License not contain license content");
                    } else {
                        return licenseContent;
                    }
                }
            } else {
                throw new FidoClientException("license format error, license is missing");
            }
        }
    }

    private boolean verifySignature(String publicKey, String header, String payload, String signature)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException,
            SignatureException, InvalidKeyException {
        // The key text is decoded as an X.509-encoded public key, and the cast requires it to be
        // an EC key.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(this.base64Decode(publicKey));
        ECPublicKey key = (ECPublicKey)KeyFactory.getInstance("EC").generatePublic(keySpec);
        Signature verifier = Signature.getInstance("SHA256WithECDSA");
        verifier.initVerify(key);
        // The signed data is the header and payload exactly as they appear in the token, joined by
        // a dot, before any decoding.
        verifier.update((header + "." + payload).getBytes());
        // A signature that simply does not match gives false, which verify turns into an
        // invalid-license error.
        return verifier.verify(this.base64UrlSafeDecode(signature));
    }

    public License verify(String publicKey, File file) throws FidoClientException {
        StringBuilder builder = new StringBuilder();

        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String line;
                while((line = reader.readLine()) != null) {
                    // Each line gets a newline appended, so the text ends with one, and after
                    // splitting it stays on the signature part passed to base64UrlSafeDecode.
                    builder.append(line).append("\n");
                }
            }

        } catch (IOException e) {
            // Read errors become an invalid-license error carrying the I/O message.
            throw new LicenseInvalidException("read license file fail: " + e.getMessage());
        }
        return this.verify(publicKey, builder.toString());
    }

    public License verify(String publicKey, String token) throws FidoClientException {
        try {
            // split takes a regex, so the dot is escaped; parts beyond the third are ignored.
            String[] parts = token.split("\\.");
            String header = parts[0];
            String payload = parts[1];
            String signature = parts[2];
            // The header is checked before any key work, so a wrong alg or typ fails without
            // parsing the key.
            this.validateHeader(header);
            if (!this.verifySignature(publicKey, header, payload, signature)) {
                throw new LicenseInvalidException("This license not verified");
            } else {
                JsonElement payloadElement = JsonParser.parseString(new String(this.base64Decode(payload), StandardCharsets.UTF_8));
                if (!payloadElement.isJsonObject()) {
                    throw new FidoClientException("license format error, payload incorrect");
                } else {
                    // The app id is checked before expiry, so a license for another app reports
                    // that error even if it has also expired.
                    this.checkId(this.extractAppId(payloadElement));
                    this.validateExpiry(payloadElement);
                    return new License(this.extractLicense(payloadElement));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Reached when the platform cannot supply the EC key factory or the SHA256withECDSA
            // signature.
            throw new FidoClientException("This device not support algorithm EC");
        } catch (InvalidKeySpecException | InvalidParameterSpecException e) {
            // Key parsing failures and signature failures map to the same exception type, told
            // apart only by the message.
            throw new LicenseSignatureException("Parse public key fail: " + e.getMessage());
        } catch (SignatureException | InvalidKeyException e) {
            throw new LicenseSignatureException("This license not verified: " + e.getMessage());
        }
    }
}
