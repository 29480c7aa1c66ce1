/*
 * Encrypts and decrypts with one AES key held in the instance, either freshly generated at 128
 * bits or supplied by the caller. The String methods convert text with the platform default
 * charset and carry ciphertext as hex through HexCodec. A null secretKey marks a failed setup,
 * after which every encrypt and decrypt returns null. Cryptographic failures are logged and also
 * yield null.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SharedKeyCrypto {
    private Cipher cipher;
    private byte[] secretKey;
    private SecretKeySpec keySpec;

    public SharedKeyCrypto() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            SecretKey key = keyGen.generateKey();
            secretKey = key.getEncoded();
            keySpec = new SecretKeySpec(secretKey, "AES");
            cipher = Cipher.getInstance("AES");
        } catch (Exception e) {
            Logger.e("OM.SharedKeyCrypto", "SharedKeyCryto() failed " + e.getMessage());
            secretKey = null;
        }
    }

    public SharedKeyCrypto(byte[] key) {
        secretKey = key;
        // The caller's array is kept by reference. SecretKeySpec is built outside the try, so a
        // key it rejects, such as a null or empty array, throws from this constructor instead of
        // being logged.
        keySpec = new SecretKeySpec(secretKey, "AES");
        try {
            cipher = Cipher.getInstance("AES");
        } catch (Exception e) {
            Logger.e("OM.SharedKeyCrypto", "SharedKeyCryto(byte []) failed " + e.getMessage());
            secretKey = null;
        }
    }

    public String decrypt(String cipherText) {
        // Text that is not valid hex decodes to null and is passed on to the byte version
        // unchanged.
        byte[] decryptedData = decrypt(HexCodec.decode(cipherText));
        return decryptedData != null ? new String(decryptedData) : null;
    }

    public byte[] decrypt(byte[] cipherText) {

        if (secretKey == null) {
            return null;
        }

        byte[] decryptedData = null;
        try {
            // The cipher is re-initialized on every call because the same Cipher object serves
            // both directions.
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decryptedData = cipher.doFinal(cipherText);
        } catch (Exception e) {
            Logger.e("OM.SharedKeyCrypto", e.getMessage());
        }

        return decryptedData;
    }

    public String encrypt(String plainText) {
        byte[] encryptedData = encrypt(plainText.getBytes());
        return encryptedData != null ? HexCodec.encode(encryptedData) : null;
    }

    public byte[] encrypt(byte[] inputText) {

        if (secretKey == null) {
            return null;
        }

        byte[] encryptedData = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            encryptedData = cipher.doFinal(inputText);
        } catch (Exception e) {
            Logger.e("OM.SharedKeyCrypto", e.getMessage());
        }

        return encryptedData;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }
}
