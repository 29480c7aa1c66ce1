/*
 * Turns key bytes into a public key of the named algorithm, then encrypts short byte arrays with
 * RSA. RSAEncrypt takes a key that readPublicKey has produced.
 */
package com.ixvirio.hotspot.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import android.util.Base64;

/**
 * RSA helpers: reads a public key (DER, or PEM with its header lines) and encrypts with it.
 */
public class Crypto {

    public static PublicKey readPublicKey(String algorithm, InputStream in)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            // Reads to the end of the stream; the finally block closes it even when reading fails,
            // so the caller must not use the stream afterwards.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] der = bytes.toByteArray();
        String text = new String(der, "US-ASCII");
        // PEM is recognized by its BEGIN marker: the marker lines and all whitespace are stripped
        // before Base64 decoding. Input without the marker is taken as DER as it stands.
        if (text.contains("-----BEGIN")) {
            String body = text.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
            der = Base64.decode(body, Base64.DEFAULT);
        }
        // Expects an X.509 SubjectPublicKeyInfo structure; a bare PKCS#1 RSA key makes
        // generatePublic throw.
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(der));
    }

    public static byte[] RSAEncrypt(byte[] data, PublicKey key) throws GeneralSecurityException {
        // With PKCS#1 v1.5 padding the input can be at most the key size in bytes minus 11, e.g.
        // 245 bytes for a 2048-bit key; longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
