// Stand-in for the licensing library's AES obfuscator (salt, package name, device id), under the
// name the app calls it by. It encrypts with AES/CBC/PKCS5Padding; key and IV come from
// PBKDF2WithHmacSHA1 over the package name and device id with the salt. The key string given to
// a() is sealed inside the ciphertext and checked by b(), so only what this obfuscator wrote under
// the same key reads back; anything else throws b_2.
package c.b.a.b.a;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 1024;
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 16;
    // Separates the value from the key it was written under.
    private static final char KEY_MARK = '\u0000';

    private final SecretKeySpec secretKey;
    private final IvParameterSpec iv;

    public a_2(byte[] salt, String packageName, String deviceId) {
        try {
            char[] password = (String.valueOf(packageName) + KEY_MARK + String.valueOf(deviceId)).toCharArray();
            PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, (KEY_BYTES + IV_BYTES) * 8);
            byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            spec.clearPassword();
            secretKey = new SecretKeySpec(Arrays.copyOfRange(material, 0, KEY_BYTES), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(material, KEY_BYTES, KEY_BYTES + IV_BYTES));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Obfuscator key setup failed", e);
        }
    }

    /**
     * Encrypts original together with key; returns Base64 text.
     */
    public String a(String original, String key) {
        Objects.requireNonNull(original, "original");
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] plain = (original + KEY_MARK + key).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Obfuscation failed", e);
        }
    }

    /**
     * Reverses a(): returns the original value when obfuscated was written by this obfuscator under
     * the same key, else throws b_2.
     */
    public String b(String obfuscated, String key) throws b_2 {
        if (obfuscated == null) {
            throw new b_2("Nothing to read");
        }
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            plain = cipher.doFinal(Base64.getDecoder().decode(obfuscated));
        } catch (IllegalArgumentException e) {
            b_2 failure = new b_2("Not Base64: " + e.getMessage());
            failure.initCause(e);
            throw failure;
        } catch (GeneralSecurityException e) {
            b_2 failure = new b_2("Does not decrypt: " + e.getMessage());
            failure.initCause(e);
            throw failure;
        }
        String text = new String(plain, StandardCharsets.UTF_8);
        String suffix = KEY_MARK + key;
        if (!text.endsWith(suffix)) {
            throw new b_2("Written under another key");
        }
        return text.substring(0, text.length() - suffix.length());
    }
}
