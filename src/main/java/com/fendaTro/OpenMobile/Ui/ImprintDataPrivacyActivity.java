/*
 * Displays either the imprint or the data privacy text as HTML in a web view, chosen by the
 * integer Pageview extra of the starting intent. onCreate sets up the web view once. onResume
 * picks the page and loads it, so the content is reloaded each time the screen comes back to the
 * front.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.util.Logger;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.support.ImprintPrivacyData;

public class ImprintDataPrivacyActivity extends BaseActivity {

    private static String TAG = "OM.ImprintDataPrivacyActivity";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imprint_activity);
        webView = (WebView) findViewById(R.id.imprint_webView);
        WebSettings webSettings = webView.getSettings();
        // The cache is bypassed so each load uses the current text, and the transparent background
        // lets the activity's own background show behind the HTML.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(this.getResources().getColor(R.color.transparent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent = getIntent();
            // A missing intent or extra leaves position at 0, which matches no case, so no title
            // is set and nothing is loaded.
            int position = 0;
            if (intent != null) {
                position = intent.getIntExtra("Pageview", 0);
            }

            switch (position) {
                // Imprint
                case 1:
                    setTitle(R.string.option_imprint);
                    webView.loadDataWithBaseURL(null, ImprintPrivacyData.getImprintFile(), "text/html", "UTF-8", null);
                    break;

                // Data Privacy
                case 2:
                    setTitle(R.string.option_data_privacy);
                    webView.loadDataWithBaseURL(null, ImprintPrivacyData.getDataPrivacyFile(), "text/html", "UTF-8", null);
                    break;
            }
        } catch (Exception e) {
            // Any exception while choosing or loading the page is only logged with its message,
            // and the screen stays as it was.
            Logger.e(TAG, e.getMessage());
        }
    }
}
