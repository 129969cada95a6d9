// Stand-in for the Google Play licensing library's AESObfuscator: AES under a key made from the salt, the package name and the device id.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private final SecretKeySpec mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No key for the obfuscator", e);
        }
    }

    // The value is bound to its key, so a value stored under another key does not read back.
    String obfuscate(String original, String key) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] text = cipher.doFinal((key + "\n" + original).getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_SIZE + text.length);
            System.arraycopy(text, 0, out, IV_SIZE, text.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Obfuscation failed", e);
        }
    }

    // null when nothing is stored or the stored text does not decode under this key.
    String unobfuscate(String obfuscated, String key) {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
            if (in.length <= IV_SIZE) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_SIZE));
            String text = new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), StandardCharsets.UTF_8);
            String prefix = key + "\n";
            return text.startsWith(prefix) ? text.substring(prefix.length()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
