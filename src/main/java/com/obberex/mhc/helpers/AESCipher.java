package com.obberex.mhc.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of credentials and identifiers sent as ou/op/oid/cop/newou/newop with "shio", and of
 * the ou/shio pair the portal returns. The scheme, which the portal must apply the same way:
 *
 * - Each AESCipher instance makes one random 128-bit AES key. shio is that key, Base64 encoded
 *   (standard alphabet, with padding, no line breaks). Every value encrypted by one instance uses
 *   the same key, so one shio serves all values of a request.
 * - encrypt(text): a fresh random 16-byte IV per value; AES/CBC/PKCS5Padding over the UTF-8 bytes
 *   of text; the cipher text is Base64(IV followed by the encrypted bytes), same Base64 form.
 * - decrypt(cipherText, shio): Base64-decode both, the first 16 bytes of cipherText are the IV,
 *   the rest is decrypted with the key from shio and read as UTF-8.
 *
 * The values are form parameters, so the transport must URL-encode '+', '/' and '='.
 */
public class AESCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();
    private final byte[] key;
    private final String shio;

    public AESCipher() {
        key = new byte[KEY_LENGTH];
        random.nextBytes(key);
        shio = Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /**
     * Returns {cipherText, shio}. The shio is the same for every call on this instance.
     */
    public String[] encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        byte[] data = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, data, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);

        return new String[]{Base64.encodeToString(data, Base64.NO_WRAP), shio};
    }

    /**
     * Reverses encrypt for a value encrypted with the key carried in shio. Throws when either value
     * is not valid Base64, the key has a wrong length or the data does not decrypt.
     */
    public static String decrypt(String cipherText, String shio) throws Exception {
        byte[] keyBytes = Base64.decode(shio, Base64.DEFAULT);
        byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("cipher text too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, ALGORITHM),
                new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

        return new String(plain, StandardCharsets.UTF_8);
    }
}
