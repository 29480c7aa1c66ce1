package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;

import app.cert.Certificate;
import app.cert.CertificateManager;
import app.util.DeviceIdentifier;
import app.util.Logger;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;

public class CertificateActivity extends Activity implements View.OnClickListener, AlertDialogHelper.DialogListener {
	private CertificateManager certStore;
	/**
	 * Static so a cert handed to the installer survives this Activity being recreated; while it is
	 * non-null no further install is launched, and onClick and the success path clear it first.
	 */
	private static Certificate pendingCert;
	private AlertDialogHelper securityDialog;
	private			Button			okButton;
	private			TextView messageView;



	private static void logDebug(String method, String message) {
		Logger.d("OM.CertificateActivity", method + message);
	}
	private static void logEntry(String method) {
		Logger.i("OM.CertificateActivity", method + "Entry");
	}
	private static void logEntryWithArg(String method, String argInfo) {
		Logger.i("OM.CertificateActivity", method + "Entry: " + argInfo);
	}
	private static void logExit(String method) {
		Logger.i("OM.CertificateActivity", method + "Exit");
	}
	private static void logExitWithArg(String method, String argInfo) {
		Logger.i("OM.CertificateActivity", method + "Exit: " + argInfo);
	}

	/**
	 * Passes the next certificate that needs installing to the Android
	 * activity that is responsible for the installation of Certificates.
	 * 
	 * Android requires one cert to be installed at a time, thus, the next Cert
	 * is the one picked.
	 */
	private synchronized void launchInstallIntent() {
		String methodName = "launchInstallIntent(): ";
		logEntry(methodName);
		// Guards against starting a second install while one is still waiting for its result.
		if (pendingCert != null) {
			logExitWithArg(methodName, "Cert installation outstanding");
			return;
		}

		if (CertificateManager.needToInstallCerts()) {
			pendingCert = certStore.getNextCertToInstall();
			// pendingCert stays null on this path, so a later tap on OK can try again.
			if (pendingCert == null) {
				logExitWithArg(methodName, "Unable to retrieve registered cert");
				this.finish();
				return;
			}
			javax.security.cert.X509Certificate x509Cert = null;
			try {
				// Parsing the stored bytes as X.509 first means a cert that will not parse ends
				// the Activity here rather than reaching the system installer.
				x509Cert = javax.security.cert.X509Certificate.getInstance(pendingCert.getBytes());
			} catch (CertificateException ex) {
				ex.printStackTrace();
				logExitWithArg(methodName, ex.getMessage());
				this.finish();
				return;
			}
		    Intent certInstIntent = new Intent("android.credentials.INSTALL");
			certInstIntent.setClassName(
					"com.android.certinstaller",
					"com.android.certinstaller.CertInstallerMain"
				);
			try {
				certInstIntent.putExtra("CERT", x509Cert.getEncoded());
			} catch (CertificateEncodingException ex) {
				ex.printStackTrace();
				logExitWithArg(methodName, ex.getMessage());
				finish();
				return;
			}
			certInstIntent.putExtra("name", pendingCert.getUname());
			// Request code 1 must match the case handled in onActivityResult; any other code just
			// finishes the Activity.
			startActivityForResult(certInstIntent, 1);
			logExit(methodName);
			return;
		}

		logExitWithArg(methodName, "No more registered certs");
		finish();
	}


