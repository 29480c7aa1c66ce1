/*
 * Shows a PIN error alert with a Try Again button and an optional Activate Later button from a
 * custom layout, and reports taps to the host activity through InvalidPinListener. newInstance
 * stores the title, message and activate-later flag as arguments; onCreateDialog reads them back,
 * and buildInvalidPinDialog hides the second button when the flag is false. onAttach requires the
 * host to implement the interface and throws otherwise.
 */
package com.fendaTro.OpenMobile.Ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;

public class InvalidPinDialogFragment extends MessageDialogFragment
{
	/**
	 * Assigned from the host activity in onAttach.
	 */
	public InvalidPinListener listener;

	private Dialog buildInvalidPinDialog( boolean showActivateLater )
	{
		View          dialogContent = LayoutInflater.from( getContext() ).inflate( R.layout.invalid_pin_alert , null );
		Button        btnTryAgain   = dialogContent.findViewById( R.id.btn_try_again );
		Button        activateLater = dialogContent.findViewById( R.id.btn_activate_later );
		final String  title         = getArguments().getString( "title" );
		final String  message       = getArguments().getString( "message" );
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		// An empty or null title leaves the dialog without a title bar text.
		if( !TextUtil.isNullOrEmpty( title ) )
		{
			builder.setTitle( title );
		}
		builder.setMessage( message );
		builder.setIcon( android.R.drawable.ic_dialog_alert );

		btnTryAgain.setOnClickListener( new View.OnClickListener()
		{
			@Override public void onClick( View v )
			{
				InvalidPinListener l = listener;
				// The dialog is dismissed before the host is told about the tap.
				dismiss();
				if( l != null )
				{
					listener.onClickTryAgain();
				}
			}
		} );
		if( showActivateLater )
		{
			activateLater.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					InvalidPinListener l = listener;
					dismiss();
					if( l != null )
					{
						listener.onClickActivateLater();
					}
				}
			} );
		}
		else
		{
			// GONE removes the button from the layout as well as hiding it, so Try Again keeps the
			// space.
			activateLater.setVisibility( View.GONE );
		}
		builder.setView( dialogContent );
		return builder.create();
	}

	public static MessageDialogFragment newInstance( String title , String message , boolean isActivateLaterAllowed )
	{
		InvalidPinDialogFragment adf  = new InvalidPinDialogFragment();
		Bundle                   args = new Bundle();
		args.putString( "title" , title );
		args.putString( "message" , message );
		args.putBoolean( "show_activate_later" , isActivateLaterAllowed );
		adf.setArguments( args );
		return adf;
	}

	/**
	 * The cast runs before super.onAttach, so a host that does not implement InvalidPinListener
	 * fails here with a clearer message.
	 */
	@Override public void onAttach( Activity activity )
	{
		try
		{
			// Verify that the host activity implements the callback interface
			listener = ( InvalidPinListener ) activity;
		}
		catch( ClassCastException e )
		{
			throw new ClassCastException( activity.toString() + " must implement listener" );
		}
		super.onAttach( activity );
	}

	@Override public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		// newInstance here stores no dialogType, so the parent reads 0, hits its default case and
		// returns null; that result is discarded.
		super.onCreateDialog( savedInstanceState );
		// The default of true applies only when the key is missing; newInstance always writes it.
		return buildInvalidPinDialog( getArguments().getBoolean( "show_activate_later" , true ) );
	}

	public interface InvalidPinListener
	{
		public void onClickTryAgain();

		public void onClickActivateLater();
	}
}
