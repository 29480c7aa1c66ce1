package app.cert;

import android.content.Context;

import app.cert.CertDbFactory.CertDbVersion;

/**
 * CertRegistrationDb holds the registration certificate table.
 * 
 */

public class CertRegistrationDb extends CertificateDb {

	/**
	 * Positional entries: create, insert with four placeholders matching CertDbVersion1.bind,
	 * column list, id selection prefix, drop. The order must stay as is.
	 */
	private static String [][] tableDefinitions = {
		{
				"create table " + "om_registration_table" + " (" +
				"id " + "integer primary key autoincrement, " +
				"issued_by " + "text, " +
				"issued_to " + "text, " +
				"uname " + "text, " +
				"cert " + "blob)",

				"insert into " + "om_registration_table" + " (" +
				"issued_by, " +
				"issued_to, " +
				"uname, " +
				"cert) " +
				"values (?,?,?,?)",

				"id," +
				"issued_by," +
				"issued_to," +
				"uname," +
				"cert",
				
				"id=",

				"drop table " + "om_registration_table"
			}
	};
	
	/**
	 * Creates a new CertRegistrationDb object.
	 * 
	 * @param context	Application context.
	 * @param version	Version of this certificate database.
	 * 
	 */
	public CertRegistrationDb (Context context, CertDbVersion version) {
		super (context,  "om_registration_table", "cert_reg.db", tableDefinitions, version);
	}
}
