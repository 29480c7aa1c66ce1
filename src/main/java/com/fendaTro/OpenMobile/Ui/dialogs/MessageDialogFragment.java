/*
 * Builds one of three dialog shapes from arguments packed by newInstance: an OK alert, an
 * OK/Cancel alert or an indeterminate spinner. onCreateDialog reads title, message, type and level
 * back from the Bundle, so the dialog can be rebuilt when the fragment is re-created, and the
 * level picks the icon. Button taps go to OkListener and CancelListener when these are set;
 * otherwise the buttons dismiss the fragment. onPause dismisses the dialog, so neither this class
 * nor its subclasses stay open once the host pauses.
 */
package com.fendaTro.OpenMobile.Ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;

/**
* Message Dialog to alert users about task completion or errors<br>
*<div>Alert Types:

*<li>Ok</li>
*<li>Ok / Cancel</li>
*<li>Progress Spinner</li>
*<div/>
*/
public class MessageDialogFragment extends DialogFragment
{
    /**
     * Type codes read in onCreateDialog: 1 (which has no constant) gives OK/Cancel, and any other
     * unlisted value makes onCreateDialog return null.
     */
    public static final int MESSAGE_DIALOG_OK_ONLY = 2;
    public static final int MESSAGE_DIALOG_PROGRESS = 3;

    public enum MessageLevel
    {
        NONE, INFO, ERROR
    }

    /**
     * When non-null, an OK tap calls onClickOk instead of the fragment's dismiss().
     */
    private OkListener okListener;
    private CancelListener cancelListener;

    private Dialog buildOkCancelDialog(String title, String message, MessageLevel messageLevel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtil.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // messageLevel must not be null, because a switch on a null enum throws
        // NullPointerException; NONE falls to the default and shows no icon.
        switch (messageLevel)
        {
            case INFO:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case ERROR:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            default:
                break;
        }
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (MessageDialogFragment.this.okListener == null)
                {
                    MessageDialogFragment.this.dismiss();
                }
                else
                {
                    MessageDialogFragment.this.okListener.onClickOk();
                }
            }
        }
        );

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Without a CancelListener, Cancel simply dismisses the fragment.
                if (cancelListener == null)
                {
                    dismiss();
                }
                else
                {
                    cancelListener.onClickCancel();
                }
            }
        }
        );
        return builder.create();
    }

    private Dialog buildOkDialog(String title, String message, MessageLevel messageLevel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtil.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        switch (messageLevel)
        {
            case INFO:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case ERROR:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            default:
                break;
        }
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (MessageDialogFragment.this.okListener == null)
                {
                    MessageDialogFragment.this.dismiss();
                }
                else
                {
                    MessageDialogFragment.this.okListener.onClickOk();
                }
            }
        }
        );
        return builder.create();
    }

    private Dialog buildProgressDialog(String title, String message)
    {
        ProgressDialog progress = new ProgressDialog(getActivity());
        // Unlike the alert builders, the title is set even when it is empty.
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // An indeterminate spinner shows no percentage, so callers report no progress values.
        progress.setIndeterminate(true);
        return progress;
    }

    /**
     * Instantiate a message dialog
     *
     * @param title
     *         Title for the Dialog
     * @param message
     *         Message to be displayed
     * @param dialogType
     *         indicates Ok/Cancel, Ok or ProgressDialog
     * @param messageLevel
     *         selects the icon of the Ok and Ok/Cancel dialogs
     * @return new instance of the alert dialog
     */
    public static MessageDialogFragment newInstance(String title, String message, int dialogType, MessageLevel messageLevel)
    {
        MessageDialogFragment adf = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("dialogType", dialogType);
        // The enum is stored as a Serializable and cast back in onCreateDialog.
        args.putSerializable("MessageLevel", messageLevel);
        adf.setArguments(args);
        return adf;
    }

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The two casts are separate, so the host may implement one listener, both or neither; a
        // failed cast leaves that field unchanged. A listener passed to setOkListener before
        // attaching is replaced if the host implements OkListener.
        try
        {
            // Use the host activity as listener when it implements the callback interface
            okListener = (OkListener) activity;
        }
        catch (ClassCastException e)
        {
        }
        try
        {
            // Use the host activity as listener when it implements the callback interface
            cancelListener = (CancelListener) activity;
        }
        catch (ClassCastException e)
        {
        }
        super.onAttach(activity);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        int dialogType = getArguments().getInt("dialogType");
        // A Bundle without this key returns null here, which then fails in the builders' switch.
        MessageLevel messageLevel = (MessageLevel) getArguments().getSerializable("MessageLevel");
        switch (dialogType)
        {
            case MESSAGE_DIALOG_OK_ONLY:
                return buildOkDialog(title, message, messageLevel);
            case MESSAGE_DIALOG_PROGRESS:
                return buildProgressDialog(title, message);
            // e.g. newInstance(t, m, 1, ERROR) ends here and gives an alert with an alert icon, OK
            // and Cancel.
            case 1:
                return buildOkCancelDialog(title, message, messageLevel);
            default:
                return null;
        }
    }

    @Override public void onPause()
    {
        // Dismissing in onPause closes the dialog whenever the host pauses, for example on a
        // screen change, so callers must show it again afterwards.
        setRetainInstance(false);
        dismiss();
        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    /**
     * Only the OK callback can be set from code; the Cancel callback comes only from the host
     * activity.
     */
    public void setOkListener( OkListener listener )
    {
        this.okListener = listener;
    }

    /**
     * Defines callback to hosting activity to respond to OK button-click
     */
    public interface OkListener
    {
        public void onClickOk();
    }

    /**
     * Defines callback to hosting activity to respond to Cancel button-click
     */
    public interface CancelListener
    {
        public void onClickCancel();
    }
}
