/*
 * Process-wide singleton that remembers the domain of the last key pair it generated.
 * getServerPublicKey places the peer key on that curve, so it must follow generateKeyPair with the
 * matching curve. The flow is generateKeyPair, then getServerPublicKey from the server's hex
 * coordinates, then doECDH for the shared secret, which getSha256Digest can hash. padTo66Bytes and
 * toHex put coordinates into a fixed-length text form. Failures are logged and return null rather
 * than throwing.
 */
package app.themis;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.ec.CustomNamedCurves;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

import app.util.Logger;

/**
 * Elliptic-curve Diffie-Hellman helpers for the Themis key exchange: key pairs on a named curve,
 * the server's public key from its hex coordinates, the shared secret and its SHA-256 digest.
 */
public class EcdhKeyHelper
{
	private static final String TAG = "OM.EcdhKeyHelper";

	/**
	 * Created lazily under the class lock in getInstance, so every caller shares one instance and
	 * its domain field.
	 */
	private static EcdhKeyHelper instance;

	private static final char[] HEX = "0123456789ABCDEF".toCharArray(); // as HexCodec, which stores the key

	/** Byte length of a P-521 coordinate, ceil(521 / 8). */
	private static final int COORDINATE_LENGTH = 66;

	/**
	 * Null until the first generateKeyPair and replaced by every later call, so it always holds
	 * the most recent curve.
	 */
	private ECDomainParameters domain;

	public static synchronized EcdhKeyHelper getInstance()
	{
		if (instance == null)
			instance = new EcdhKeyHelper();
		return instance;
	}

	private ECDomainParameters getDomain(String curveName)
	{
		// For an unknown curve name getByName returns null, and the next line then throws a
		// NullPointerException, which generateKeyPair does not catch.
		X9ECParameters params = CustomNamedCurves.getByName(curveName);
		return new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH(), params.getSeed());
	}

	public AsymmetricCipherKeyPair generateKeyPair(String curveName)
	{
		domain = getDomain(curveName);
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		// Each pair is drawn with a new SecureRandom on the chosen domain.
		generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
		return generator.generateKeyPair();
	}

	/**
	 * Builds the peer's public key on the curve of the last generated key pair (P-521 when none
	 * was made) from its hex coordinates.
	 */
	public ECPublicKeyParameters getServerPublicKey(String hexX, String hexY)
	{
		try
		{
			ECDomainParameters params = domain != null ? domain : getDomain("P-521");
			// Radix 16 accepts either letter case; a string that is not hex throws
			// NumberFormatException, which the catch below turns into a null result.
			BigInteger x = new BigInteger(hexX, 16);
			BigInteger y = new BigInteger(hexY, 16);
			return new ECPublicKeyParameters(params.getCurve().createPoint(x, y), params);
		}
		catch (Exception e)
		{
			Logger.error(TAG, "invalid server key: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Shared secret of the ECDH agreement, or null when the keys do not fit together.
	 */
	public byte[] doECDH(CipherParameters privateKey, ECPublicKeyParameters publicKey)
	{
		if (privateKey == null || publicKey == null)
			return null;
		try
		{
			ECDHBasicAgreement agreement = new ECDHBasicAgreement();
			agreement.init(privateKey);
			// toByteArray gives the two's-complement form, so the length varies: leading zero
			// bytes are dropped, and a 0 sign byte is added when the top bit is set.
			return agreement.calculateAgreement(publicKey).toByteArray();
		}
		catch (Exception e)
		{
			Logger.error(TAG, "ECDH failed: ", e.getMessage());
			return null;
		}
	}

	/**
	 * SHA-256 of the data, or null when the platform has no SHA-256.
	 */
	public byte[] getSha256Digest(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/**
	 * Brings a big-endian number to 66 bytes: shorter values get leading zeros, a longer one
	 * (a sign byte from BigInteger.toByteArray) keeps its last 66 bytes.
	 */
	public static byte[] padTo66Bytes(byte[] value)
	{
		byte[] out = new byte[COORDINATE_LENGTH];
		// For example, a 67-byte input loses its first byte, while a 65-byte input is copied to
		// out[1..65] with out[0] left at 0.
		if (value.length >= COORDINATE_LENGTH)
			System.arraycopy(value, value.length - COORDINATE_LENGTH, out, 0, COORDINATE_LENGTH);
		else
			System.arraycopy(value, 0, out, COORDINATE_LENGTH - value.length, value.length);
		return out;
	}

	public static String toHex(byte[] data)
	{
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			// The shift sign-extends a negative byte, and the mask keeps only the high nibble, so
			// (byte)0xA5 gives 'A' and then '5' in uppercase.
			out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}
}
