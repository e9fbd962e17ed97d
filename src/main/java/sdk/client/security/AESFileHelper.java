/*
 * Encrypts and decrypts with AES, for whole byte arrays and for streams, building each
 * transformation string as "AES/mode/padding". When encrypting, the cipher picks its own IV, and
 * that IV is written ahead of the ciphertext. When decrypting in CBC mode, the first 16 bytes are
 * read back as that IV and the rest is decrypted. The String overloads wrap the byte-array ones
 * with Base64 for keys and data and fix the mode to CBC with PKCS5 padding. Keys are generated as
 * raw bytes or as Base64, 128 bits by default.
 */
package sdk.client.security;

import com.nimbusds.jose.util.StandardCharset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESFileHelper {
    /**
     * Used both as the key spec algorithm and as the first part of every transformation string.
     */
    private static final String ALGORITMO = "AES";
    private static final int LONGITUD = 128;

    /**
     * The decrypting methods compare this case-insensitively with the caller's mode to decide
     * whether to split off a 16-byte IV prefix.
     */
    public static final String MODE = "CBC";
    public static final String PADDING = "PKCS5PADDING";

    /**
     * Wraps the sink so that written bytes pass through the cipher. The cipher is initialised
     * without an IV, so it chooses one, and that IV goes to the sink first so getInputStream can
     * recover it. Closing the returned stream finishes the cipher and writes the final padded
     * block.
     */
    public static OutputStream getOutputStream(OutputStream outputStream, byte[] llave, String mode, String padding,
                                               int cipherMode)
            throws GeneralSecurityException, IOException {
        final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
        final String transformation = loadTransformation(mode, padding);

        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(cipherMode, skeySpec);

        // El IV, si existe, se escribe al inicio del flujo
        if (cipher.getIV() != null) {
            outputStream.write(cipher.getIV());
            outputStream.flush();
        }

        return new CipherOutputStream(outputStream, cipher);
    }

    /**
     * In CBC mode, reads the 16-byte IV from the head of the source and then returns a stream that
     * decrypts the remaining bytes as they are read. For other modes a null IV spec is passed. The
     * source must begin with data written by getOutputStream using the same key, mode and padding.
     */
    public static InputStream getInputStream(InputStream inputStream, byte[] llave, String mode, String padding,
                                             int cipherMode)
            throws IOException, GeneralSecurityException {

        final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
        final String transformation = loadTransformation(mode, padding);
        IvParameterSpec ivSpecs = null;

        // En CBC los primeros 16 bytes del flujo son el IV
        if (MODE.equalsIgnoreCase(mode)) {
            // 16 bytes is the AES block size, which is the IV length that CBC uses.
            final byte[] iv = new byte[16];
            inputStream.readNBytes(iv, 0, iv.length);
            ivSpecs = new IvParameterSpec(iv);
        }

        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(cipherMode, skeySpec, ivSpecs);
        return new CipherInputStream(inputStream, cipher);
    }

    /**
     * Encrypts the UTF-8 bytes of the message under the Base64-decoded key using CBC with PKCS5
     * padding, and returns the IV plus ciphertext in Base64, the form that descifrar(String,
     * String) accepts.
     */
    public static String cifrar(String mensaje, String llaveB64)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, IOException {
        final byte[] raw = Base64.getDecoder().decode(llaveB64);
        final byte[] encrypted = cifrar(mensaje.getBytes(StandardCharset.UTF_8), raw, MODE, PADDING);

        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Encrypts in one call and returns the IV followed by the ciphertext. Example: a 20-byte
     * message in CBC with PKCS5 padding pads to 32 bytes, so 16 + 32 = 48 bytes are returned.
     */
    public static byte[] cifrar(byte[] mensaje, byte[] llave, String mode, String padding)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, IOException {

        final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
        final String transformation = loadTransformation(mode, padding);

        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        byte[] encrypted = cipher.doFinal(mensaje);

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        if (cipher.getIV() != null) {
            outputStream.write(cipher.getIV());
        }
        outputStream.write(encrypted);
        encrypted = outputStream.toByteArray();
        outputStream.close();

        return encrypted;
    }

    public static byte[] descifrar(String cifradoB64, String llaveB64)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        final Base64.Decoder decoder = Base64.getDecoder();
        final byte[] rawMsg = decoder.decode(cifradoB64);
        final byte[] rawKey = decoder.decode(llaveB64);
        return descifrar(rawMsg, rawKey, MODE, PADDING);
    }

    /**
     * In CBC mode, splits the input into a 16-byte IV and the ciphertext after it, then decrypts
     * that ciphertext in one call. A wrong key or corrupted data usually surfaces as
     * BadPaddingException from doFinal.
     */
    public static byte[] descifrar(byte[] cifrado, byte[] llave, String mode, String padding)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        final SecretKeySpec skeySpec = new SecretKeySpec(llave, ALGORITMO);
        final String transformation = loadTransformation(mode, padding);
        byte[] initialData = cifrado;
        IvParameterSpec ivSpecs = null;

        // En CBC los primeros 16 bytes son el IV
        if (MODE.equalsIgnoreCase(mode)) {
            final byte[] iv = Arrays.copyOfRange(initialData, 0, 16);
            ivSpecs = new IvParameterSpec(iv);
            // Without this copy, the IV bytes would be decrypted as if they were the first
            // ciphertext block.
            initialData = Arrays.copyOfRange(initialData, 16, initialData.length);
        }

        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpecs);
        return cipher.doFinal(initialData);
    }

    /**
     * Joins the parts with slashes; for example, "CBC" and "PKCS5PADDING" give
     * "AES/CBC/PKCS5PADDING".
     */
    private static String loadTransformation(String mode, String padding) {
        assert mode != null;
        assert padding != null;

        String transformation = ALGORITMO;
        transformation += "/" + mode;
        transformation += "/" + padding;

        return transformation;
    }

    public static String genBase64Key() throws NoSuchAlgorithmException {
        return genBase64Key(LONGITUD);
    }

    public static String genBase64Key(int longitud) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(genKey(longitud));
    }

    /**
     * Draws a random key of the given bit length and returns its raw bytes. For 128 bits that is
     * 16 bytes, which genBase64Key encodes as 24 Base64 characters.
     */
    public static byte[] genKey(int longitud) throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance(ALGORITMO);
        kgen.init(longitud);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }
}
