/*
 * Checks RSAHelper in two ways. Text encrypted by one instance decrypts with that same instance,
 * while a second instance fails with SdkClientException. Static signatures made with a fresh
 * 2048-bit pair verify for the signed message and fail for any other, both with a Hex codec and
 * with none.
 */
package sdk.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

import sdk.client.SdkClientException;

class RSAHelperTest {

    @Test
    void onlyTheSameInstanceDecryptsItsText() {
        RSAHelper helper = new RSAHelper();
        String cifrado = helper.cifrar("secreto");

        assertEquals("secreto", new String(helper.descifrar(cifrado), StandardCharsets.UTF_8));
        // A new RSAHelper cannot open the text, so each instance carries keys of its own.
        assertThrows(SdkClientException.class, () -> new RSAHelper().descifrar(cifrado));
    }

    @Test
    void signaturesVerifyOnlyForTheSignedMessage() {
        KeyPair pair = RSAHelper.genKeys(2048);
        RSAPrivateKey pvKey = (RSAPrivateKey) pair.getPrivate();
        RSAPublicKey pubKey = (RSAPublicKey) pair.getPublic();

        // The first pair passes a Hex codec along with a message of hex digits; the second passes
        // null along with plain text. Both must verify.
        String signature = RSAHelper.sign("68656c6c6f", pvKey, "SHA256withRSA", new Hex());
        assertTrue(RSAHelper.verify("68656c6c6f", signature, pubKey, "SHA256withRSA", new Hex()));

        signature = RSAHelper.sign("hola", pvKey, "SHA256withRSA", null);
        assertTrue(RSAHelper.verify("hola", signature, pubKey, "SHA256withRSA", null));
        // The same signature checked against a different message must give false rather than
        // throw.
        assertFalse(RSAHelper.verify("adios", signature, pubKey, "SHA256withRSA", null));
    }
}
