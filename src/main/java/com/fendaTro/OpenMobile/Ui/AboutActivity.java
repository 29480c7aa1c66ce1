/*
 * Shows the installed version name in the about_version text and sends the two buttons to the
 * legal and more-info screens.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;

/**
 * About: the app's version, with the legal terms and the more-info screen one tap away.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private Button legalButton, moreInfoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setTitle(R.string.option_about);

        TextView versionView = (TextView) findViewById(R.id.about_version);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always installed
        }
        // A package whose manifest sets no versionName yields null, which is shown as an empty
        // version rather than the word null.
        versionView.setText(getString(R.string.about_version, version == null ? "" : version));

        legalButton = (Button) findViewById(R.id.about_legal);
        moreInfoButton = (Button) findViewById(R.id.about_more_info);
        legalButton.setOnClickListener(this);
        moreInfoButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Only these two buttons carry this listener, so any view other than the legal button is
        // the more-info button.
        if (v == legalButton) {
            intent = new Intent(this, LegalActivity.class);
        } else {
            intent = new Intent(this, MoreInfoActivity.class);
        }
        startActivity(intent);
    }
}
