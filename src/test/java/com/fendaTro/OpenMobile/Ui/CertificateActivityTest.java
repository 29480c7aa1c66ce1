/*
 * Tests how CertificateManager registers certificate files and how CertificateActivity behaves
 * while one is pending. The first test registers a PEM file from the profile directory and expects
 * the certificate screen to stay open with its install message. The second test registers a
 * certificate whose issuer organisation contains a comma. The third test puts a row that holds no
 * certificate into the registration database and expects a new manager to start anyway and report
 * nothing to install. needToInstallCerts is static, so it reflects whatever registrations the last
 * manager read.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import app.cert.CertificateManager;

import com.fendaTro.OpenMobile.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A certificate that a profile brings waits for installation, and the certificate screen stays
 * open for it. (Handing it to the system installer parses it with javax.security.cert, which the
 * JDK running the tests no longer implements.)
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateActivityTest
{
	/**
	 * PEM text, written to disk as US-ASCII bytes.
	 */
	private static final String ROOT_CA = "-----BEGIN CERTIFICATE-----\n" +
			"MIIBRzCB7qADAgECAgkApkCZ/qPw4gQwCgYIKoZIzj0EAwIwFzEVMBMGA1UEAxMM\n" +
			"VGVzdCBSb290IENBMCAXDTI2MTIxNDA1NDAyMloYDzIxMjYxMTIwMDU0MDIyWjAX\n" +
			"MRUwEwYDVQQDEwxUZXN0IFJvb3QgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC\n" +
			"AAQAsNuK6hZSAZDYEtYOKZfPaVmTsOLVA+Sf+040+Yw+TJ9i5aaJX3T7qEDNWJn2\n" +
			"XzOgIdEggvD90ko4I0LLG1ipoyEwHzAdBgNVHQ4EFgQU9yqEXxiz3VWnTBFnbhtB\n" +
			"DDFmKXUwCgYIKoZIzj0EAwIDSAAwRQIgafAF0IDEiYQOn71iKZPrUjoF6kuHtJg+\n" +
			"IXfNnPAIs6oCIQCqCa1Tkr4mfe5ryg+vuwLSdL4GGlnBbbelhBv7mrauIA==\n" +
			"-----END CERTIFICATE-----\n";

	// issued by CN=Test Root CA, O="Acme, Inc": a comma inside the organisation name
	private static final String COMMA_CA = "-----BEGIN CERTIFICATE-----\n" +
			"MIIBrDCCAVOgAwIBAgIUaxxru9A0kOrLC8mfo6vjbf+jpRAwCgYIKoZIzj0EAwIw\n" +
			"KzEVMBMGA1UEAwwMVGVzdCBSb290IENBMRIwEAYDVQQKDAlBY21lLCBJbmMwIBcN\n" +
			"MjYxMjE1MDIyOTA1WhgPMjEyNjExMjEwMjI5MDVaMCsxFTATBgNVBAMMDFRlc3Qg\n" +
			"Um9vdCBDQTESMBAGA1UECgwJQWNtZSwgSW5jMFkwEwYHKoZIzj0CAQYIKoZIzj0D\n" +
			"AQcDQgAEVtRIenVDNKM/ZMkELw07+qy4RaLFkdb83SWCZr3CsWWbw8M6w3m262HC\n" +
			"D9mSV6GysNmzFz5J5CGVKYEqrF7YhaNTMFEwHQYDVR0OBBYEFDlnq/82hMEwiYdh\n" +
			"1cGl5f/gNSNoMB8GA1UdIwQYMBaAFDlnq/82hMEwiYdh1cGl5f/gNSNoMA8GA1Ud\n" +
			"EwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgR1ZC03gkWJitHqQD6t3rOPBg\n" +
			"cFHWMBKGZa/fXn5T5OgCIDnUblP0o+ZJ3Hw60goR6gSxqRrV4C7o6gt6wl2XidTX\n" +
			"-----END CERTIFICATE-----\n";

	@Test
	public void aPendingCertificateKeepsTheCertificateScreenOpen() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File profile = context.getDir("Profile", Context.MODE_PRIVATE);
		FileOutputStream out = new FileOutputStream(new File(profile, "root.crt"));
		out.write(ROOT_CA.getBytes("US-ASCII"));
		out.close();
		// Registering the directory that holds root.crt must succeed, and afterwards
		// needToInstallCerts must report pending work.
		assertTrue(new CertificateManager(context).registerCertDirForInstall(profile));
		assertTrue(CertificateManager.needToInstallCerts());

		Activity screen = Robolectric.buildActivity(CertificateActivity.class).setup().get();
		// With a certificate pending, the activity must not have called finish() during setup.
		assertFalse(screen.isFinishing());
		// The expected text is the install message formatted with the entity name.
		String expected = context.getString(R.string.certificate_install_msg, context.getString(R.string.entity_name));
		assertEquals(expected, ((TextView) screen.findViewById(R.id.certificate_message)).getText().toString());
	}

	@Test
	public void aCertificateWithACommaInItsIssuerNameIsRegisteredForInstall() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File dir = context.getDir("Certs", Context.MODE_PRIVATE);
		FileOutputStream out = new FileOutputStream(new File(dir, "acme.crt"));
		out.write(COMMA_CA.getBytes("US-ASCII"));
		out.close();
		// The issuer's organisation value contains a comma inside quotes, so the name cannot
		// simply be cut at every comma; registration must still succeed.
		assertTrue(new CertificateManager(context).registerCertDirForInstall(dir));
	}

	@Test
	public void aRegisteredEntryThatIsNoCertificateDoesNotStopTheManager() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The first manager is built so that cert_reg.db exists; OPEN_READWRITE without
		// CREATE_IF_NECESSARY fails on a missing file.
		new CertificateManager(context);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("cert_reg.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		ContentValues row = new ContentValues();
		row.put("issued_by", "CN=Test Root CA");
		row.put("issued_to", "CN=Test Root CA");
		row.put("uname", "");
		row.put("cert", "not a certificate".getBytes("US-ASCII"));
		// insert returns the new row id, or -1 on failure, so a value above zero means the row was
		// stored.
		assertTrue(db.insert("om_registration_table", null, row) > 0);
		db.close();
		// the next start reads the pending registrations again and skips the broken one
		new CertificateManager(context);
		// The unreadable entry is not counted as a certificate waiting for installation.
		assertFalse(CertificateManager.needToInstallCerts());
	}
}
