/*
 * Wraps a parsed X.509 certificate, built either from a readable .cer/.crt file or from an encoded
 * byte array, and keeps its raw bytes, source file, an optional user name and a short prefix taken
 * from the issuer name. Both constructors parse through CertificateFactory, turn parse or I/O
 * failures into RuntimeException, and derive the prefix from the issuer DN after parsing. Identity
 * comes in two forms: equals compares serial number and issuer DN, while getCertKey and match work
 * with issuer and subject DN through CertKey. Validity is judged against the current clock.
 */
package app.cert;

import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Scanner;

/**
 * A wrapper class around the X509Certificate class.
 * 
 */
public class Certificate {
	private X509Certificate certificate = null;
	private String uname = null;
	private String prefix = null;
	private byte[] bytes = null;
	private File file = null;

	private enum CertValidity {
		CERT_EXPIRED,
		CERT_VALID,
		CERT_NOT_YET_VALID,	
	};


	/**
	 * Creates a new Certificate wrapper object.
	 * 
	 * @param file to construct the  object from.
	 * @throws RuntimeException if construction fails.
	 */
	Certificate (File file) {
		logEntry ("Certificate(): ");

		// Enter
		certificate = null;
		uname = null;
		prefix = null;
		bytes = null;
		this.file = null;

		// Check if valid
		if (!Certificate.check (file)) {
			String message = "File is invalid";
			Certificate.logError ("Certificate(): ", message);			
			throw new RuntimeException("TAG: " + message);
		}

		this.file = file;

		// Construct the object
		FileInputStream fis = null;
		FileInputStream isForBytes = null;

		try {
			fis = new FileInputStream (file);
			// Two streams are opened because generateCertificate reads from the first; the second
			// feeds the raw copy kept in bytes.
			isForBytes = new FileInputStream (file);

			int length = (int)file.length();
			
			CertificateFactory cf = CertificateFactory.getInstance ("X.509");
			certificate = (X509Certificate)cf.generateCertificate (fis);
			
			bytes = new byte[length];
			// A single read into a buffer sized from file.length(); the logged count shows how
			// many bytes actually arrived.
			int actualReadLength = isForBytes.read (bytes);
			
			logDebug ("Certificate(): ", "Read: " + actualReadLength + " bytes");
			computePrefix ();
		}
		catch (FileNotFoundException f) {
			String message = "File not found: " + file.getName();
			logError ("Certificate(): ", message);			
			logError ("Certificate(): ", f.getMessage());			
			f.printStackTrace();
			// Every failure path is rethrown as an unchecked RuntimeException, so callers see one
			// exception type whatever the cause.
			throw new RuntimeException("TAG: " + message);
		}
		catch (CertificateException c) {
			String message = "getInstance()/generateCertificate() failed: " + file.getName();
			logError ("Certificate(): ", message);			
			logError ("Certificate(): ", c.getMessage());			
			c.printStackTrace();
			throw new RuntimeException("TAG: " + message);
		}
		catch (IOException i) {
			String message = "File read failed: " + file.getName();
			logError ("Certificate(): ", message);			
			logError ("Certificate(): ", i.getMessage());			
			i.printStackTrace();
			throw new RuntimeException("TAG: " + message);
		}
		finally{
			// Nothing to do upon closing inputStreams
			closeQuietly (fis);	
			// closeQuietly logs close errors instead of throwing, so an exception from the try
			// block is not replaced here.
			closeQuietly (isForBytes);
			logExit ("Certificate(): ");
		}
	}

	/**
	 * Convert a byte array (Pem Certificate) into a Certificate wrapper object.
	 * 
	 * @param pemCertificate the byte array to be converted into a certificate object.
	 * @throws RuntimeException if construction fails.
	 */
	Certificate(byte [] pemCertificate) {
		logEntry ("Certificate(byte []): ");

		// Enter
		certificate = null;
		uname = null;
		prefix = null;
		bytes = null;
		this.file = null;

		// Construct the object
		ByteArrayInputStream bais = null;

		try {
			bais = new ByteArrayInputStream(pemCertificate);

			CertificateFactory cf = CertificateFactory.getInstance ("X.509");
			certificate = (X509Certificate)cf.generateCertificate (bais);

			// The caller's array is stored as given, so getBytes returns the same reference that
			// was passed in.
			bytes = pemCertificate;
		}
		catch (CertificateException c) {
			logError ("Certificate(byte []): ", "getInstance()/generateCertificate() failed");			
			logError ("Certificate(byte []): ", c.getMessage());
			c.printStackTrace();
			throw new RuntimeException("TAG: " + "getInstance()/generateCertificate() failed");
		}
		finally{
			// Nothing to do upon closing inputStreams
			closeQuietly (bais);	
			// Runs after the stream is closed; it reads the issuer DN from the parsed certificate.
			computePrefix ();
			logExit ("Certificate(byte []): ");
		}
	}


