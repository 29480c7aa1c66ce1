/*
 * Asks for a Wi-Fi key in a custom layout with OK, Cancel and a show-key checkbox, and hands the
 * result to the host activity through WiFiKeyListener. setInfo supplies the title and secured flag
 * before the dialog is built, and OK passes them back together with the typed key. The fragment is
 * its own text watcher and click handler: typing enables OK only while the field is not empty, and
 * the checkbox switches between masked and plain text. The dialog closes only when the listener
 * callback returns true.
 */
package com.fendaTro.OpenMobile.Ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;

/**
* Dialog asking the user for the key of a Wi-Fi network<br>
*/
public class WiFiKeyDialogFragment extends MessageDialogFragment
	implements TextWatcher, View.OnKeyListener,
	           View.OnClickListener
{
    /**
     * Static, so the show-key choice carries over to later instances in the same process.
     */
    private static boolean passwordVisible;
    private EditText keyInput;
    private Button cancelButton;
    private Button btnOK;
    private CheckBox passwdCheckBox;
    private String title;
    /**
     * Set by setInfo; these plain fields are not in the arguments Bundle, so a fragment the system
     * re-creates starts with a null title and false.
     */
    private boolean secured;

    /**
     * Set in onAttach and cleared in onDestroyView.
     */
    private WiFiKeyListener listener;

    public interface WiFiKeyListener
    {
        public boolean onCancelClick();
        public boolean onWiFiKeyClickOK( String title, String wifiKey, boolean isSecured);
    }

    private Dialog buildDialog()
    {
        Activity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = context.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.wifi_key_activity, null);
        // If inflation gives no view, no inputs are wired up, and only the title is applied.
        if(view != null)
        {
            builder.setView(view);
            keyInput = (EditText) view.findViewById(R.id.WiFiKeyID);
            // This replaces the whole input type, so the transformation method set just below is
            // what masks the text.
            keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Applied before the watcher is attached, using the static flag, so a new dialog opens
            // masked or visible as last chosen.
            updatePasswordVisibility();
            keyInput.addTextChangedListener(this);
            btnOK = (Button) view.findViewById(R.id.btnWiFiKeyOk);
            // A freshly inflated field is normally empty, so OK starts disabled until
            // afterTextChanged enables it.
            if (TextUtil.isNullOrEmpty(getWiFiKey()) )
            {
            	btnOK.setEnabled(false);
            }
            else
            {
                btnOK.setEnabled(true);
            }
            
            cancelButton = (Button) view.findViewById(R.id.btnWiFiKeyCancel);
            passwdCheckBox = (CheckBox) view.findViewById(R.id.show_passwd_lbl);
            passwdCheckBox.setOnClickListener(this);
            passwdCheckBox.setChecked(passwordVisible);

            btnOK.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }
        if(!TextUtil.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }

        Dialog dialog = builder.create();
        // Outside touches no longer close the dialog; Back still can, and the inherited onPause
        // still dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;    	
    }

    /**
     * Shows or masks the key according to passwordVisible
     */
    private void updatePasswordVisibility()
    {
        // SingleLineTransformationMethod keeps the text on one line without masking it, while
        // PasswordTransformationMethod shows dots.
        keyInput.setTransformationMethod( passwordVisible ? SingleLineTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance() );
    }

    public static WiFiKeyDialogFragment newInstance() 
    {
        return new WiFiKeyDialogFragment();
    }


    @Override
    public void onAttach(Activity activity) 
    {
        try 
        {
            // Verify that the host activity implements the callback interface
            listener = (WiFiKeyListener) activity;
        } 
        catch (ClassCastException e)
        {
        	throw new ClassCastException(activity.toString() +" must implement listener");
        }
        super.onAttach(activity);
    }
    
    /**
     * The parent's onCreateDialog is not called, so no arguments are needed, and newInstance sets
     * none.
     */
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return buildDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }

    @Override 
    public boolean onKey(View v, int keyCode, KeyEvent event) 
    {
        // Returning false leaves every key event to default handling.
        return false;
    }

    @Override 
    public void afterTextChanged(Editable s)
    {
        // e.g. typing "a" enables OK, and deleting that last character disables it again.
        btnOK.setEnabled(s.length() > 0);
    }

    @Override 
    public void beforeTextChanged(CharSequence s, int start, int count,int a)
    {
    }

    
    @Override 
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public String getWiFiKey()
    {
        return keyInput.getText().toString();
    }

    public void setInfo(String title, boolean secured)
    {
    	this.title = title;
    	this.secured = secured;
    }
    
    @Override
    public void onClick(View view) 
    {
        switch(view.getId())
        {
            case R.id.btnWiFiKeyCancel:
                // The listener decides whether to close: false keeps the dialog open, for example
                // to let the user correct the key.
                if(listener.onCancelClick())
                {
                    this.dismiss();
                }
                break;

            case R.id.btnWiFiKeyOk:
                // The title and secured flag come from setInfo, not from the dialog's views.
                if(listener.onWiFiKeyClickOK(title, getWiFiKey(), secured))
                {
                    this.dismiss();
                }
                break;

            case R.id.show_passwd_lbl:
                // The checkbox state is stored in the static flag before it is applied, so later
                // dialogs start the same way.
                passwordVisible = passwdCheckBox.isChecked();
                updatePasswordVisibility();

                int keyInputLength = keyInput.length();
                // Puts the cursor after the last character once the transformation changes, e.g.
                // at position 8 for an 8-character key.
                Selection.setSelection(keyInput.getText(), keyInputLength);
                break;
        }
    }
}
