/*
 * Maps each activation outcome (progress, success, busy, connection, parameter, PIN and install
 * problems) to a dialog built from string resources and shown through the inherited DialogHelper
 * methods, so each call replaces the dialog shown before it. Several messages are format strings
 * filled with the entity name resource. Among the OK alerts, only showRegistrationSuccess can be
 * dismissed with Back or an outside touch. The PIN alerts go through showInvalidPinAlert, whose
 * fragment requires the host activity to implement InvalidPinListener.
 */
package com.fendaTro.OpenMobile.Ui.dialogs;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.fendaTro.OpenMobile.R;

/**
 * Dialog helper for Activation based operations
 */
public class ActivationDialogHelper extends DialogHelper
{
	private Context context;

	public ActivationDialogHelper( FragmentManager fragmentManager , Context ctx )
	{
		super( fragmentManager );
		context = ctx;
	}

	public void showActivateLaterMessage()
	{
		// The resource text is used as a format string with the entity name as its only argument;
		// a string without a placeholder simply ignores it.
		showOkAlert( "" , String.format( context.getResources().getString( R.string.activation_notification ) , context.getResources().getString( R.string.entity_name ) ) , false ,
		             MessageDialogFragment.MessageLevel.INFO );
	}

	public void showAlreadyActivated()
	{
		showOkAlert( "" , String.format( context.getResources().getString( R.string.client_already_activated ) , context.getResources().getString( R.string.entity_name ) ) , false ,
		             MessageDialogFragment.MessageLevel.INFO );
	}

	public void showCorruptPackage()
	{
		showOkAlert( "" , String.format( context.getResources().getString( R.string.client_package_corrupt ) , context.getResources().getString( R.string.entity_name ) ) , false ,
		             MessageDialogFragment.MessageLevel.ERROR );
	}

	public void showInstallError()
	{
		showOkAlert( context.getString( R.string.client_install_error ) , context.getString( R.string.ins_error_msg ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}

	/**
	 * isCancellable is passed on as the activate-later flag, so true shows the Activate Later
	 * button; the PIN dialog itself is cancellable in both cases.
	 */
	public void showInvalidEmailError( boolean isCancellable )
	{
		showInvalidPinAlert( context.getString( R.string.client_actv_error ) , context.getString( R.string.client_auth_invalid_email_error ) , isCancellable );
	}

	public void showInvalidParamError()
	{
		showOkAlert( context.getString( R.string.client_actv_error ) , context.getString( R.string.provision_parameters_err_msg ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}

	/**
	 * Used for activation started from a link, where the link-specific message replaces the
	 * generic PIN error.
	 */
	public void showInvalidPinAlertForUrlActivation()
	{
		showOkAlert( context.getString( R.string.client_actv_error ) , context.getString( R.string.activation_link_err_msg ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}

	/**
	 * allowActivateLater decides whether the second button is shown; when false it is hidden and
	 * only Try Again remains.
	 */
	public void showInvalidProfilePinError( boolean allowActivateLater )
	{
		showInvalidPinAlert( context.getString( R.string.client_actv_error ) , context.getString( R.string.invalid_Profile_Pin ) , allowActivateLater );
	}

	public void showLoadingProgress()
	{
		// The returned fragment is not kept, so this spinner closes only when another dialog is
		// shown or removeExistingDialog is called.
		showProgressMessage( context.getString( R.string.client_configure_state ) , context.getString( R.string.client_configure_msg ) , false );
	}

	/**
	 * isUrlFlow picks the link-specific connection message; false falls back to the generic
	 * connection error text.
	 */
	public void showNoConnectionMessage( boolean isUrlFlow )
	{
		showOkAlert( context.getString( R.string.client_conn_error ) ,
		             isUrlFlow? context.getString( R.string.activation_link_connection_err_msg ) : context.getString( R.string.conn_error_msg ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}

	/**
	 * Uses the same title and message as showLoadingProgress, but as a closable OK alert instead
	 * of a spinner.
	 */
	public void showProvisionBusy()
	{
		showOkAlert( context.getString( R.string.client_configure_state ) , context.getString( R.string.client_configure_msg ) , false , MessageDialogFragment.MessageLevel.INFO );
	}

	public void showProvisionProgress()
	{
		showProgressMessage( context.getString( R.string.client_activation ) , context.getString( R.string.client_auth_init_state ) , false );
	}

	public void showRegistrationSuccess()
	{
		// The true flag lets Back or an outside touch close this alert, unlike every other OK
		// alert here.
		showOkAlert( context.getString( R.string.client_activation ) , context.getString( R.string.acc_service_successful ) , true , MessageDialogFragment.MessageLevel.INFO );
	}

	public void showServerError()
	{
		showOkAlert( context.getString( R.string.default_activation_err_title ) , context.getString( R.string.default_activation_err_msg ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}
}
