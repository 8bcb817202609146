// Stand-in for the maker's common library (com.tallarix.common), written from its callers in this project.
package com.tallarix.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM encryption of text under a key derived from a password with PBKDF2 (HmacSHA256). The
 * encrypted form is the Base64 text of a 12-byte IV followed by the cipher text.
 */
public class EncryptionUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionUtils() { }

    public static SecretKeySpec createSecretKey(char[] password, byte[] salt, int iterationCount, int keyLength)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, iterationCount, keyLength)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    public static String encrypt(String text, SecretKeySpec key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length)
                .put(iv).put(cipherText).array());
    }

    /**
     * @throws GeneralSecurityException if the key is wrong or the text was altered
     * @throws IllegalArgumentException if the text is not Base64 or too short to hold an IV
     */
    public static String getDecryptedString(String encrypted, SecretKeySpec key) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encrypted);
        if (data.length < IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted text too short.");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
