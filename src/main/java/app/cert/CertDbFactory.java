package app.cert;

import android.util.Log;

/**
 * The factory for the concrete certificate database implementations.
 * 
 */

public class CertDbFactory {
	
	/*
	 * Retrieve a concrete implementation of the certificate database 
	 * depending on the database version.
	 * 

     * @param version	Version of the certificate database.
     * @param row		Row number.
	 * @param issuedBy	Issued by.
	 * @param issuedTo	Issued to.
	 * @param uName		User name (optional).
	 * @param cert		Certificate to be stored.
	 * 
	 * @return Reference to the CertDb object, null if the version is not supported.
	 * 
*/
	
	public static CertDb getDb (CertDbVersion version, long row, String issuedBy, String issuedTo, String uName, byte[] cert){
		// Only VERSION_1 is built; any other version yields null, so callers must check the
		// result.
		switch (version) {
			case VERSION_1:
				Log.d ("CertDbFactory", "getDb(): Instantiating version: " + version);
				return new CertDbVersion1 (version, row, issuedBy, issuedTo, uName, cert);

			default:
				Log.d ("CertDbFactory", "getDb(): Unable to instantiate version: " + version);
				return null;
		}
	}

	/*
	 * Identifies the version of the concrete certificate database.
	 * 
	 */
	
	public enum CertDbVersion {
		VERSION_INVALID, VERSION_1
	}

}
