/*
 * Reads the code from the activation_code field. If it is non-empty after trimming, starts
 * ActivationActivity with the code under the profile_id extra.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;

/**
 * Asks for the activation code and hands it to the profile/PIN activation screen as its profile
 * id; an empty code is refused.
 */
public class ActivationCodeVerificationActivity extends BaseActivity {

    private EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_code_activity);
        setTitle(R.string.activation_code_title);

        codeView = (EditText) findViewById(R.id.activation_code);
        Button verifyButton = (Button) findViewById(R.id.verify_button);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeView.getText().toString().trim();
                if (TextUtil.isNullOrEmpty(code)) {
                    codeView.setError(getString(R.string.activation_code_empty));
                    return;
                }
                Intent intent = new Intent(ActivationCodeVerificationActivity.this, ActivationActivity.class);
                // The code travels as the profile_id extra; it is the only value passed.
                intent.putExtra("profile_id", code);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so going back from
                // ActivationActivity does not return here.
                finish();
            }
        });
    }
}
