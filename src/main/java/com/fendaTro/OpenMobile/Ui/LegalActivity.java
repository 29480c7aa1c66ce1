/*
 * Shows the terms of use and the privacy policy in a web view, with two tab-like buttons. The
 * selected button gets a white background with black text, and the other turns transparent with
 * white text. In branded builds only the texts that LegalInfoUtil reports as present keep a
 * button, and a lone button is selected and disabled. Otherwise the Pageview extra picks the first
 * page: 1 means privacy, and any other value means terms.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.support.LegalInfoUtil;

public class LegalActivity extends BaseActivity implements View.OnClickListener {

    Button privacyButton, termsButton;
    WebView webView;
    LinearLayout policyLayout;

    /**
     * Turns every exact color="white" attribute into color="black", e.g. <font color="white">
     * becomes <font color="black">. Other spellings, such as single quotes or upper case, stay as
     * they are. Null or empty input is returned unchanged.
     */
    private String adaptTextColors(String htmlText) {
        if (!TextUtil.isNullOrEmpty(htmlText)) {
            // Change the text color from White to Black
            htmlText = htmlText.replace("color=\"white\"", "color=\"black\"");
        }
        return htmlText;
    }

    private void loadHtml(String data) {
        // Null or empty content is skipped, so the web view keeps whatever it showed before.
        if (!TextUtil.isNullOrEmpty(data)) {
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    private void showPrivacyPage() {
        privacyButton.setBackgroundColor(getResources().getColor(R.color.white));
        privacyButton.setTextColor(getResources().getColor(R.color.black));
        loadHtml(LegalInfoUtil.getPrivacyFile());
        termsButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        termsButton.setTextColor(getResources().getColor(R.color.white));
    }

    private void showTermsPage() {
        termsButton.setBackgroundColor(getResources().getColor(R.color.white));
        termsButton.setTextColor(getResources().getColor(R.color.black));
        // Only the terms text has its white font colors swapped; the privacy text is loaded as it
        // is.
        loadHtml(adaptTextColors(LegalInfoUtil.getTermsFile()));
        privacyButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        privacyButton.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.btnPrivacy:
                showPrivacyPage();
                break;
            case R.id.btnTerms:
                showTermsPage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.legal_information);
        setContentView(R.layout.legal_activity);
        int position = 0;
        policyLayout = (LinearLayout) findViewById(R.id.privacy_policy_layout);
        privacyButton = (Button) findViewById(R.id.btnPrivacy);
        termsButton = (Button) findViewById(R.id.btnTerms);
        webView = (WebView) findViewById(R.id.legal_webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(this.getResources().getColor(R.color.transparent));
        privacyButton.setOnClickListener(this);
        termsButton.setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            position = intent.getIntExtra("Pageview", 0);
        }
        // In a branded build with neither file present, none of the branches below loads anything,
        // and both buttons stay as the layout defines them.
        if (App.isBranded()) {

            boolean isTermsPresent = LegalInfoUtil.isTermsFilePresent();
            boolean isPrivacyPresent = LegalInfoUtil.isPrivacyFilePresent();

            if (isTermsPresent && !isPrivacyPresent) {
                policyLayout.removeView(privacyButton);
                termsButton.setBackgroundColor(getResources().getColor(R.color.white));
                termsButton.setTextColor(getResources().getColor(R.color.black));
                // The button is disabled because it is the only page, so a tap has nothing to
                // switch to.
                termsButton.setEnabled(false);
                loadHtml(adaptTextColors(LegalInfoUtil.getTermsFile()));
            }
            if (isPrivacyPresent && !isTermsPresent) {
                policyLayout.removeView(termsButton);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) privacyButton.getLayoutParams();
                // Passing 0 clears the ALIGN_PARENT_RIGHT rule, and ALIGN_PARENT_LEFT then moves
                // the remaining privacy button to the left edge.
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                privacyButton.setBackgroundColor(getResources().getColor(R.color.white));
                privacyButton.setTextColor(getResources().getColor(R.color.black));
                privacyButton.setEnabled(false);
                loadHtml(LegalInfoUtil.getPrivacyFile());
            }
            if (isTermsPresent && isPrivacyPresent) {
                if (position == 1) { // show Privacy Policy as the first page
                    showPrivacyPage();
                } else { // show Terms as the default first page
                    // This loads the terms without restyling either button, so both keep the
                    // styles the layout gives them.
                    loadHtml(adaptTextColors(LegalInfoUtil.getTermsFile()));
                }
            }

        } else { // Non Branded

            if (position == 1) { // show Privacy Policy as default
                showPrivacyPage();
            } else { // show Terms as the default first page
                // Only a Pageview value of 1 opens the privacy page; 0 from a missing extra and
                // any other value open the terms.
                loadHtml(adaptTextColors(LegalInfoUtil.getTermsFile()));
            }

        }
    }
}
