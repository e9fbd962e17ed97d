/*
 * Wraps RSA. Each instance creates its own 2048-bit key pair at construction, encrypts strings
 * with the public half and decrypts with the private half, using the "RSA/ECB/PKCS1Padding"
 * transformation and Base64 text for ciphertext. The static sign and verify methods take
 * caller-supplied keys and algorithm names, and can first pass the message's UTF-8 bytes through a
 * codec decoder so that the same bytes are both signed and checked. Checked exceptions are
 * rethrown unchecked: padding failures as SdkClientException, the others as IllegalStateException.
 */
package sdk.client.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.BinaryDecoder;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;

import sdk.client.SdkClientException;

public class RSAHelper {
    private static final String ALGORITMO = "RSA";
    private static final short LONGITUD = 2048;
    private static final String ENCODING = "UTF-8";
    public static final String MODE = "ECB";
    public static final String PADDING = "PKCS1Padding";
    /**
     * Set only in the constructor, so descifrar can recover only text encrypted with this
     * instance's own public key, such as the output of cifrar.
     */
    private KeyPair keyPair;

    public RSAHelper() {
        this.keyPair = genKeys(LONGITUD);
    }

    /**
     * The cast holds because the pair comes from an RSA key pair generator.
     */
    public RSAPublicKey getPublic() {
        return (RSAPublicKey) keyPair.getPublic();
    }

    public static KeyPair genKeys(int length) {
        KeyPairGenerator kpg = null;

        try {
            kpg = KeyPairGenerator.getInstance(ALGORITMO);
            kpg.initialize(length);
        } catch (NoSuchAlgorithmException e) {
            new IllegalStateException(e.getMessage());
        }

        return kpg.generateKeyPair();
    }

    /**
     * Encrypts the UTF-8 bytes with the public key and returns them as Base64. PKCS#1 v1.5 padding
     * on a 2048-bit key takes at most 256 - 11 = 245 bytes of input, so longer text ends in
     * IllegalBlockSizeException, which is rethrown as IllegalStateException.
     */
    public String cifrar(String clearText) {
        if (clearText == null) {
            throw new IllegalArgumentException("clearText es nulo");
        }
        byte[] cifrado = null;

        String rsaMode = loadTransformation(MODE, PADDING);

        try {
            Cipher cipher = Cipher.getInstance(rsaMode);
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

            cifrado = cipher.doFinal(clearText.getBytes(ENCODING));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new SdkClientException(e.getMessage());
        }

        return Base64.encodeBase64String(cifrado);
    }

    /**
     * Returns raw bytes, which the caller must decode as UTF-8 to get back the text passed to
     * cifrar. A wrong key or altered input shows up as BadPaddingException, which is rethrown as
     * SdkClientException.
     */
    public byte[] descifrar(String cipherText) {

        if (cipherText == null) {
            throw new IllegalArgumentException("cipherText es nulo");
        }

        byte[] textRaw = Base64.decodeBase64(cipherText);
        String rsaMode = loadTransformation(MODE, PADDING);

        try {
            Cipher cipher = Cipher.getInstance(rsaMode);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return cipher.doFinal(textRaw);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new SdkClientException(e.getMessage());
        }
    }

    /**
     * With the non-null constants that cifrar and descifrar pass in, the result is
     * "RSA/ECB/PKCS1Padding".
     */
    private static String loadTransformation(String mode, String padding) {
        String transformation = ALGORITMO;

        transformation += (mode == null) ? MODE : "/" + mode;
        transformation += (padding == null) ? "/" + PADDING : "/" + padding;

        return transformation;
    }

    /**
     * Signs with the named algorithm, for example "SHA256withRSA", and returns the signature in
     * Base64. When a decoder is given, the message's UTF-8 bytes are decoded first; a Hex codec,
     * for instance, turns hex text into the raw bytes that are actually signed. verify must then
     * be called with the same kind of decoder.
     */
    public static String sign(String message, RSAPrivateKey pvKey, String signAlgorithm, BinaryDecoder decoder) {
        if (message == null) {
            throw new IllegalArgumentException("message es nulo");
        }

        String signature = null;

        try {
            Signature signer = Signature.getInstance(signAlgorithm);
            signer.initSign(pvKey);
            byte[] msgBytes = message.getBytes(ENCODING);
            if (decoder != null) {
                msgBytes = decoder.decode(msgBytes);
            }
            signer.update(msgBytes);
            byte[] signatureRaw = signer.sign();
            signature = Base64.encodeBase64String(signatureRaw);
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException | DecoderException | SignatureException e) {
            throw new IllegalStateException(e.getMessage());
        }
        return signature;
    }

    /**
     * Prepares the message bytes exactly as sign does, so the algorithm and decoder must match
     * those used for signing. A signature that does not match returns false, while a malformed
     * signature may raise SignatureException, which is rethrown as IllegalStateException.
     */
    public static boolean verify(String message, String signature, RSAPublicKey publicKey, String signAlgorithm, BinaryDecoder decoder) {
        if (message == null) {
            throw new IllegalArgumentException("message es nulo");
        }

        boolean verified = false;
        try {
            Signature signer = Signature.getInstance(signAlgorithm);
            signer.initVerify(publicKey);
            byte[] msgByte = message.getBytes(ENCODING);
            if (decoder != null) {
                msgByte = decoder.decode(msgByte);
            }
            signer.update(msgByte);
            verified = signer.verify(Base64.decodeBase64(signature));
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException | DecoderException | SignatureException e) {
            throw new IllegalStateException(e.getMessage());
        }
        return verified;
    }
}
