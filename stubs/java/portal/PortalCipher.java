// Stands in for the member portal the app talks to: the portal side of the AESCipher scheme.
// Not part of the app.
package portal;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * shio = Base64(16-byte AES key); value = Base64(16-byte IV || AES/CBC/PKCS5Padding(UTF-8 text)),
 * standard Base64 with padding. One shio decrypts every value of a request.
 */
final class PortalCipher {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PortalCipher() {
    }

    static String decrypt(String value, String shio) throws Exception {
        byte[] key = Base64.getMimeDecoder().decode(shio);
        byte[] data = Base64.getMimeDecoder().decode(value);
        if (data.length <= 16) {
            throw new IllegalArgumentException("cipher text too short");
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(c.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    /** The decrypted text, or null when the pair does not decrypt. */
    static String decryptOrNull(String value, String shio) {
        if (value == null || shio == null || value.isEmpty() || shio.isEmpty()) {
            return null;
        }
        try {
            return decrypt(value, shio);
        } catch (Exception e) {
            // A client that sent '+' unencoded has it decoded to a space.
            try {
                return decrypt(value.replace(' ', '+'), shio.replace(' ', '+'));
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /** {value, shio} with a fresh key and IV. */
    static String[] encrypt(String text) throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[16 + enc.length];
        System.arraycopy(iv, 0, data, 0, 16);
        System.arraycopy(enc, 0, data, 16, enc.length);
        return new String[]{Base64.getEncoder().encodeToString(data), Base64.getEncoder().encodeToString(key)};
    }
}
