/*
 * Keeps at most one dialog on screen per helper: each show method first calls
 * removeExistingDialog, then builds a fragment, stores it in currentDialog and shows it under one
 * shared tag. removeExistingDialog dismisses the tracked dialog and also removes any fragment
 * found under that tag, which also catches a dialog left by another helper on the same
 * FragmentManager. An IllegalStateException while showing is logged, and the method still returns
 * the fragment it built.
 */
package com.fendaTro.OpenMobile.Ui.dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.Logger;

/**
* Helper for dialog management. All open dialogs can be closed when calling removeExistingDialog()<br>
*/
public class DialogHelper
{
	private FragmentManager       fragmentManager;
	private DialogFragment        currentDialog;
	/**
	 * Serves both as the fragment tag for every shown dialog and as the log tag.
	 */
	private String                dialogTag = "OM.DialogHelper";

	public DialogHelper( FragmentManager fragmentManager )
	{
		this.fragmentManager = fragmentManager;
	}

	public void removeExistingDialog()
	{
		try
		{
			// The isRemoving check skips a dialog that is already on its way out.
			if( currentDialog != null && !currentDialog.isRemoving() )
			{
				currentDialog.dismiss();
			}
			// The removal queued here is applied when the transaction is committed below; it is
			// kept off the back stack, so Back does not bring the removed dialog back.
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Remove the tagged dialog if one exists
			Fragment prevDialog = fragmentManager.findFragmentByTag( dialogTag );
			if( prevDialog != null )
			{
				transaction.remove( prevDialog );
			}
			// commit can throw once the host has saved its state; any exception here is swallowed,
			// so the show methods go on to display the new dialog.
			transaction.commit();
		}
		catch( Exception any )
		{
		}
	}

	protected DialogFragment showInvalidPinAlert( String title , String msg , boolean hasActivateLater )
	{
		try
		{
			removeExistingDialog();
			currentDialog = InvalidPinDialogFragment.newInstance( title , msg , hasActivateLater );
			// The PIN dialog is always cancellable; hasActivateLater affects only the second
			// button.
			currentDialog.setCancelable( true );
			currentDialog.show( fragmentManager , dialogTag );
		}
		catch( IllegalStateException is )
		{
			Logger.e( dialogTag , "IllegalStateException: " + is.getMessage() );
		}
		// This is returned even when show threw, so a caller can receive a fragment that never
		// appeared.
		return currentDialog;
	}

	public DialogFragment showOkAlert( String title , String message , boolean isCancelable , MessageDialogFragment.MessageLevel messageLevel )
	{
		try
		{
			removeExistingDialog();
			// The OK-only type gives a single button, and messageLevel picks its icon.
			currentDialog = MessageDialogFragment.newInstance( title , message , MessageDialogFragment.MESSAGE_DIALOG_OK_ONLY , messageLevel );
			currentDialog.setCancelable( isCancelable );
			currentDialog.show( fragmentManager , dialogTag );
		}
		catch( IllegalStateException is )
		{
			Logger.e( dialogTag , "IllegalStateException: " + is.getMessage() );
		}
		return currentDialog;
	}

	public DialogFragment showProgressMessage( String title , String message , boolean isCancelable )
	{
		try
		{
			removeExistingDialog();
			// Level NONE gives a progress dialog with no icon; isCancelable decides whether Back
			// can close the spinner.
			currentDialog = MessageDialogFragment.newInstance( title , message , MessageDialogFragment.MESSAGE_DIALOG_PROGRESS , MessageDialogFragment.MessageLevel.NONE );
			currentDialog.setCancelable( isCancelable );
			currentDialog.show( fragmentManager , dialogTag );
		}
		catch( IllegalStateException is )
		{
			Logger.e( dialogTag , "IllegalStateException: " + is.getMessage() );
		}
		return currentDialog;
	}
}