	/**
	 * Handler to hear back results from the Android Cert Install program.
	 * If successful, will continue to launch the next Certificate installation
	 * as long as Certificates exist.
	 * 
	 * If the user cancelled, shows an install error; other failures stop
	 * this Activity.
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logEntryWithArg(
				"onActivityResult(): ", 
				"Android Version: " + DeviceIdentifier.getAndroidSdkVersion()
			);
		// A result with no pending cert cannot be recorded, so the Activity ends instead of
		// guessing which cert it was.
		if (pendingCert == null) {
			logExitWithArg("onActivityResult(): ", "Cert is somehow missing");
			finish();
			return;
		}

		switch (requestCode) {
		case 1:  // startActivityForResult was called to finish Certificate install
			if (RESULT_OK == resultCode) {
				logDebug(
						"onActivityResult(): ", 
						"Certificate installation SUCCESSFUL"
					);
				// The cert must be recorded as installed before needToInstallCerts is asked again,
				// or the same cert would be picked next.
				certStore.addInstalledCert(pendingCert);
				if (CertificateManager.needToInstallCerts()) {
					// There are more certs to install
					logDebug(
							"onActivityResult(): ", 
							"More certs to install"
						);
					// Cleared before the next launch, because launchInstallIntent returns early
					// while pendingCert is set.
					pendingCert = null;

					// RECURSE to install more certs
					launchInstallIntent();
				} 
				else {
					// No more certs to install, and this cycle was a success
					logExitWithArg(
							"onActivityResult(): ", 
							"No more certs to install"
						);
					setResult(resultCode);
					finish();
				}
			} 
			else if (resultCode == RESULT_CANCELED){
				// pending cert required so it is not null
				logDebug("onActivityResult(): ", "Certificate installation CANCELLED: " + resultCode);
				String message = String.format(
									getResources().getString(R.string.certificate_install_msg), 
									getResources().getString(R.string.entity_name)
								 );
				// pendingCert is left set on cancel, so installs stay blocked until OK is tapped,
				// which clears it and retries.
				messageView.setText(message);
				showInstallError();
			} 
			else {
				logDebug("onActivityResult(): ", "Certificate installation UNSUCCESSFUL: " + resultCode);
				// Any result other than OK or CANCELED is reported to the caller as cancelled.
				setResult(RESULT_CANCELED);
				finish();
			}
			break;

		default:
			// Not one of OUR intents
			logDebug("onActivityResult(): ", "Unknown request code: " + requestCode);
			finish();
		}

		logExit("onActivityResult(): ");
	}


	/**
	 * super is not called, so Back never closes this screen; the user has to go through the
	 * install flow.
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored while this activity is shown
		logEntry("onBackPressed(): ");
		
		logExit("onBackPressed(): ");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Setting the content view using Activity layout.
		setContentView(R.layout.certificate_activity);
		
		certStore = new CertificateManager(getApplicationContext());
		messageView = (TextView)findViewById(R.id.certificate_message);
		String message = String.format(getResources().getString(R.string.certificate_install_msg), getResources().getString(R.string.entity_name));
		messageView.setText(message);
		okButton = (Button)findViewById(R.id.btnOk);
		
		okButton.setOnClickListener(this);
		
		
		securityDialog = new AlertDialogHelper(this, this);
 		String securityMsg = String.format(getResources().getString(R.string.security_update_msg), getResources().getString(R.string.entity_name));
        securityDialog.showDialog(getString(R.string.security_update_hdr), securityMsg, true);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnOk) {
			messageView.setText("");
			// Clears any install left outstanding, for example after a cancel, so a new attempt
			// can start.
			pendingCert = null;
			launchInstallIntent();//install the cert
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(null != securityDialog) {
			securityDialog.dismiss();
		}
	    // Set to null after dismissing, so the dialog callbacks and later pauses do nothing with a
	    // stale dialog.
	    securityDialog = null;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		//close connected notification 
		((App)getApplicationContext()).closeSecurityNotification();
		//if there are no certs to install, we should avoid this activity
		if(!CertificateManager.needToInstallCerts()){
			Logger.i("OM.CertificateActivity", "No more certs to be installed");
			this.finish();
		}
	}
	
	public void showInstallError() {
		Logger.ui("OM.CertificateActivity", "showing certificate install error");
		String message = String.format(
				getResources().getString(R.string.certificate_error), 
				getResources().getString(R.string.entity_name));
		new android.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.Ok,
				new DialogInterface.OnClickListener() {
					// Empty on purpose: the dialog only informs, and the user retries with the OK
					// button.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
	}

	@Override
	public void onClickCancel() {
		AlertDialogHelper dialog = this.securityDialog;
		if(null != dialog) {
			dialog.dismiss();
			this.securityDialog = null;
		}
		
	}

	@Override
	public void onClickOk() {
		AlertDialogHelper dialog = this.securityDialog;
		if(null != dialog) {
			dialog.dismiss();
			this.securityDialog = null;
		}
	}
}
