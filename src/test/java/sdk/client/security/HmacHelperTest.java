/*
 * Checks HmacHelper.HmacSHA256 against a known-answer vector: the key "Jefe" and this message must
 * give exactly the fixed hex digest.
 */
package sdk.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class HmacHelperTest {

    @Test
    void matchesTheRfc4231Vector() {
        // Both inputs are encoded as US-ASCII, because the vector is defined on exactly these
        // bytes.
        byte[] hmac = HmacHelper.HmacSHA256("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII),
                "Jefe".getBytes(StandardCharsets.US_ASCII));

        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", Hex.encodeHexString(hmac));
    }
}