	/**
	 * Check if a certificate file is valid and can be converted into a Certificate object.
	 * 
	 * @param file to check for validity.
	 * @return if the validity check was successful, false otherwise.
	 */
	public static boolean check (File file) {
		// Checks run in order and the first failing one sets the logged message; the extension
		// test is case sensitive, so a file named ca.CER is rejected.
		boolean status = false;
		logEntry ("check(): ");
		
		String message = "File is OK";
		if (file == null) {
			message = "File is null";
		}
		else if (file.exists() != true) {
			message = "File doesn't exist";
		}
		else if (file.isFile() != true) {
			message= "Not a file";
		}
		else if (file.canRead() != true) {
			message = "File is not readable";
		}
		else if (file.getName().endsWith(".cer") != true && file.getName().endsWith(".crt") != true) {
			message = "File doesn't contain .cer/.crt extensions";
		}
		else{
			status = true;
		}
		
		logExitWith ("check(): ", message);
		
		return status;
	}

	/*
	 * Private methods
	 */

	private static void logDebug (String name, String message) {
		Logger.debug ("OM.Certificate", name + message);
	}

	private static void logEntry (String name) {
		Logger.info ("OM.Certificate", name + "Entry");
	}
	
	private static void logExit (String name) {
		Logger.info ("OM.Certificate", name + "Exit");
	}
	
	private static void logExitWith (String name, String message) {
		Logger.info ("OM.Certificate", name + "Exit: " + message);
	}
	
	private static void logError (String name, String message) {
		Logger.error ("OM.Certificate", name + message);
	}
	
	/*
	 * Checks if the attribute is the expected one ("compareTo"), case sensitive.
	 */
	private boolean isSameAttribute (String attribute, String compareTo) {
		// Equal length plus a full-length regionMatches amounts to an exact, case-sensitive match:
		// "CN" matches "CN" but not "cn" or "CNX".
		if (attribute.length() != compareTo.length()) {
			return false;
		}

		return attribute.regionMatches (0, compareTo, 0, attribute.length());
	}	
	
	/**
	 * Checks against the current time; the two caught exceptions map to EXPIRED and NOT_YET_VALID,
	 * and a normal return leaves VALID.
	 */
	private CertValidity checkValidity () {
		CertValidity validity = CertValidity.CERT_VALID;
		
		logEntry ("checkValidity(): ");
		
		try {
			certificate.checkValidity();
		}
		catch(CertificateExpiredException c) {
			validity = CertValidity.CERT_EXPIRED;
			logExitWith ("checkValidity(): ", "Cert expired");
			
		}
		catch(CertificateNotYetValidException c) {
			validity = CertValidity.CERT_NOT_YET_VALID;
			logExitWith ("checkValidity(): ", "Cert not valid yet");
		}
		
		if (validity == CertValidity.CERT_VALID) {
			logExitWith ("checkValidity(): ", "Cert valid");
		}
		
		return validity;
	}

	
	/**
	 * Null streams are skipped with a log line; close failures are logged and swallowed.
	 */
	private void closeQuietly (InputStream is) {
		if (is == null) {
			logExitWith ("close(): ", "Input stream is null");
			return;
		}
		
		try {
			is.close();
		}
		catch(IOException i) {
			logError ("close(): ", "Unable to close InputStream");
			logError ("close(): ", i.getMessage());
			i.printStackTrace();
		}
	}
	
	private String getIssuerDn () {
		return certificate.getIssuerDN().getName();
	}
	
	private BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	private String getSubjectDn() {
		return certificate.getSubjectDN().getName();
	}

