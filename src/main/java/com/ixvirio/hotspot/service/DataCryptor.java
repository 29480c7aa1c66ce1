/*
 * Derives one AES key per instance from the fingerprint and uses it both ways. encrypt draws a
 * fresh 16-byte IV on every call, so the same text gives different output each time, and
 * decryptToString splits that IV back off the front. Neither method throws; both return null
 * instead, so callers must treat null as "no data".
 */
package com.ixvirio.hotspot.service;

import android.util.Base64;

import com.ixvirio.hotspot.core.Hotspot;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the connection history's location data with AES under a key made from the client's
 * fingerprint; text is Base64 of a random IV followed by the cipher text. A different fingerprint
 * cannot read what another one wrote.
 */
public class DataCryptor {

    private static final String TAG = "DataCryptor";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Equals the AES block size, which CBC requires of its IV.
     */
    private static final int IV_LENGTH = 16;

    private SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    public DataCryptor(String fingerPrint) {
        try {
            // The first 16 bytes of the SHA-256 digest make a 128-bit AES key, and the same
            // fingerprint always yields the same key, so data written earlier stays readable. On
            // failure mKey stays null and every later call returns null.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(fingerPrint.getBytes(UTF8));
            byte[] key = new byte[16];
            System.arraycopy(digest, 0, key, 0, key.length);
            mKey = new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "key setup failed: " + e);
            mKey = null;
        }
    }

    public boolean isInitalized() {
        return mKey != null;
    }

    /** The encrypted form of the text, or null for null or on failure. */
    public String encrypt(String clearText) {
        if (clearText == null || mKey == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(clearText.getBytes(UTF8));
            // The layout is IV, then cipher text. A 5-byte text pads to one 16-byte block, which
            // gives 32 bytes and 44 Base64 characters.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    /** The clear text, or null for null, for text of another key, or on failure. */
    public String decryptToString(String encrypted) {
        if (encrypted == null || mKey == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // Input no longer than the IV holds no cipher text to decrypt.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
