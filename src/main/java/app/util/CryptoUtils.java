package app.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto util class that helps to decrypt messages.
 */
public final class CryptoUtils {
	/**
	 * Decrypts a Base64 encoded RSA cipher text with the given private key.
	 */
	private static String decryptRsa(String key, String encryptedString) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		PrivateKey privateKey = EncryptionUtil.getPrivateKey(key);
		// With PKCS1 padding the cipher text must be exactly one key-sized block. Longer or
		// corrupted input fails with IllegalBlockSizeException or BadPaddingException.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
		// declared here and reaches the caller's catch-all.
		byte[] dectryptVal = cipher.doFinal(Base64.decode(encryptedString, Base64.DEFAULT));
		return new String(dectryptVal);
	}

	/**
	 * Parses pairs of hex digits into bytes: for "0aff", len is 2, giving 0x0A and then 255, which
	 * byteValue turns into -1. An odd trailing digit is ignored, a non-hex pair throws
	 * NumberFormatException, and null input throws NullPointerException.
	 */
	public static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		return result;
	}
	
	/**
	 * Unobfuscate data, return raw password (string)
	 * 
	 * @param password Encrypted password
	 * @return String Raw password
	 */
	public static String unObfuscateData(String password) {

		// A 16-byte key selects AES-128.
		byte[] secret = new byte[] { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '!' };
		SecretKeySpec skeySpec = new SecretKeySpec(secret, "AES");

		// CBC requires an IV of exactly one 16-byte block.
		byte[] initialVector = new byte[] { 'I', 'V', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '!', '!' };
		IvParameterSpec iv = new IvParameterSpec(initialVector);

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			// Errors from toByte, such as NumberFormatException, end up in the final Exception
			// catch.
			byte[] decodedEncryptedData = toByte(password);
			// doFinal strips PKCS5 padding. Input that is not a multiple of 16 bytes fails with
			// IllegalBlockSizeException, and a wrong key or corrupted data usually fails with
			// BadPaddingException.
			return new String(cipher.doFinal(decodedEncryptedData));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This line is reached only after an exception, so null always means decryption failed.
		return null;

	}
	
	public static String unObfuscateDatav2(String password) {
		try {
			return decryptRsa(
							"RSA_PRIVATE_KEY_PLACEHOLDER",
							password);
		} catch (InvalidKeyException e) {
			// Every failure, including an unparsable key or bad Base64, is logged with its message
			// only and then turned into null.
			Logger.e("OM.SecureProvisionUtil", e.getMessage());
		} catch (InvalidKeySpecException e) {
			Logger.e("OM.SecureProvisionUtil", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Logger.e("OM.SecureProvisionUtil", e.getMessage());
		} catch (NoSuchPaddingException e) {
			Logger.e("OM.SecureProvisionUtil", e.getMessage());
		} catch (IllegalBlockSizeException e) {
			Logger.e("OM.SecureProvisionUtil", e.getMessage());
		} catch (BadPaddingException e) {
			Logger.e("OM.SecureProvisionUtil", e.getMessage());
		} catch (Exception e) {
			Logger.e("OM.SecureProvisionUtil", e.getMessage());
		}

		return null;
	}

}