	/**
	 * Splits the issuer DN on commas, then each pair on "=", strips spaces from the attribute name
	 * and records CN, OU and O values, a later pair of the same kind overwriting an earlier one.
	 * Example: issuer "CN=Root CA, OU=Ops, O=Example" yields prefix "Root CA"; with no CN it would
	 * be "Ops".
	 */
	private void computePrefix () {
		logEntry ("setPrefix(): ");

		// An empty prefix is kept as it is.
		if (prefix != null && prefix.length() == 0) {
			logExitWith ("setPrefix(): ", "Prefix: " + prefix);
			return;
		}
		
		String issuedBy = new String (getIssuerDn ());
		String cnStr = null;
		String ouStr = null;
		String oStr = null;
		
		// Use a "," delimiter to parse the "Issued by"
		Scanner pairScanner = new Scanner (issuedBy).useDelimiter (",");

		while (pairScanner.hasNext()) {
			String pair = pairScanner.next ();

			logDebug ("setPrefix(): ", "Element: " + pair);

			Scanner attributeScanner = new Scanner (pair).useDelimiter ("=");

			while (attributeScanner.hasNext()) {
				String attribute = attributeScanner.next ();

				// Remove the spaces if they exist
				attribute = attribute.replaceAll (" ", "");

				logDebug ("setPrefix(): ", "Attribute: " + attribute);

				// An attribute with no value, such as a pair without "=", ends the inner loop.
				if (!attributeScanner.hasNext ()) {
					break;
				}

				if (isSameAttribute ("CN", attribute)) {
					cnStr = attributeScanner.next ();

					logDebug ("setPrefix(): ", "Found CN= " + cnStr);
					// Breaks only the inner loop, so scanning continues with the next
					// comma-separated pair.
					break;
				}
				else if (isSameAttribute ("OU", attribute)) {
					ouStr = attributeScanner.next ();

					logDebug ("setPrefix(): ", "Found OU= " + ouStr);					
				}
				else if (isSameAttribute ("O", attribute)) {
					oStr = attributeScanner.next ();

					logDebug ("setPrefix(): ", "Found O= " + oStr);					
				}
				else {
					// Unrecognised attributes still consume their value so the scanner stays
					// aligned on name/value order.
					logDebug ("setPrefix(): ", "Skipping " + attributeScanner.next());
				}
			}

			attributeScanner.close ();
		}

		pairScanner.close ();

		// Fall back to OU, then O, then the whole issuer name.
		if (cnStr == null) {
			if (ouStr != null) {
				cnStr = ouStr;
			}
			else if (oStr != null) {
				cnStr = oStr;
			}
			else {
				// Last fallback uses the full issuer DN text unparsed.
				cnStr = getIssuerDn ();
			}
		}

		prefix = cnStr;

		// Now check for the length
		if (cnStr.length() > 64) {
			logDebug ("setPrefix(): ", "Abbreviating prefix to 64 characters");

			prefix = prefix.substring (0, 63);
		}

		logDebug ("setPrefix(): ", "Prefix: " + prefix);
		logExit ("setPrefix(): ");
	}
	
	/**
	 * Check if two Certificate objects are equal.
	 * 
	 * @param certificate is the object to be compared.
	 *   
	 * @return true if the two objects are equal, false otherwise.
	 */
	public boolean equals (Certificate certificate) {
		// If certificate is null
		if (certificate == null) {
			return false;
		}

		boolean serialNumEqual = false;
		boolean issuerDnEqual = false;

		// Two certificates count as equal when serial number and issuer DN text both match;
		// subject and validity are not compared.
		if (getSerialNumber().compareTo(certificate.getSerialNumber()) == 0) {
			serialNumEqual = true;
		}

		if (getIssuerDn().equals(certificate.getIssuerDn())) {
			issuerDnEqual = true;
		}
		
		// Both serial numbers are logged in hexadecimal together with the comparison result.
		Logger.info("OM.Certificate", "Comparing certificate serial nums, certificate#1 serial num: " + this.getSerialNumber ().toString(16) + ", certificate#2 serial num: " + certificate.getSerialNumber().toString(16) + " res = "+serialNumEqual);
		return (serialNumEqual && issuerDnEqual);
	}
	
	/**
	 * Get byte array embedded in the certificate object.
	 * 
	 * @return byte array representing the object
	 */
	public byte[] getBytes () {
		// Returns the stored array itself, not a copy.
		logDebug ("getBytes(): ", "Getting " + bytes.length + " bytes");
		return bytes;

	}
	
	public CertKey getCertKey () {
		// The CertKey constructor throws RuntimeException if either DN name is null.
		return new CertKey (getIssuerDn(), getSubjectDn());
	}

	public File getFile () {
		return file;
	}	
	
	public String getPrefix () { 
		return prefix;
	}
	
	public String getUname () {
		return uname;
	}
	
	public long getValidFromLong () {
		return certificate.getNotBefore().getTime();
	}
	
	public X509Certificate getX509Certificate () {
		return certificate;
	}
	
	public boolean isValid () {
		// Only a currently valid certificate returns true; expired and not-yet-valid both give
		// false.
		return CertValidity.CERT_VALID == checkValidity ();
	}
	
	public boolean match (CertKey certKey) {
		if (certKey == null) {
			return false;
		}
		
		// Compares issuer DN and subject DN strings with the given key via CertKey.equals.
		CertKey thisCertKey = new CertKey (getIssuerDn(), getSubjectDn());
		return thisCertKey.equals (certKey);
	}
	
	public boolean setUname (String uname) {
		// The user name can be set once; later calls return false and leave it unchanged.
		if (this.uname != null) {
			return false;
		}
		
		// Dots become spaces, so "a.b.c" is stored as "a b c".
		this.uname = uname.replace (".", " ");
		logDebug ("setUname(): ", "Setting Uname: " + this.uname);
		return true;
	}

	public String toString () {
		String text = certificate.toString();
		
		if (uname != null) {
			text += "\nUname: " + uname + "\n";
		}
		
		return text;
	}	
}
