/*
 * Shows the error alerts and the verification spinner for an email migration flow, each through
 * the inherited DialogHelper methods, so every new dialog first replaces whatever this helper was
 * showing. showVerificationProgress keeps the progress fragment it gets back, so
 * dismissVerificationProgress can close exactly that dialog later; calling dismiss before any show
 * does nothing.
 */
package com.fendaTro.OpenMobile.Ui.dialogs;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.util.Logger;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.UiUtil;

/**
* Dialog helper for ACA migration
*/
public class AcaMigrationDialogHelper extends DialogHelper
{
	private Context         context;
	private String          logTag      = "OM.AcaMigrationDialogHelper";
	/**
	 * Set only by showVerificationProgress; it is not cleared after dismissal, so a second dismiss
	 * call targets the same fragment again.
	 */
	private DialogFragment  progressDialog;

	public AcaMigrationDialogHelper( FragmentManager fragmentManager , Context ctx )
	{
		super( fragmentManager );
		this.context = ctx;
	}

	public void dismissVerificationProgress()
	{
		try
		{
			if( progressDialog != null )
			{
				// dismissAllowingStateLoss lets the dismissal go through after the host has saved
				// its state, when a plain dismiss would throw.
				progressDialog.dismissAllowingStateLoss();
			}

		}
		catch( IllegalStateException is )
		{
			Logger.e( logTag , "IllegalStateException: " + is.getMessage() );
		}
	}

	public void showConnInternetError()
	{
		showOkAlert( "" , context.getString( R.string.conn_error_msg ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}

	public void showEmailVerificationFailedError()
	{
		showOkAlert( "" , context.getString( R.string.aca_email_verification_failed ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}

	public void showFavProfileNotFoundError()
	{
		// The help address is passed as a format argument and is inserted into the resource text.
		showOkAlert( "" , context.getString( R.string.aca_email_favourite_profile_not_found , UiUtil.getHelpAddress(context)) , false ,
		             MessageDialogFragment.MessageLevel.ERROR );
	}

	public void showInvalidEmailError()
	{
		showOkAlert( "" , context.getString( R.string.aca_invalid_email ) , false , MessageDialogFragment.MessageLevel.ERROR );
	}

	public void showVerificationProgress()
	{
		// The empty title is not shown, because MessageDialogFragment's progress dialog sets it as
		// is.
		progressDialog = showProgressMessage( "" , context.getString( R.string.aca_verifying ) , false );
	}
}
