package app.cert;

import android.util.Log;

import java.util.Scanner;

/**
 * This class encapsulates the key of a certificate.  The key is a combination of 
 * "Issued By" and "Issued To" fields of the Certificate.
 * 
 */
public class CertKey {
	public String issuedBy = null;
	public String issuedTo = null;

	/**
	 * Create a new CertKey object given a canonical string representation of a key.
	 * 
	 * @param canonical a string representation of a key.
	 * @throws RuntimeException if the canonical string is not as expected.
	 */
	public CertKey(String canonical) {
		
		if (canonical == null) {
			Log.d ("OM.CertKey", "CertKey(canonical): String is null");
			throw new RuntimeException ("CertKey(): Invalid args");
		}
		
		Log.d ("OM.CertKey", "CertKey(canonical): Input: " + canonical);
		
		// Splits on the same delimiter toCanonicalString writes; exactly two tokens are required.
		Scanner s = new Scanner (canonical).useDelimiter ("<__iPass_Cert_Key_Delimiter__>");
		
		// Obtain the "Issued By"
		if (s.hasNext()) {
			issuedBy = s.next();
		}
		else {
			Log.d ("OM.CertKey", "CertKey(canonical): No Issued by");
			throw new RuntimeException ("CertKey(): Invalid args");
		}
			
		// Obtain the "Issued To"
		if (s.hasNext()) {
			issuedTo = s.next();
		}
		else {
			Log.d ("OM.CertKey", "CertKey(canonical): No Issued to");
			throw new RuntimeException ("CertKey(): Invalid args");
		}
		
		// A third token makes the key invalid.
		if (s.hasNext()) {
			Log.d ("OM.CertKey", "CertKey(canonical): Extra arguments");
			throw new RuntimeException ("CertKey(): Invalid args");			
		}
	}
	
	/**
	 * Create a new CertKey object given "Issued By" and "Issued To" information about a certificate.
	 * 
	 * @param issuedBy - "Issued By" information of a certificate.
	 * @param issuedTo - "Issued To" information of a certificate.
	 * 
	 * @throws RuntimeException if "Issued By"/"Issued To" is missing.
	 */
	CertKey(String issuedBy, String issuedTo) {
		
		// Check the arguments
		if (issuedBy == null || issuedTo == null) {
			Log.d ("OM.CertKey", "CertKey(by, to): Issued by/Issued to is null");
			throw new RuntimeException ("CertKey(): Invalid args");
		}
		
		// Assign the member variables
		this.issuedBy = issuedBy;
		this.issuedTo = issuedTo;
	} 

	/**
	 * Check if two CertKey objects are equal.
	 * 
	 * @param key - the CertKey object to be compared.
	 *   
	 * @return true if the two objects are equal, false otherwise.
	 */
	public boolean equals (CertKey key) {
		
		// If key is null
		if (key == null) {
			return false;
		}

		// Case-sensitive comparison of both fields.
		return (this.issuedBy.equals(key.issuedBy) && this.issuedTo.equals(key.issuedTo));
	}

	/**
	 * Checks if two objects are equal.
	 * 
	 * @param key CertKey object to be compared.
	 *  
	 * @return true if two objects are equal, false otherwise.
	 */
	
	@Override
	public boolean equals (Object key) {
		if (key == null) {
			return false;
		}

		if (this == key) {
			return true;
		}
		
		// Exact class match, so a subclass instance is never equal.
		if (key.getClass() != CertKey.class) {
			return false;
		}
		
		return this.equals((CertKey)key);
	}
	
	/**
	 * Get the hash value for the CertKey object.
	 * 
	 * @return hash value for the CertKey object.
	 */
	@Override
    public int hashCode() {
        // Consistent with equals, since equal keys give equal concatenations; different splits
        // such as "ab"+"c" and "a"+"bc" share a hash, which only affects hashing spread.
        return (issuedBy + issuedTo).hashCode();
    }

	/**
	 * Return a canonical string representation of the CertKey object.
	 * 
	 * @return a string representation of the CertKey.
	 */
    public String toCanonicalString() {
		// Parses back through CertKey(String) as long as neither field contains the delimiter.
		return (
			issuedBy + 
			"<__iPass_Cert_Key_Delimiter__>" +
			issuedTo
		);
	}
	
    /**
	 * Return a human readable string representation of the CertKey.
	 * 
	 * @return a string representation of the CertKey.
	 */
	@Override
	public String toString () {
		return (
			"Issued By: " + issuedBy +
				"Issued To: " + issuedTo
				);
	}
}
