// Stand-in for com.google.android.vending.licensing.AESObfuscator (Google Play Licensing library):
// AES/CBC with a key and IV hashed (SHA-256) from the salt, package name and device id. The key
// argument is stored in front of the value and checked when decoding, so a value only decodes under
// the key it was stored with.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String HEADER = "AESObfuscator-standin|";
    private final SecretKeySpec secretKey;
    private final IvParameterSpec iv;

    /**
     * Key and IV both come from one SHA-256 hash of the salt, package name and device id. The
     * library instead derives the key by password-based key derivation and uses a fixed IV, so a
     * value stored by either one does not decode in the other.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            secretKey = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] encrypted = cipher.doFinal((HEADER + key + original).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        String decrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decrypted = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
        if (!decrypted.startsWith(HEADER + key)) {
            throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
        }
        return decrypted.substring(HEADER.length() + key.length());
    }
}
