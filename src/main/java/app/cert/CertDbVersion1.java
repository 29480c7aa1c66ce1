package app.cert;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.cert.CertDbFactory.CertDbVersion;
import app.util.TextUtil;

/**
 * Version 1 of the certificate database.
 * 
 */

public class CertDbVersion1 extends CertDb {
	
	private static final CertDbVersion VERSION = CertDbVersion.VERSION_1;
	/**
	 * Stays -1 unless given; bind never writes it, as the id column is autoincremented.
	 */
	private long row = -1;
	private String issuedBy = null;
	private String issuedTo = null;
	private String uname = null;
	private byte[] cert = null;


	/**
	 * Creates a new CertDbVersion1 object.
	 * 
	 * @param version	Version of this certificate database.
	 * @param row		Row number.
	 * @param issuedBy	Issued by.
	 * @param issuedTo	Issued to.
	 * @param uname		Uname associated with this certificate.
	 * @param cert		Actual certificate.
	 * 
	 */
	
	CertDbVersion1 (CertDbVersion version, long row, String issuedBy, String issuedTo, String uname, byte[] cert) {
		super (version);
		
		Log.d ("OM.CertDbVersion_1", "CertDbVersion_1()");
		this.row = row;
		this.issuedBy = issuedBy;
		this.issuedTo = issuedTo;
		this.uname = uname;
		this.cert = cert;
	}

	/**
	 * Bind the values of this certificate database entry to an SQLiteStatement.
	 * 
	 * @param statement	SQLiteStatement object.
	 * 
	 */

	public void  bind (SQLiteStatement statement) {
		// Prepare for an insert.
		Log.d("OM.CertDbVersion_1", "bind()");
		
		// Indexes 1 to 4 match the four placeholders of the insert statement in the table
		// definitions. Null strings are bound as empty because bindString rejects null.
		statement.bindString(1, TextUtil.null2Empty(getIssuedBy()));
		statement.bindString(2, TextUtil.null2Empty(getIssuedTo()));
		statement.bindString(3, TextUtil.null2Empty(getUname()));
		// The certificate is bound as is; bindBlob rejects a null array.
		statement.bindBlob(4, getCert());
	}

	/**
	 * Get the certificate associated with this certificate database entry.
	 *
	 * @return Certificate associated with this certificate database entry.
	 * 
	 */
	
	public byte[] getCert() {
		Log.d("OM.CertDbVersion_1", "getCert()");
		return cert;
	}

	/**
	 * Get the issuer name for this certificate database entry.
	 * 
	 * @return Issuer name for this certificate database entry.
	 * 
	 */

	public String getIssuedBy() {
		Log.d("OM.CertDbVersion_1", "getIssuedBy()");
		return issuedBy;
	}

	/**
	 * Get the subject name for this certificate database entry.
	 * 
	 * @return Subject name for this certificate database entry.
	 * 
	 */

	public String getIssuedTo() {
		Log.d("OM.CertDbVersion_1", "getIssuedTo()");
		return issuedTo;
	}

	/**
	 * Get the row number associated with this certificate database entry.
	 * 
	 * @return Row number associated with this certificate database entry.
	 * 
	 */

	public long getRow() {
		Log.d("OM.CertDbVersion_1", "getRow()");
		return row;
	}

	/**
	 * Get the uname associated with this certificate database entry.
	 * 
	 * @return Uname associated with this certificate database entry.
	 * 
	 */

	public String getUname() {
		Log.d("OM.CertDbVersion_1", "getUname()");
		return uname;
	}

	/**
	 * Dump the certificate database entry to string.
	 * 
	 * @return String representation of the certificate database entry.
	 * 
	 */
	public String toString () {
		// Certificate bytes are left out of the dump.
		return (
			"Row: " + row + 
			" Issued By: " + issuedBy +
			" Issued To: " + issuedTo +
			" Uname: " + uname +
			" Version: " + VERSION
		);
	}
}
