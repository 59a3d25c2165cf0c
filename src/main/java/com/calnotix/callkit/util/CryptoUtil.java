/*
 * Static helpers for MD5 hashes, RSA encryption with a supplied public key, and AES encryption
 * with a built-in key. MD5 results go through hex, and ciphertexts come back as base64 text
 * without line breaks. Security exceptions become IllegalStateException, except in decrypt, which
 * returns null.
 */
package com.calnotix.callkit.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes (MD5 as lower-case hex), the RSA request signature, and the AES encryption of the call
 * kit's call and gift requests.
 */
public class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] CALL_KEY = "cK7#pL2q!vX9zR4m".getBytes(UTF8);
    /**
     * PKCS#1 padding leaves 117 bytes of a 1024-bit block for data; longer data is split.
     */
    private static final int RSA_BLOCK = 117;

    public static String hashString(String text) {
        // The text is hashed as UTF-8, so equal strings give equal hashes on any device.
        return hex(md5().digest(text.getBytes(UTF8)));
    }

    /**
     * The hash of everything the stream holds; null when it can't be read. The stream is closed.
     */
    public static String hashStream(InputStream in) {
        MessageDigest digest = md5();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return hex(digest.digest());
    }

    /**
     * Encrypts data with the public key given as the base64 text of an X.509 key, and returns the
     * result as base64 text.
     */
    public static String rsaEncrypt(byte[] data, byte[] keyBase64Text) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(keyBase64Text, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // For 300 bytes the chunks are 117, 117 and 66. Each chunk is encrypted on its own and
            // the blocks are joined, so a 1024-bit key gives 3 × 128 = 384 bytes before base64.
            for (int offset = 0; offset < data.length; offset += RSA_BLOCK) {
                out.write(cipher.doFinal(data, offset, Math.min(RSA_BLOCK, data.length - offset)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            // The exception is rethrown unchecked, so a bad key or cipher error stops the caller
            // instead of producing a value.
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String text) {
        try {
            return Base64.encodeToString(callCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the text is not something encrypt made.
     */
    public static String decrypt(String text) {
        try {
            // Base64.DEFAULT also accepts text with line breaks; bad base64, bad padding or a null
            // text all end in the catch.
            return new String(callCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    private static Cipher callCipher(int mode) throws GeneralSecurityException {
        // A Cipher holds state between init and doFinal, so each call gets its own.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(CALL_KEY, "AES"));
        return cipher;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x gives two lower-case hex digits for every byte, negative ones included: -1
            // becomes ff and 10 becomes 0a, so a 16-byte MD5 digest gives 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
