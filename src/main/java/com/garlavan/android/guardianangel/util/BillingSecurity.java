package com.garlavan.android.guardianangel.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks the store's signature on purchase data and makes developer payloads.
 */
public class BillingSecurity {

    private static final SecureRandom random = new SecureRandom();

    private BillingSecurity() {
    }

    /**
     * A fresh random payload for one buy request: 16 random bytes, URL-safe Base64.
     */
    public static String generatePayload() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * True only when signature (Base64) is a SHA1withRSA signature of signedData under the
     * Base64 X.509 RSA public key. A null or empty argument, or a key or signature that does not
     * decode, gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.getMimeDecoder().decode(base64PublicKey);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
