/*
 * The constructor hashes the passphrase once into an AES key that encrypt reuses. Each encrypt
 * makes a fresh Cipher, so calls share no cipher state. digestHex is static and needs no key.
 */
package com.bralavo.internal.pack.gallery;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of strings under a key derived from a passphrase (the first 16 bytes of its
 * SHA-256), giving Base64 text; and hex SHA-256 digests.
 */
public class StringCipher {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final SecretKeySpec keySpec;

    public StringCipher(String key) {
        byte[] digest = sha256(key.getBytes(UTF8));
        // Taking 16 bytes makes this AES-128.
        byte[] aesKey = new byte[16];
        System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
        keySpec = new SecretKeySpec(aesKey, "AES");
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is wrapped unchecked instead of
            // declared.
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // PKCS5 pads to whole 16-byte blocks: 5 UTF-8 bytes become 16, which Base64 writes as
            // 24 characters. NO_WRAP keeps the output on one line.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String digestHex(String value) {
        byte[] digest = sha256(value.getBytes(UTF8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // High nibble first, in lowercase; the mask undoes sign extension, so byte 0xA3 gives
            // "a3". The result is always 64 characters.
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }
}
