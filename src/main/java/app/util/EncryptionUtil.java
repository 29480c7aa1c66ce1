/*
 * Holds crypto helpers around static state that init sets: the context used to derive a
 * device-based key, and an RSA key pair kept as Base64 strings. Log messages are encrypted with
 * AES/CBC, using a key taken from the secured device id and fixed IV bytes. Separately, callers
 * can create a Base64 AES key, unwrap an RSA-encrypted AES key with a PKCS#8 private key, and
 * encrypt or decrypt data with AES. init must run first, or the key getters return null. Most
 * failures are caught, and null is returned.
 */
package app.util;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {

    private static Context context;
    private static String publicKey;

    private static String privateKey;

    /**
     * Any failure, including a null message or a key of the wrong length, is logged, and null is
     * returned. The message is encoded with the platform default charset, and the output is Base64
     * with NO_WRAP, so unlike the other methods here it has no line breaks.
     */
    private static String encryptAES(byte[] keyBytes, byte[] ivBytes, String message) {
        String encryptedString = null;
        try {
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            byte[] encryptedStringBytes = cipher.doFinal(message.getBytes());
            encryptedString = Base64.encodeToString(encryptedStringBytes, Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (NoSuchPaddingException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (InvalidKeyException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (IllegalBlockSizeException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (BadPaddingException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (NullPointerException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        } catch (Exception ex) {
            Logger.info("EncryptionUtil", ex.getMessage());
        }

        return encryptedString;
    }

    /**
     * Each call replaces both static strings. For RSA keys from the JCA, getEncoded gives PKCS#8
     * for the private key and X.509 for the public one. Base64.DEFAULT inserts line breaks, which
     * the DEFAULT decoding in getPrivateKey(String) accepts.
     */
    private static void generateRsaKeyPair() throws NoSuchAlgorithmException {

        // generate a RSA public/private key pair
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        final int key_size = 2048;
        keyPairGenerator.initialize(key_size);

        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PrivateKey prvKey = keyPair.getPrivate();
        PublicKey pubKey = keyPair.getPublic();

        byte[] privKey = prvKey.getEncoded();
        byte[] pubkey = pubKey.getEncoded();

        privateKey = Base64.encodeToString(privKey, Base64.DEFAULT);
        publicKey = Base64.encodeToString(pubkey, Base64.DEFAULT);

    }

    // device ID is used as key
    private static byte[] getDeviceIdKey() {
        String deviceIdKey = "";
        try {
            // When the id is null, or shorter than 16 characters (substring throws and is logged),
            // the key stays empty. SecretKeySpec then rejects it, and encryptAES returns null.
            if (DeviceIdentifier.getSecuredDeviceId(context) != null) {
                // Sixteen single-byte characters give the 16 key bytes that AES-128 needs.
                deviceIdKey = DeviceIdentifier.getSecuredDeviceId(context).substring(0, 16);
            }
        } catch (IndexOutOfBoundsException e) {
            Logger.error("EncryptionUtil", e.getMessage());
        } catch (Exception e) {
            Logger.error("EncryptionUtil", e.getMessage());
        }

        return deviceIdKey.getBytes();
    }

    private static byte[] getIvBytes() {

        byte[] ivBytes = null;
        try {

            // CBC needs exactly 16 IV bytes, and this constant has 16 characters.
            String iv = "3260S3cureforsal";
            ivBytes = iv.getBytes();
        } catch (IndexOutOfBoundsException e) {
            Logger.error("EncryptionUtil", e.getMessage());
        } catch (Exception e) {
            Logger.error("EncryptionUtil", e.getMessage());
        }
        return ivBytes;
    }

    /**
     * Expects Base64 PKCS#1 v1.5 RSA ciphertext and a Base64 PKCS#8 private key, such as
     * getPrivateKey() returns. With a 2048-bit key, the ciphertext is 256 bytes. Any failure
     * prints a stack trace and returns null.
     */
    public static byte[] decryptAESKey(String encryptedAESKey, String privateKeyStr) {

        byte[] aesKey = null;
        PrivateKey privateKey = null;
        byte[] encryptedKey = null;
        try {
            privateKey = getPrivateKey(privateKeyStr);
            encryptedKey = Base64.decode(encryptedAESKey, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            aesKey = cipher.doFinal(encryptedKey);
        }  catch (Exception e) {
            e.printStackTrace();
        }

        return aesKey;
    }

    public static String decryptDataUsingAES(byte[] aesKeyBytes, String dataToDecrypt) {

        String decryptedData = null;
        // This is built outside the try, so a null or empty key array throws
        // IllegalArgumentException to the caller instead of returning null.
        SecretKeySpec skeySpec = new SecretKeySpec(aesKeyBytes, "AES");
        try {
            // The mode is named explicitly and takes no IV, so raw key bytes such as decryptAESKey
            // returns are all it needs. The plaintext is rebuilt with the default charset.
            Cipher ciphers = Cipher.getInstance("AES/ECB/PKCS5Padding");
            ciphers.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decryptedDataBytes = ciphers.doFinal(Base64.decode(dataToDecrypt, Base64.DEFAULT));
            decryptedData = new String(decryptedDataBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;
    }

    public static String encryptDataUsingAES(String aesKey, String dataToencrypt) {
        String encryptedData = null;
        // The Base64 decoding and the SecretKeySpec sit outside the try, so a malformed or empty
        // key string throws to the caller.
        byte[] decodedKey = Base64.decode(aesKey, Base64.DEFAULT);

        SecretKeySpec skeySpec = new SecretKeySpec(decodedKey, "AES");
        Cipher cipher;
        try {
            // Plain "AES" leaves the mode and padding to the provider defaults, while
            // decryptDataUsingAES names them, so the two pair up only where those match.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encryptedDataBytes = cipher.doFinal(dataToencrypt.getBytes());
            encryptedData = Base64.encodeToString(encryptedDataBytes, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedData;
    }

    /*
     * This method is used to encrypt log message strings.
     */
    public static String encryptLogUsingAESWithPasswordIV(String message) {
        return encryptAES(getDeviceIdKey(), getIvBytes(), message);
    }

    /**
     * 128 bits give 16 bytes, which Base64.DEFAULT turns into 24 characters (ending in "==") plus
     * a trailing newline.
     */
    public static String getAESKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        final int keySize = 128;
        keyGenerator.init(keySize);
        Key generateKey = keyGenerator.generateKey();
        byte[] key = generateKey.getEncoded();
        return Base64.encodeToString(key, Base64.DEFAULT);
    }

    /**
     * This is null until init has generated a key pair.
     */
    public static String getPrivateKey() {
        return privateKey;
    }

    /**
     * Bad Base64 throws IllegalArgumentException, a bad key spec throws InvalidKeySpecException,
     * and a null argument throws NullPointerException; none of these are caught here.
     */
    public static PrivateKey getPrivateKey(final String base64pvtKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] decodedKey = Base64.decode(base64pvtKey.getBytes(), Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
        return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
    }

    public static String getPublicKey() {
        return publicKey;
    }

    /**
     * The context is stored before key generation, so it is kept even if RSA is unavailable.
     * Calling init again replaces the key pair, so any public key handed out earlier no longer
     * pairs with getPrivateKey().
     */
    public static void init(Context con) {
        try {
            context = con;
            generateRsaKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Logger.error("", "NoSuchAlgorithmException: " + e.getMessage());
        }

    }
}
