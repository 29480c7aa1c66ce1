/*
 * Shows the account form and persists or verifies the prefix, username, domain and password that
 * the user enters. On create, refreshFields fills each view from the accounts configuration and
 * stored preferences, and removes views that the configuration hides. On resume, text watchers and
 * event receivers are attached so that any edit reveals the save button. Clicking it compares the
 * form with the stored values, then either saves and finishes, or saves and starts an online check
 * whose result arrives through AuthCheckedReceiver or AcaMigrationResponseReceiver. Listeners
 * share domain state through selectedDomain, selectedDomainIndex, suppressSelection and
 * domainLocked.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.AccountChangeParams;
import app.profile.AccountsConfigParser;
import app.profile.ConfigManager;
import app.profile.ContactInfoParser;
import app.profile.UserPref;
import app.util.CoreUtil;
import app.util.CredentialUtil;
import app.util.Logger;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.CredentialsValidator;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.Ui.dialogs.DialogHelper;
import com.fendaTro.OpenMobile.Ui.dialogs.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.notifications.ContentItem;
import com.fendaTro.OpenMobile.Ui.notifications.DismissListener;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationKey;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationType;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notifications.Response2;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aca.AcaRequestType;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMDomainATUsernameEvent;
import com.sollevel.events.OMVerifyAccountEvent;

import java.util.ArrayList;

import static app.util.TextUtil.isNullOrEmpty;

/**
 * Lets the user view and edit the account credentials (prefix, username, domain and password).
 */
public class AccountActivity extends BaseActivity implements View.OnKeyListener, View.OnClickListener
{
    private static final String TAG="OM.AccountActivity";
    private EditText prefixEdit;
    private RobotoTextView prefixLabel;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private RobotoTextView accountDescriptionLabel;
    private Spinner noEditDomainSpinner;
    private EditText domainEdit;
    private Spinner editDomainSpinner;
    private Button saveButton;
    private RobotoTextView domainLabel;

    /**
     * Recreated on every resume, and unsubscribed on pause through unsubscribeConnectivity.
     */
    private ConnectivityReceiver connectivityReceiver;
    private LinearLayout clientLayout;

    private RobotoTextView usernameLabel;
    private RobotoTextView passwordLabel;
    /**
     * Value picked in the non-editable domain spinner. getDomain returns it only while that
     * spinner is still attached to spinnerLayout.
     */
    private String selectedDomain = "";
    /**
     * Spinner position last chosen in the editable domain spinner. -1 means no position is
     * remembered, which is why DomainTouchListener resets it when it swaps the adapter back.
     */
    private int selectedDomainIndex = -1;
    /**
     * Set by setupDomain when the stored domain is missing from the configured list.
     * DomainTouchListener then ignores one selection callback, so the stored text in domainEdit is
     * not replaced by a list entry.
     */
    private boolean suppressSelection = false;

    private DialogHelper dialogHelper = new DialogHelper(getSupportFragmentManager());
    private RelativeLayout spinnerLayout;
    /**
     * Launch origin read from the ACCOUNT_LAUNCHED extra. collectCredentialChanges maps 1, 2 and 3
     * to an Origin, and any other value, including the 0 read when the extra is absent, stays
     * SETTINGS.
     */
    private int launchedFrom;
    /**
     * Progress dialog shown while a check runs. It is dismissed by AuthCheckedReceiver or
     * showFinishDialog and may be null if no check was started.
     */
    private DialogFragment progressDialog;

    //AcaMigration specific
    private RobotoTextView acaMigrationDescLabel;
    /**
     * True when the activity was launched with the aca_roam_user_migration extra. It switches the
     * save button to the verify label and routes clicks to an aca retry request instead of a plain
     * account check.
     */
    private boolean acaMigration;

    private RobotoTextView helpLabel;
    private RobotoTextView nameLabel;
    private RobotoTextView companyLabel;
    private RobotoTextView emailLabel;
    private RobotoTextView phoneLabel;
    private RobotoTextView urlLabel;
    private RobotoTextView helpDescLabel;


    private ViewTextWatcher usernameWatcher; /* Looking for _ANY_ change to the Username.*/
    private ViewTextWatcher passwordWatcher; /* Looking for _ANY_ change to the Password.*/
    private ViewTextWatcher domainWatcher;
    private ViewTextWatcher prefixWatcher;
    /**
     * When true, edits to domainEdit reveal the save button if they differ from the stored domain.
     * onResume sets it from allowModifyDomain, and any touch on the domain field or spinner sets
     * it to true.
     */
    private boolean domainLocked;
    /**
     * Subscribed in onResume and unsubscribed in onStop, so a check result can still be handled
     * while the activity is paused but not stopped.
     */
    private AuthCheckedReceiver authCheckedReceiver;

    /**
     * Receives the outcome of the verification that onClick broadcasts, and turns it into a finish
     * dialog or a retry dialog.
     */
    private class AuthCheckedReceiver extends OMEventReceiver<OMAuthCheckedEvent>
    {
        @Override
        public void onEvent(OMAuthCheckedEvent data)
        {
            // A late check produces a dialog without Cancel when credentials are rejected, and
            // produces no dialog at all when they could not be checked.
            boolean latecheck = data.isLateCheck();
            if (data.isCredentialsChecked())
            {
                // The event only says whether a check happened. The actual outcome is read from
                // the stored auth check result, and only the exact text AUTHENTICATED counts as
                // success.
                String result = UserPref.getInstance(getApplicationContext()).getAuthCheckResult();
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (result.equals("AUTHENTICATED"))
                {
                    String msg = String.format(getString(R.string.check_credentials_positive), getString(R.string.entity_name));
                    showFinishDialog("", msg);
                }
                else
                {
                    if (latecheck)
                    {
                        showOptionDialog("", getString(R.string.check_credentials_late_negative), false);
                    }
                    else
                    {
                        showOptionDialog("", getString(R.string.check_credentials_negative), true);
                    }
                }
            }
            else
            {
                // Unresolved early check: tell the user the state is unknown and close the screen
                // once they accept.
                if (!latecheck)
                {
                    String msg = getString(R.string.check_credentials_unresolved);
                    showFinishDialog("", msg);
                }
            }
        }
    }

