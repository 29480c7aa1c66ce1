package app.cert;

import android.database.sqlite.SQLiteStatement;

import app.cert.CertDbFactory.CertDbVersion;

/**
 * Generic certificate database base class.
 */

public abstract class CertDb {

	/**
	 * Subclasses hide this with their own VERSION.
	 */
	static final CertDbVersion VERSION = CertDbVersion.VERSION_INVALID;

	/**
	 * The version argument is not stored.
	 */
	CertDb(CertDbVersion version) {}

	/**
	 * Bind the values of this certificate database entry to an SQLiteStatement.
	 * 
	 * @param statement	SQLiteStatement object.
	 * 
	 */

	public abstract void bind(SQLiteStatement statement);

	/**
	 *  Get the certificate associated with this certificate database entry.
	 * 	
	 *  @return Certificate associated with this certificate database entry.
	 * 
	 */

	public abstract byte[] getCert();
	
	
	public abstract  long getRow();
	public abstract String getUname();

}
