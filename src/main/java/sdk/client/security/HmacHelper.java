/*
 * Computes an HMAC-SHA256 tag of a byte array under the given key through the JDK's Mac. A missing
 * algorithm or an unusable key becomes an unchecked IllegalStateException.
 */
package sdk.client.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacHelper {
    private static final String HMAC_SHA256 = "HmacSHA256";

    public static byte[] HmacSHA256(byte[] message, byte[] key) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key, HMAC_SHA256));
            return mac.doFinal(message);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Only the message of the cause is carried over, not the cause itself, so its stack
            // trace is lost.
            throw new IllegalStateException(e.getMessage());
        }
    }
}
