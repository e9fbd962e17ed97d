/*
 * Round-trips data through AESFileHelper in three ways. A String is encrypted with a Base64 key,
 * byte arrays go through CBC and ECB with checks on the output length, and a file is written
 * through the encrypting stream and then read back through the decrypting one. The file is read
 * twice: once from a plain stream and once from a stream that returns at most five bytes per read.
 */
package sdk.client.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AESFileHelperTest {

    /**
     * 24 characters but 26 UTF-8 bytes; PKCS5 padding raises this to 32, the next multiple of the
     * 16-byte block.
     */
    private static final byte[] MESSAGE = "mensaje de prueba, ñandú".getBytes(StandardCharsets.UTF_8);

    @Test
    void textComesBackWithABase64Key() throws Exception {
        String key = AESFileHelper.genBase64Key();
        String cifrado = AESFileHelper.cifrar("hola mundo", key);

        assertEquals("hola mundo", new String(AESFileHelper.descifrar(cifrado, key), StandardCharsets.UTF_8));
    }

    @Test
    void bytesComeBackInCbcWithTheIvFirstAndInEcbWithoutIv() throws Exception {
        byte[] key = AESFileHelper.genKey(128);

        byte[] cbc = AESFileHelper.cifrar(MESSAGE, key, "CBC", "PKCS5PADDING");
        // 16 IV bytes lead, followed by the 26 message bytes padded to 32: 48 in all.
        assertEquals(16 + 32, cbc.length);
        assertArrayEquals(MESSAGE, AESFileHelper.descifrar(cbc, key, "CBC", "PKCS5PADDING"));

        byte[] ecb = AESFileHelper.cifrar(MESSAGE, key, "ECB", "PKCS5PADDING");
        // ECB uses no IV, so only the 32 padded bytes remain.
        assertEquals(32, ecb.length);
        assertArrayEquals(MESSAGE, AESFileHelper.descifrar(ecb, key, "ECB", "PKCS5PADDING"));
    }

    @Test
    void aFileWrittenThroughTheOutputStreamIsReadBack(@TempDir Path dir) throws Exception {
        byte[] key = AESFileHelper.genKey(256);
        Path file = dir.resolve("cifrado.bin");

        // The stream is closed before the file is read, so everything written has reached the file
        // by then.
        try (OutputStream out = AESFileHelper.getOutputStream(Files.newOutputStream(file), key, "CBC", "PKCS5PADDING", Cipher.ENCRYPT_MODE)) {
            out.write(MESSAGE);
        }
        try (InputStream in = AESFileHelper.getInputStream(Files.newInputStream(file), key, "CBC", "PKCS5PADDING", Cipher.DECRYPT_MODE)) {
            assertArrayEquals(MESSAGE, in.readAllBytes());
        }
        // A stream that hands over a few bytes per read, as network streams do
        InputStream trickle = new FilterInputStream(Files.newInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at five bytes, so the decrypting stream has to assemble whatever
                // it needs across several short reads.
                return super.read(b, off, Math.min(len, 5));
            }
        };
        try (InputStream in = AESFileHelper.getInputStream(trickle, key, "CBC", "PKCS5PADDING", Cipher.DECRYPT_MODE)) {
            assertArrayEquals(MESSAGE, in.readAllBytes());
        }
    }
}
