/*
 * Collects an e-mail address, starts an ACA SendEmail request through AcaMigrationManager and
 * waits for the OMAcaMigrationResponseEvent from EventCenter. A progress dialog from
 * AcaMigrationDialogHelper is shown on send and dismissed on any response. The response then
 * either closes the screen or picks one error dialog. The receiver is subscribed only while the
 * screen is resumed, so responses are handled only in that window.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.dialogs.AcaMigrationDialogHelper;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aca.AcaRequestType;
import com.sollevel.events.OMAcaMigrationResponseEvent;

import java.util.ArrayList;

/**
 * The account check needs the user's e-mail address at one of the given domains: it is sent to the
 * ACA server, which mails the activation code; the server's answer is shown here.
 */
public class AcaEmailVerificationActivity extends BaseActivity
{

	/**
	 * Intent extra holding the list of accepted domains; it is used only to build the input hint.
	 */
	public static final String EXTRA_DOMAINS = "aca_domains";

	private EditText emailView;
	private AcaMigrationDialogHelper dialogHelper;
	private final ResponseReceiver responseReceiver = new ResponseReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_code_activity);
		setTitle(R.string.aca_email_title);
		dialogHelper = new AcaMigrationDialogHelper(getSupportFragmentManager(), this);

		ArrayList<String> domains = getIntent().getStringArrayListExtra(EXTRA_DOMAINS);
		emailView = (EditText) findViewById(R.id.activation_code);
		// The activation-code layout is reused, so its code field is switched to e-mail input
		// here.
		emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Domains are joined with commas: a list of x and y gives "x, y". Without the extra, the
		// hint gets an empty domain list.
		emailView.setHint(getString(R.string.aca_email_hint, domains == null ? "" : TextUtils.join(", ", domains)));
		Button sendButton = (Button) findViewById(R.id.verify_button);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String email = emailView.getText().toString().trim();
				// Only emptiness after trimming is checked here; whether the address matches a
				// domain is left to the server's answer.
				if (TextUtil.isNullOrEmpty(email))
				{
					emailView.setError(getString(R.string.aca_invalid_email));
					return;
				}
				dialogHelper.showVerificationProgress();
				AcaMigrationManager.getInstance(getApplicationContext()).sendAcaRequestStartEvent(AcaRequestType.SendEmail, email);
			}
		});
	}

	@Override
	protected void onResume()
	{
		// Set before super.onResume, because BaseActivity.onResume reads it there; this way the
		// base class skips launching the ACA UI over this screen.
		refreshAcaOnResume = false;
		super.onResume();
		EventCenter.getInstance().subscribe(OMAcaMigrationResponseEvent.class, responseReceiver);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		EventCenter.getInstance().unsubscribe(responseReceiver);
	}

	private class ResponseReceiver extends OMEventReceiver<OMAcaMigrationResponseEvent>
	{
		@Override
		public void onEvent(OMAcaMigrationResponseEvent event)
		{
			// Dismissed first, so every outcome, including the EMAIL_SENT case that closes the
			// screen, leaves no progress dialog behind.
			dialogHelper.dismissVerificationProgress();
			switch (event.getAcaMigrationResponse())
			{
				case EMAIL_SENT:
					// the migration manager opens the activation code screen
					finish();
					break;
				case INVALID_EMAIL_COMPANY_NOT_FOUND:
					dialogHelper.showInvalidEmailError();
					break;
				case VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND:
					dialogHelper.showFavProfileNotFoundError();
					break;
				case HTTPINTERFACE_ERRORS:
					dialogHelper.showConnInternetError();
					break;
				// Any other response value falls back to the generic e-mail verification failure
				// dialog.
				default:
					dialogHelper.showEmailVerificationFailedError();
					break;
			}
		}
	}
}