    /**
     * Shows a message with an OK button and closes the activity once it is accepted.
     */
    private void showFinishDialog(String title, String msg)
    {
        // Covers paths where a progress dialog is still open, such as an aca failure response.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // Every path through this dialog clears the incorrect-credentials flag before the user
        // answers.
        UserPref.getInstance(getApplicationContext()).setCredentialsAreIncorrect(false);
        NotificationKey key = new NotificationKey("ID");
        NotificationBuilder nb = new NotificationBuilder(key, NotificationType.Dialog);
        nb.addMessage(new ContentItem(msg));
        nb.addButton(new Response2(Response2.ResponseType.Accept, R.string.Ok));
        NotificationsManager nmgr = NotificationsManager.getInstance();
        // The activity closes only on Accept. Any other response leaves it open.
        nmgr.postNotification(nb, new DismissListener()
        {
            @Override
            public void onNotificationDismissed(Response2 response)
            {
                switch (response.getType())
                {
                    case Accept:
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Used after a failed check. Accept keeps the form open so the user can edit again. With
     * showCancel, Reject keeps the entered credentials anyway and closes the screen.
     */
    private void showOptionDialog(String title, String msg, boolean showCancel)
    {
        NotificationKey key = new NotificationKey("ID");
        NotificationBuilder nb = new NotificationBuilder(key, NotificationType.Dialog);
        nb.addMessage(new ContentItem(msg));
        nb.addButton(new Response2(Response2.ResponseType.Accept, R.string.Ok));
        if (showCancel)
        {
            nb.addButton(new Response2(Response2.ResponseType.Reject, R.string.Cancel));
        }
        NotificationsManager nmgr = NotificationsManager.getInstance();
        nmgr.postNotification(nb, new DismissListener()
        {
            @Override
            public void onNotificationDismissed(Response2 response)
            {
                switch (response.getType())
                {
                    case Accept:
                        break;
                    // Reject saves through the no-argument saveCredentials, marks the credentials
                    // as incorrect and finishes, so the user leaves with credentials known to be
                    // failing.
                    case Reject:
                        CredentialsValidator.getInstance().saveCredentials();
                        UserPref.getInstance(getApplicationContext()).setCredentialsAreIncorrect(true);
                        AccountActivity.this.finish();
                        break;
                }
            }
        });
    }
    /**
     * One instance is created per input field, keyed by that field's view id. The watcher's only
     * job is to decide whether an edit should reveal the save button, plus the one-time '@'
     * warning for the username.
     */
    class ViewTextWatcher implements TextWatcher
    {
        int viewId;
        /**
         * Starts true and becomes false once the '@' alert is shown, so each watcher raises that
         * alert at most once for the life of the activity.
         */
        boolean alertShown;
        DialogHelper dialogManager;

        public ViewTextWatcher(int id)
        {
            this.viewId = id;
            alertShown = true;
            dialogManager = new DialogHelper(getSupportFragmentManager());
        }

        /**
         * Username, password and prefix edits fall through to showSaveButton. Domain edits reveal
         * the button only when the domain is locked and the text differs from the stored domain.
         * Unknown ids return without effect.
         */
        public void afterTextChanged(Editable s)
        {

            switch (viewId)
            {
                case R.id.EditTextID:
                    AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
                    if (alertShown)
                    {
                        // An '@' in the username is flagged only when a domain is configured. For
                        // example "jo@x" warns once and broadcasts OMDomainATUsernameEvent, and
                        // the save button is still revealed.
                        if (accounts.isDomainConfigured() && s.toString().contains("@"))
                        {
                            alertShown = false;
                            Logger.error(TAG, "Displaying Alert Dialog for invalid character in Username");
                            dialogManager.showOkAlert(getResources().getString(R.string.account_invalid_userName_title),
                                    getResources().getString(R.string.account_invalid_userName_msg),
                                    false,
                                    MessageDialogFragment.MessageLevel.INFO);

                            EventCenter.getInstance().broadcast(new OMDomainATUsernameEvent());
                        }
                    }
                    break;
                // Any change to these fields, even retyping the same text, reveals the save
                // button.
                case R.id.EditPrefix:
                case R.id.EditTextPass:
                    break;
                // Example: stored domain "a.com", domainLocked true and text "b.com" breaks to
                // showSaveButton. Text "a.com", or domainLocked false, returns early.
                case R.id.EditTextDomain:
                    if ((domainLocked) && (isDomainChanged(domainEdit.getText().toString())))
                        break;
                    else
                        return;
                default:
                    return;
            }
            showSaveButton();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

    }

    /**
     * Leaves the field and label untouched when no accounts configuration is available.
     */
    private void fillUsername()
    {
        AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
        if (accounts == null)
        {
            Logger.error(TAG, "Accounts is null");
            return;
        }
        // Read-only when the configuration forbids changing the username. The stored name is still
        // shown.
        usernameEdit.setEnabled(accounts.allowModifyUsername());
        String userName = UserPref.getInstance(getApplicationContext()).getUserName();
        usernameEdit.setText(userName);
        // Label precedence: localized resource value first, then the configured display text. If
        // both are empty, the layout's default label stays.
        if (!accounts.allowDefaultUserlabel())
        {
            String usrnameLabel = ConfigManager.getInstance(getApplicationContext()).getLocalize()
                    .getResourceValue(accounts.getUsernameResourceId());
            if (!isNullOrEmpty(usrnameLabel))
            {
                usernameLabel.setText(usrnameLabel);
            }
            else if (accounts.usernameDisplayText().length() > 0)
            {
                usernameLabel.setText(accounts.usernameDisplayText());
            }
        }
    }

    /**
     * Drives the non-editable domain spinner. It records the pick for getDomain and reveals the
     * save button when the pick differs from the stored domain.
     */
    private class DomainSelectionListener implements AdapterView.OnItemSelectedListener
    {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {

            selectedDomain = parent.getItemAtPosition(pos).toString();
            if (isDomainChanged(selectedDomain))
                showSaveButton();

            // The index is recorded even when the domain did not change.
            selectedDomainIndex = pos;
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        };
    }

    /**
     * Keeps the save button label in step with connectivity while the activity is resumed.
     */
    private class ConnectivityReceiver extends OMEventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent data)
        {
            if (data != null)
                updateConnectionButton(data);
        }
    }

    /**
     * Serves both as the editable spinner's selection listener and as the touch listener of that
     * spinner and of domainEdit. A spinner pick is copied into the text field, and a touch
     * rebuilds the spinner list so that a typed custom domain appears in it.
     */
    private class DomainTouchListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener
    {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            // Skips exactly one callback after setupDomain puts an unlisted stored domain into
            // domainEdit. The flag is cleared on every call, so later picks are handled normally.
            if (!suppressSelection)
            {
                String domain = parent.getItemAtPosition(pos).toString();

                // Copying the pick into domainEdit also triggers domainWatcher, which reveals the
                // save button on its own once domainLocked is true.
                domainEdit.setText(domain);

                if (isDomainChanged(domain))
                    showSaveButton();

                selectedDomainIndex = pos;
            }

            suppressSelection = false;
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }

        /**
         * Runs on every touch event. The configured list is cloned because a typed domain may be
         * inserted at its head, and that must not change the configuration's own list.
         */
        public boolean onTouch(View arg0, MotionEvent arg1)
        {
            AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
            // copy the list
            ArrayList<String> domains = (ArrayList<String>) accounts.getDomainList().clone();
            String editDomain = domainEdit.getText().toString();
            boolean refreshSpinner = false;
            ArrayAdapter<String> adapter;

            // When domain list is blank, prompt the list to user
            // otherwise update user's defined domain in the spinner
            domainLocked = true;
            // Adapter over the unmodified configured list, used whenever the spinner must fall
            // back to configured domains only.
            adapter = new ArrayAdapter<String>(AccountActivity.this, android.R.layout.simple_spinner_item,
                    accounts.getDomainList());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Compare with the domain list
            boolean found = false;
            // Case-insensitive match. With the list [a.com, b.com], typing "A.COM" counts as found
            // and nothing is inserted.
            for (String domain : domains)
            {
                if (domain.compareToIgnoreCase(editDomain) == 0)
                {
                    found = true;
                    break;
                }
            }

            if (found == false)
            {
                // Example: typed "c.com" with [a.com, b.com] gives a spinner of [c.com, a.com,
                // b.com], and refreshSpinner skips the restore step below.
                if (!isNullOrEmpty(editDomain))
                {
                    // insert the domain on the top
                    domains.add(0, editDomain);
                    ArrayAdapter<String> customDomainAdapter = new ArrayAdapter<String>(AccountActivity.this, android.R.layout.simple_spinner_item, domains);
                    customDomainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    editDomainSpinner.setAdapter(customDomainAdapter);
                    refreshSpinner = true;
                }
                else
                {
                    // Empty text: if the spinner still holds an extra custom entry (more items
                    // than the configured list), go back to the configured list and forget the
                    // remembered position, because positions shift by one.
                    SpinnerAdapter spinnerAdapter = editDomainSpinner.getAdapter();

                    if (spinnerAdapter != null)
                    {
                        if (spinnerAdapter.getCount() > domains.size())
                        {
                            editDomainSpinner.setAdapter(adapter);
                            selectedDomainIndex = -1;
                        }
                    }
                }
            }

            // No custom list was installed, so restore the text from the spinner's remembered
            // position. If that gives nothing, install the configured list, but only when the
            // spinner has no items yet.
            if (!refreshSpinner)
            {

                String drop_domain = (String) editDomainSpinner.getItemAtPosition(selectedDomainIndex);
                if (!isNullOrEmpty(drop_domain))
                {
                    domainEdit.setText(drop_domain);
                }
                else
                {
                    SpinnerAdapter spinnerAdapter = editDomainSpinner.getAdapter();

                    if (spinnerAdapter == null || spinnerAdapter.getCount() == 0)
                    {
                        editDomainSpinner.setAdapter(adapter);
                    }
                }
            }

            // Returning false lets the touch continue to normal handling, so the spinner still
            // opens and the field still gets focus.
            return false;
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Accounts with auto-assigned credentials never see this form. The activity closes before
        // any view is set up.
        super.onCreate(savedInstanceState);

        // Do not create account activity if type is AutoAssignedCredentials
        if (UserPref.getInstance(getApplicationContext()).isAutoAssignedCredentials())
        {
            Logger.error(TAG, "aca type credentials, not creating account page");
            finish();
            return;
        }

        this.setTitle(R.string.account_settings);
        setContentView(R.layout.account_activity);

        // Layout
        clientLayout = (LinearLayout) findViewById(R.id.client_layout);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
        // Labels
        prefixLabel = (RobotoTextView) findViewById(R.id.lblPrefix);
        helpLabel = (RobotoTextView)findViewById (R.id.txt_help);
        nameLabel = (RobotoTextView)findViewById (R.id.txt_individual_name);
        companyLabel = (RobotoTextView)findViewById (R.id.txt_company_name);
        emailLabel = (RobotoTextView)findViewById (R.id.txt_email);
        phoneLabel = (RobotoTextView)findViewById (R.id.txt_phone);
        urlLabel = (RobotoTextView)findViewById (R.id.txt_url);
        helpDescLabel = (RobotoTextView)findViewById (R.id.txt_help_desc);
        acaMigrationDescLabel = (RobotoTextView)findViewById (R.id.txt_aca_migration_desc);

        prefixEdit = (EditText) findViewById(R.id.EditPrefix);
        usernameLabel = (RobotoTextView) findViewById(R.id.lblusername);
        usernameEdit = (EditText) findViewById(R.id.EditTextID);
        passwordLabel = (RobotoTextView) findViewById(R.id.lblPassword);
        passwordEdit = (EditText) findViewById(R.id.EditTextPass);
        accountDescriptionLabel = (RobotoTextView) findViewById(R.id.lblAccDescription);
        domainLabel = (RobotoTextView) findViewById(R.id.lblDomain);
        domainEdit = (EditText) findViewById(R.id.EditTextDomain);
        noEditDomainSpinner = (Spinner) findViewById(R.id.spinner_domain_noedit);
        editDomainSpinner = (Spinner) findViewById(R.id.spinner_domain_edit);
        saveButton = (Button) findViewById(R.id.btnSave);

        // Lets Enter in the domain field close the soft keyboard.
        domainEdit.setOnKeyListener(this);

        DomainSelectionListener domainSelectionListener = new DomainSelectionListener();
        DomainTouchListener domainTouchListener = new DomainTouchListener();
        noEditDomainSpinner.setOnItemSelectedListener(domainSelectionListener);

        // The editable spinner uses the same listener object for selection and touch, so
        // suppressSelection and selectedDomainIndex are shared between those callbacks.
        editDomainSpinner.setOnItemSelectedListener(domainTouchListener);
        editDomainSpinner.setOnTouchListener(domainTouchListener);
        domainEdit.setOnTouchListener(domainTouchListener);

        prefixEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Watch for key changes
        usernameWatcher = new ViewTextWatcher(R.id.EditTextID);
        // Watchers are only created here. They are attached in onResume, after refreshFields has
        // set the texts, so filling the form does not reveal the save button by itself.
        passwordWatcher = new ViewTextWatcher(R.id.EditTextPass);
        domainWatcher = new ViewTextWatcher(R.id.EditTextDomain);
        prefixWatcher = new ViewTextWatcher(R.id.EditPrefix);

        // Runs before the launch extras are read, so dialogs from showCheckResult appear over a
        // filled form.
        refreshFields ();

        // Read the launch extras
        Bundle bundle = getIntent().getExtras();

        acaMigrationDescLabel.setVisibility(View.GONE);
        if (bundle != null)
        {
            // Migration launches skip the message extras entirely, so launchedFrom stays 0 and the
            // origin later defaults to SETTINGS.
            if (bundle.getBoolean("aca_roam_user_migration"))
            {
                acaMigration = true;
                acaMigrationDescLabel.setText(String.format(getString(R.string.aca_auth_process_updated_description),
                        getString(R.string.entity_name), getString(R.string.entity_name)));
                acaMigrationDescLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                String message = bundle.getString("message");
                int responseCode = bundle.getInt("responseCode");
                boolean latecheck = bundle.getBoolean("latecheck");

                launchedFrom = bundle.getInt("ACCOUNT_LAUNCHED");

                // A result message in the extras is shown straight away as if a check had just
                // finished. The response code is passed along with it.
                if (message != null)
                {
                    showCheckResult(message, responseCode, latecheck);
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Mirrors attachWatchers in onResume. Without this, each resume would add a second watcher
        // to every field.
        usernameEdit.removeTextChangedListener(usernameWatcher);
        passwordEdit.removeTextChangedListener(passwordWatcher);
        domainEdit.removeTextChangedListener(domainWatcher);
        prefixEdit.removeTextChangedListener(prefixWatcher);

        App application = (App) getApplicationContext();
        unsubscribeConnectivity();
        // The migration receiver exists only when acaMigration is set, matching the subscription
        // made in onResume.
        if (acaMigration)
        {
            EventCenter.getInstance().unsubscribe(acaMigrationReceiver);
        }
        // Paired with onAccountsDisplayed in onResume.
        application.onAccountsClosed();
    }

    private AcaMigrationResponseReceiver acaMigrationReceiver;
    @Override
    protected void onResume()
    {
        super.onResume();
        Context context = getApplicationContext();
        // subscribeConnectivity first unsubscribes the previous field value, which was already
        // done on pause, and then subscribes this new receiver.
        connectivityReceiver = new ConnectivityReceiver();
        subscribeConnectivity();
        UserPref pref = UserPref.getInstance(context);
        // When passwords are not remembered, the stored password is cleared on each resume. The
        // field itself keeps whatever fillPassword put there in onCreate.
        if (!pref.getRememberpwd())
        {
            UserPref.getInstance(context).clearPassword();
        }

        if (acaMigration)
        {
            saveButton.setText(R.string.verify_text);

            acaMigrationReceiver = new AcaMigrationResponseReceiver();
            EventCenter.getInstance().subscribe(OMAcaMigrationResponseEvent.class, acaMigrationReceiver);
        }
        else
        {
            // Non-migration label: "verify" only when credential checking is enabled and Wi-Fi or
            // mobile data is connected. Otherwise "save", matching the branch onClick will take.
            if (ConfigManager.getInstance(getApplicationContext()).isCheckCredEnabled()
                    && (ConnectionUtil2.isWiFiConnected() || ConnectionUtil2.isMobileConnected()))
            {
                saveButton.setText(R.string.verify_text);
            }
            else
            {
                saveButton.setText(R.string.save_text);
            }
        }

        // When the check interval has not elapsed, the button stays invisible and has no click
        // listener until an edit calls showSaveButton.
        if (CredentialsValidator.getInstance().isAllowCredCheckIntervalElapsed())
        {
            ViewUtil.setVisibility(saveButton, View.VISIBLE);
            saveButton.setOnClickListener(this);
        }
        else
        {
            ViewUtil.setVisibility(saveButton, View.INVISIBLE);
        }

        attachWatchers();

        // A domain the configuration forbids editing is locked from the start. An editable one
        // becomes locked only once the user touches the domain views.
        AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
        if (accounts.allowModifyDomain())
            domainLocked = false;
        else
            domainLocked = true;

        // A new receiver is made on each resume. The one unsubscribed in onStop is whichever
        // instance is current at that time.
        authCheckedReceiver = new AuthCheckedReceiver();
        EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, authCheckedReceiver);

        App application = (App) getApplicationContext();
        application.onAccountsDisplayed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EventCenter.getInstance().unsubscribe(authCheckedReceiver);
    }

    /**
     * Only Enter is handled: with the domain field focused and a non-empty domain, the keyboard is
     * hidden. Every path returns false, so the key is still processed normally.
     */
    public boolean onKey(View arg0, int keyCode, KeyEvent arg2)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
                Logger.info("Login", "got key code enter");
                if (domainEdit.hasWindowFocus())
                {
                    if ((domainEdit != null) && (getDomain().length() > 0))
                    {
                        Logger.info("Login", "has focus");
                        hideSoftKeyboard();
                        return false;
                    }
                }
        }
        return false;
    }

    public void hideSoftKeyboard()
    {
        ((InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), 0);
    }

    public String getPrefix()
    {
        return prefixEdit.getText().toString();
    }

    public String getUsername()
    {
        return usernameEdit.getText().toString();
    }

    public String getDomain()
    {
        // The non-editable spinner is found only if setupDomain left it attached, that is, when
        // the domain list has more than one entry and the domain may not be modified. In that case
        // the spinner pick is the domain, and otherwise the text field is.
        View view = spinnerLayout.findViewById(R.id.spinner_domain_noedit);
        if (view != null)
        {
            return selectedDomain;
        }
        else
        {
            return domainEdit.getText().toString();
        }
    }

    public String getPassword()
    {
        return passwordEdit.getText().toString();
    }

    /**
     * Case-sensitive comparison with the stored domain, where a null stored value counts as "".
     * For example, stored null and domain "" is unchanged, while stored "a.com" and "A.com" counts
     * as changed.
     */
    public boolean isDomainChanged(String domain)
    {
        UserPref userPref = UserPref.getInstance(getApplicationContext());
        String currDomain;

        currDomain = userPref.getDomain();
        if (currDomain == null)
        {
            currDomain = "";
        }

        if (currDomain.compareTo(domain) != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Handles the outcome of the aca retry request sent from onClick in migration mode.
     */
    private class AcaMigrationResponseReceiver extends OMEventReceiver<OMAcaMigrationResponseEvent>
    {
        @Override
        public void onEvent(OMAcaMigrationResponseEvent acaMigrationResponseEvent)
        {
            if (acaMigrationResponseEvent == null)
                return;

            AcaMigrationManager.AcaSendEmailResponse response = acaMigrationResponseEvent.getAcaMigrationResponse();
            Logger.info(TAG, "AcaMigrationResponseEventReceiver :", response);

            // Only RS_USER_RETRY_FAILED and HTTPINTERFACE_ERRORS are answered here, with a message
            // that closes the screen on OK. Other responses produce no dialog from this receiver.
            switch (response)
            {
                case RS_USER_RETRY_FAILED:
                case HTTPINTERFACE_ERRORS:
                    String msg = String.format(AccountActivity.this.getString(R.string.rs_user_retry_failed),
                            AccountActivity.this.getString(R.string.entity_name));
                    showFinishDialog("", msg);
                    break;
            }
        }
    }

    /**
     * Used when credential checking is disabled. It stores the form and marks the credentials as
     * correct, checked and saved without any network check.
     */
    private void saveAndFinish(AccountChangeParams params)
    {
        CredentialsValidator.getInstance().saveCredentials(getPrefix(), getUsername(), getDomain(), getPassword(),
                params.rememberPassword);
        UserPref.getInstance(getApplicationContext()).setCredentialsAreIncorrect(false);
        UserPref.getInstance(getApplicationContext()).setCredentialsCheckState(true);
        UserPref.getInstance(getApplicationContext()).setCredentialSavedState(true);
        finish();
    }

    /**
     * Flow: compare the form with stored values, announce any change, then save through one of
     * three paths (aca retry, direct save, or offline save) or start an online verification.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnSave:
                // Must run before anything is saved, because it compares the form against the
                // values still in UserPref.
                AccountChangeParams params = collectCredentialChanges();
                Logger.infoFiltered(2, TAG,
                        String.format("save %s:%s:%s savepwd=%s", getPrefix(), CoreUtil.addEncDelimiter(getUsername()),
                                getDomain(), params.rememberPassword));

                // Nothing edited and no check due: close without saving or broadcasting.
                if (!params.changed && !CredentialsValidator.getInstance().isAllowCredCheckIntervalElapsed())
                {
                    finish();
                    return;
                }

                // The result is OK only when a field differs. A re-check of unchanged credentials
                // returns RESULT_CANCELED, even though a check still runs.
                if (params.changed)
                {
                    EventCenter.getInstance().broadcast(new OMAccountChangeEvent(params));
                    setResult(RESULT_OK);

                    CredentialUtil.setCredChangedForBanner(true);
                }
                else
                {
                    Logger.info(TAG, "cred check interval elapsed");
                    setResult(RESULT_CANCELED);
                }

                // Migration path: credentials are saved before the request is sent. Its failure is
                // reported through AcaMigrationResponseReceiver while the progress dialog stays
                // open.
                if (acaMigration)
                {
                    hideSoftKeyboard();
                    CredentialsValidator.getInstance().saveCredentials(getPrefix(), getUsername(), getDomain(),
                            getPassword(), params.rememberPassword);
                    progressDialog = dialogHelper.showProgressMessage("",
                            getString(R.string.check_credentials_online), true);
                    AcaMigrationManager.getInstance(getApplicationContext()).sendAcaRequestStartEvent(
                            AcaRequestType.RsUserRetry, null);
                }
                else
                {
                    // With checking disabled, the form is saved and the activity finishes at once.
                    if (!ConfigManager.getInstance(getApplicationContext()).isCheckCredEnabled())
                    {
                        saveAndFinish(params);
                        return;
                    }
                    // Offline: the credentials are saved but marked as not checked, and the screen
                    // closes when the user accepts the offline message.
                    if (!ConnectionUtil2.isWiFiConnected() && !ConnectionUtil2.isMobileConnected())
                    {
                        String msg = getString(R.string.check_credentials_offline);
                        showFinishDialog("", msg);
                        CredentialsValidator.getInstance().saveCredentials(getPrefix(), getUsername(), getDomain(), getPassword(), params.rememberPassword);

                        UserPref.getInstance(getApplicationContext()).setCredentialsAreIncorrect(false);
                        // set the status to credentials are not verified
                        UserPref.getInstance(getApplicationContext()).setCredentialsCheckState(false);
                        // set the status to credentials are saved
                        UserPref.getInstance(getApplicationContext()).setCredentialSavedState(true);
                    }
                    else
                    {
                        // Online: nothing is saved here. The values travel in
                        // OMVerifyAccountEvent, and AuthCheckedReceiver shows the outcome when
                        // OMAuthCheckedEvent arrives.
                        progressDialog = dialogHelper.showProgressMessage("",
                                getString(R.string.check_credentials_online), true);
                        EventCenter.getInstance().broadcast(
                                new OMVerifyAccountEvent(getPrefix(), getUsername(), getDomain(), getPassword(),
                                        params.rememberPassword));
                    }
                }
                break;
        }
    }

    void unsubscribeConnectivity()
    {
        EventCenter.getInstance().unsubscribe(connectivityReceiver);
    }

    /**
     * ONLINE switches the label to verify and DISCONNECTED to save. Other states leave the label
     * as it is.
     */
    void updateConnectionButton(OMConnectivityEvent data)
    {
        switch (data.getConnectionState())
        {
            case ONLINE:
                saveButton.setText(R.string.verify_text);
                break;
            case DISCONNECTED:
                saveButton.setText(R.string.save_text);
                break;
            default:
                // Noop
                break;
        }
    }

    void subscribeConnectivity()
    {
        // Unsubscribing first avoids registering the same receiver twice.
        unsubscribeConnectivity();
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
    }

    /**
     * Same decision as the checked branch of AuthCheckedReceiver, but the result text comes from
     * the launch extras instead of UserPref.
     */
    private void showCheckResult(String msg, int code, boolean latecheck)
    {
        if (msg.equals("AUTHENTICATED"))
        {
            msg = String.format(getString(R.string.check_credentials_positive), getString(R.string.entity_name));
            showFinishDialog("", msg);
        }
        else
        {
            if (latecheck)
            {
                showOptionDialog("", getString(R.string.check_credentials_late_negative), false);
            }
            else
            {
                showOptionDialog("", getString(R.string.check_credentials_negative), true);
            }
        }
    }

    /**
     * Returns true only for a non-empty domain containing '@'. Null or "" gives false, and any
     * exception is logged and also gives false.
     */
    boolean hasAtSign (String domain)
    {
        try
        {
            if (!isNullOrEmpty (domain))
            {
                if (domain.contains ("@"))
                    return true;
            }
        }
        catch (Exception e)
        {
            Logger.error (TAG, e.getMessage ());
        }
        return false;
    }

    /**
     * Same precedence as the other labels: localized resource, then configured text. If both are
     * empty, the description view is removed from the layout entirely.
     */
    private void fillAccountDescription()
    {
        // Account description label
        AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
        String accDescLabel = ConfigManager.getInstance(getApplicationContext()).getLocalize()
                .getResourceValue(accounts.getAccDescriptionResourceId());
        if (!isNullOrEmpty(accDescLabel))
        {
            accountDescriptionLabel.setText(accDescLabel);
        }
        else if (accounts.getAccountDescription().length() > 0)
        {
            accountDescriptionLabel.setText(accounts.getAccountDescription());
        }
        else
        {
            clientLayout.removeView(accountDescriptionLabel);
        }

    }

    /**
     * Chooses which of the three domain views stay attached: domainEdit, the editable spinner and
     * the non-editable spinner. getDomain later reads from whichever one is left.
     */
    private void setupDomain()
    {
        AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
        ArrayAdapter<String> adapter;
        UserPref userPref = UserPref.getInstance(getApplicationContext());
        if (accounts.isDomainConfigured())
        {
            // When the domain cannot be edited, the password field's keyboard action becomes Done.
            if (!accounts.allowModifyDomain())
            {
                passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            // A spinner is used only with two or more configured domains. With one or none, only
            // the text field remains.
            if (accounts.getDomainList().size() > 1)
            {
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accounts.getDomainList());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                int pos;
                String domString;

                // Non-editable case: only noEditDomainSpinner stays. Once it is attached,
                // getDomain returns selectedDomain.
                if (!accounts.allowModifyDomain()) // Spinner without Edit
                {
                    spinnerLayout.removeView(domainEdit);
                    spinnerLayout.removeView(editDomainSpinner);
                    noEditDomainSpinner.setAdapter(adapter);

                    domString = userPref.getDomain();
                    // indexOf is an exact, case-sensitive match. A stored domain that is not in
                    // the list leaves selectedDomain unset, as "".
                    pos = accounts.getDomainList().indexOf(domString);
                    if (pos >= 0)
                    {
                        noEditDomainSpinner.setSelection(pos);
                        domString = noEditDomainSpinner.getItemAtPosition(pos).toString();
                        selectedDomain = domString;
                    }
                }
                else
                {
                    // Editable case: both domainEdit and the editable spinner stay, so getDomain
                    // reads the text field.
                    spinnerLayout.removeView(noEditDomainSpinner);
                    editDomainSpinner.setAdapter(adapter);

                    domString = userPref.getDomain();
                    pos = accounts.getDomainList().indexOf(domString);
                    // A stored domain outside the list goes into the text field, and the next
                    // spinner selection callback is suppressed so it does not overwrite that text.
                    if (pos < 0)
                    {
                        if (!isNullOrEmpty(domString))
                        {
                            domainEdit.setText(domString);
                            suppressSelection = true;
                        }
                    }
                    else
                    {
                        editDomainSpinner.setSelection(pos);
                        domString = editDomainSpinner.getItemAtPosition(pos).toString();
                        selectedDomain = domString;
                    }
                }
            }
            else
            {
                // Remove both domain spinners
                spinnerLayout.removeView(editDomainSpinner);
                spinnerLayout.removeView(noEditDomainSpinner);
                // Hidden domain: a single configured entry is still written into domainEdit before
                // the view is removed. getDomain reads domainEdit once the spinners are gone, so
                // it still returns that entry.
                if (!accounts.showDomain())
                {
                    if (accounts.getDomainList().size() == 1)
                        domainEdit.setText(accounts.getDomainList().get(0));
                    spinnerLayout.removeView(domainEdit);
                    clientLayout.removeView(domainLabel);
                }
                else
                {
                    // Shown domain: exactly one fixed entry is displayed read-only. Otherwise the
                    // stored domain is used, or the first configured entry when nothing is stored.
                    if (!accounts.allowModifyDomain() && accounts.getDomainList().size() == 1)
                    {
                        domainEdit.setText(accounts.getDomainList().get(0));
                        domainEdit.setEnabled(false);
                    }
                    else
                    {
                        String domString = UserPref.getInstance(getApplicationContext()).getDomain();
                        if (isNullOrEmpty(domString))
                        {
                            /*
                             * Using default domain list first entry if list is not empty
                             */
                            if (!accounts.getDomainList().isEmpty())
                                domainEdit.setText(accounts.getDomainList().get(0));
                        }
                        else
                        {
                            domainEdit.setText(domString);
                        }
                    }
                }
            }

            // The label is customised only while the domain is shown and the default label is not
            // allowed.
            if (accounts.showDomain() && !accounts.allowDefaultDomainlabel())
            {
                String domainLbl = ConfigManager.getInstance(getApplicationContext()).getLocalize()
                        .getResourceValue(accounts.getDomainResourceId());
                if (!isNullOrEmpty(domainLbl))
                {
                    domainLabel.setText(domainLbl);
                }
                else if (accounts.domainDisplayText().length() > 0)
                {
                    domainLabel.setText(accounts.domainDisplayText());
                }
            }
        }
        else
        // Do not show any of the domain related views
        {
            // With no domain configured, all domain views are removed, so getDomain returns
            // domainEdit's text, which nothing here sets.
            clientLayout.removeView(domainLabel);
            spinnerLayout.removeView(domainEdit);
            spinnerLayout.removeView(editDomainSpinner);
            spinnerLayout.removeView(noEditDomainSpinner);
        }
    }

    private void fillPassword()
    {
        UserPref userPref = UserPref.getInstance(getApplicationContext());
        AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();

        passwordEdit.setEnabled(accounts.allowModifyPassword());

        // The stored password is shown only when remember-password is on. Otherwise the field
        // starts empty.
        String rememberPwdUser = userPref.getRememberpwd() ? userPref.getPassword() : "";

        passwordEdit.setText(rememberPwdUser);

        // read the password default text source
        if (!accounts.allowDefaultPasswordlabel())
        {
            // Same label precedence as the username label: localized resource, then the configured
            // display text.
            String usrnameLabel = ConfigManager.getInstance(getApplicationContext()).getLocalize()
                    .getResourceValue(accounts.getPasswordResourceId());
            if (!isNullOrEmpty(usrnameLabel))
            {
                passwordLabel.setText(usrnameLabel);
            }
            else
            {
                // check if partner specific value
                if (accounts.passwordDispalyText().length() > 0)
                {
                    passwordLabel.setText(accounts.passwordDispalyText());
                }
            }
        }

    }

    /**
     * Fills the prefix field from the configuration and stored preferences. A null configuration
     * leaves the field and its label unchanged.
     */
    private void setupPrefix()
    {
        AccountsConfigParser accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
        if (accounts == null)
        {
            Logger.error(TAG, "Accounts is null");
            return;
        }

        String prefix;
        // Hiding removes the views but does not stop the prefix text from being filled below, so
        // getPrefix still returns the configured value.
        if (!accounts.showPrefix())
        {
            clientLayout.removeView(prefixEdit);
            clientLayout.removeView(prefixLabel);
        }
        if (accounts.usingPrefix())
        {
            // Editable prefix: the stored prefix, or the configured default when none is stored.
            // The custom label applies only in this branch.
            if (accounts.allowModifyPrefix())
            {
                UserPref userPref = UserPref.getInstance(getApplicationContext());
                prefix = userPref.getPrefix();
                prefixEdit.setEnabled(true);
                if (isNullOrEmpty(prefix))
                {
                    /*
                     * Using default prefix
                     */
                    prefix = accounts.getPrefix();
                }

                prefixEdit.setText(prefix);
                if (!accounts.allowDefaultPrefixlabel())
                {
                    String prefixLabel1 = ConfigManager.getInstance(getApplicationContext()).getLocalize()
                            .getResourceValue(accounts.getPrefixResourceId());
                    if (!isNullOrEmpty(prefixLabel1))
                    {
                        prefixLabel.setText(prefixLabel1);
                    }
                    else if (accounts.prefixDisplayText().length() > 0)
                    {

                        prefixLabel.setText(accounts.prefixDisplayText());
                    }
                }
            }
            else
            {
                // Fixed prefix: always the configured value, shown disabled.
                prefixEdit.setText(accounts.getPrefix());
                prefixEdit.setEnabled(false);
            }
        }
    }

    /**
     * Order matters: each step may remove views from clientLayout or spinnerLayout, and
     * setupDomain relies on fillUsername and the other steps having already found their views in
     * onCreate.
     */
    private void refreshFields()
    {
        fillAccountDescription();
        setupPrefix();
        fillUsername();
        setupDomain();
        fillPassword();
        fillContactInfo ();
    }

    /**
     * Each contact item with a null value is hidden, and email, phone and URL become tappable
     * links.
     */
    private void fillContactInfo ()
    {
        ContactInfoParser parser = ConfigManager.getInstance(getApplicationContext()).getContactInfoConfig();

        // Without contact info, only the help heading is hidden here. The detail labels are left
        // as the layout defines them.
        if(!parser.isContactInfoAvailable())
        {
            helpLabel.setVisibility(View.GONE);
            return;
        }

        if (parser.getName() != null)
        {
            nameLabel.setText(parser.getName());
        }
        else
        {
            ViewUtil.setVisibility(nameLabel, View.GONE);
        }
        if (parser.getCompany() != null)
        {
            companyLabel.setText(parser.getCompany());
        }
        else
        {
            ViewUtil.setVisibility(companyLabel, View.GONE);
        }
        if (parser.getEmail() != null)
        {
            emailLabel.setText(parser.getEmail());
            Linkify.addLinks(emailLabel, Linkify.ALL);
        }
        else
        {
            ViewUtil.setVisibility(emailLabel, View.GONE);
        }
        if (parser.getPhone() != null)
        {
            phoneLabel.setText(parser.getPhone());
            Linkify.addLinks(phoneLabel, Linkify.ALL);
        }
        else
        {
            ViewUtil.setVisibility(phoneLabel, View.GONE);
        }
        if (parser.getURL() != null)
        {
            urlLabel.setText(parser.getURL());
            Linkify.addLinks(urlLabel, Linkify.ALL);
        }
        else
        {
            ViewUtil.setVisibility(urlLabel, View.GONE);
        }
        if (parser.getDescription() != null)
        {
            helpDescLabel.setText(parser.getDescription());
        }
        else
        {
            ViewUtil.setVisibility(helpDescLabel, View.GONE);
        }
    }

    /**
     * Back always reports RESULT_CANCELED, whatever was typed.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Reveals the button and attaches the click listener, which onResume skips when the button
     * starts invisible. Calls made while it is already visible do nothing.
     */
    private void showSaveButton()
    {
        if (saveButton.getVisibility() != View.VISIBLE)
        {
            ViewUtil.setVisibility(saveButton, View.VISIBLE);
            saveButton.setOnClickListener(this);
        }
    }

    /**
     * Called from onResume only. onPause removes the same four watchers.
     */
    private void attachWatchers()
    {
        usernameEdit.addTextChangedListener(usernameWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
        domainEdit.addTextChangedListener(domainWatcher);
        prefixEdit.addTextChangedListener(prefixWatcher);
    }

    /**
     * Compares each form value with its stored value, where a null stored value counts as "", and
     * fills in the change flags, presence flags and launch origin.
     */
    private AccountChangeParams collectCredentialChanges()
    {

        AccountChangeParams params = new AccountChangeParams();
        // The remember flag comes from the configuration, not from the user's stored preference.
        params.rememberPassword = ConfigManager.getInstance(getApplicationContext()).getRememberPassword();
        UserPref userPref = UserPref.getInstance(getApplicationContext());
        String savedUsername = userPref.getUserName();
        String savedPassword;
        String savedDomain;
        String savedPrefix;

        if (savedUsername == null)
        {
            savedUsername = "";
        }
        else
        {
            savedUsername = userPref.getUserName();
        }
        if (userPref.getPassword() == null)
        {
            savedPassword = "";
        }
        else
        {
            savedPassword = userPref.getPassword();
        }
        if (userPref.getDomain() == null)
        {
            savedDomain = "";
        }
        else
        {
            savedDomain = userPref.getDomain();
        }
        if (userPref.getPrefix() == null)
        {
            savedPrefix = "";
        }
        else
        {
            savedPrefix = userPref.getPrefix();
        }

        // Exact, case-sensitive comparisons. For example, stored "Bob" and typed "bob" sets
        // usernameChanged.
        if (savedUsername.compareTo(getUsername()) != 0)
        {
            params.usernameChanged = true;
        }
        if (savedPassword.compareTo(getPassword()) != 0)
        {
            params.passwordChanged = true;
        }
        if (savedDomain.compareTo(getDomain()) != 0)
        {
            params.domainChanged = true;
        }
        if (savedPrefix.compareTo(getPrefix()) != 0)
        {
            params.prefixChanged = true;
        }

        // Presence flags treat both null and "" as missing.
        params.hasUsername = !isNullOrEmpty(getUsername());
        params.hasPassword = !isNullOrEmpty(getPassword());
        // True when the domain contains '@'. For example, "user@corp" sets domainIsEmail.
        params.domainIsEmail = hasAtSign(getDomain());

        params.source = AccountChangeParams.Origin.SETTINGS;
        // Launch codes: 1 is SETTINGS, 2 is DIALOG_PROMPT and 3 is NOTIFICATION. Any other value
        // keeps the SETTINGS set just above.
        switch (launchedFrom)
        {
            case 1:
                params.source = AccountChangeParams.Origin.SETTINGS;
                break;
            case 2:
                params.source = AccountChangeParams.Origin.DIALOG_PROMPT;
                break;
            case 3:
                params.source = AccountChangeParams.Origin.NOTIFICATION;
                break;
        }

        // check if any changes present
        params.changed = params.usernameChanged || params.passwordChanged
                || params.domainChanged || params.prefixChanged;

        // changed is true if any one of the four field flags is set. onClick uses it to choose
        // between broadcasting a change and closing without saving.
        return params;
    }

}
