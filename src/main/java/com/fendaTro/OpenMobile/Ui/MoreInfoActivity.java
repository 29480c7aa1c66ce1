/*
 * Shows an information screen with three text blocks. License text is built once in onCreate,
 * while a network directory list and an entitlement list are rebuilt by onResume each time the
 * screen returns. Both rebuilt blocks depend on the activation state stored in ApplicationPrefs.
 * Directories are listed only in state 2, and entitlements only in state 2 when ConfigManager also
 * reports entitlements enabled and a beta customer. The directory block is plain text with a
 * styled header, while the entitlement block is built as HTML and converted to spans.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.NetworkDirectoryParser;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.sollevel.entitlements.Entitlement;
import com.sollevel.entitlements.EntitlementStore;

import java.util.List;

public class MoreInfoActivity extends BaseActivity {

    private RobotoTextView directoryText, entitlementText, licenseText;

    /**
     * Each active entitlement adds a <br> and then its title, start date, expiry date and pack
     * value lines under the bold header. Inactive ones are skipped, so if none is active only the
     * header shows. The view is made visible only when all three conditions hold; otherwise its
     * visibility and text are left as they were.
     */
    private void showEntitlements() {
        String entitlementHeader = "<b>" + getString(R.string.moreinfo_entitlement) + "</b>";
        StringBuilder builder = new StringBuilder(entitlementHeader);
        Context context = getApplicationContext();
        @SuppressWarnings("rawtypes")
        int appState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        {
            // state 2: app is activated
            if (appState == 2
                    && ConfigManager.getInstance(context).isEntitlementEnabled()
                    && ConfigManager.getInstance(context).isBetaCustomer()) {
                entitlementText.setVisibility(View.VISIBLE);
                List<Entitlement> entitlementList = EntitlementStore.getInstance(context).getAllEntitlementList();
                if (entitlementList.size() > 0) {
                    String entitlement = "";
                    for (Entitlement entitlementItem : entitlementList) {
                        if (entitlementItem.isActive()) {
                            String title = entitlementItem.getTitle();
                            String startDate = entitlementItem.getStartedAt();
                            String expiryDate = entitlementItem.getExpireOn();
                            // The pack value is shown as 16-digit binary: e.g. 5 gives "101",
                            // which is padded to "0000000000000101". Values that need more than 16
                            // bits keep their full length, because the padding only adds digits.
                            String packname = Long.toBinaryString(entitlementItem.getNetworkPackValue());
                            String packValue = packname;
                            while (packValue.length() < 16) {
                                packValue = "0" + packValue;
                            }
                            String listValue = entitlement;
                            listValue += "<br><b>Title:</b> " + title;
                            listValue += "<br><b>Start Date:</b> " + startDate;
                            listValue += "<br><b>Expiry Date:</b> " + expiryDate;
                            listValue += "<br><b>Network Pack Value:</b> " + packValue;
                            listValue += "<br>";
                            builder.append("<br>");
                            builder.append(listValue);
                        }

                    }
                    // Html.fromHtml turns the <b> and <br> markup into styled spans for the text
                    // view.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(builder.toString()));
                    entitlementText.setText(ssb);
                } else {
                    entitlementText.setText(R.string.moreinfo_no_entitlements);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moreinfo_activity);
        setTitle(R.string.more_info);

        directoryText = (RobotoTextView) findViewById(R.id.moreinfo_directory);
        entitlementText = (RobotoTextView) findViewById(R.id.moreinfo_entitlement);
        licenseText = (RobotoTextView) findViewById(R.id.more_info_license);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Both license strings are HTML resources, and their spans are joined so one view shows
        // them in order.
        Spanned licenseSpan = Html.fromHtml(getString(R.string.license_body));
        Spanned openvpnlicenseSpan = Html.fromHtml(getString(R.string.openvpn_license_body));
        if (licenseSpan != null) {
            ssb.append(licenseSpan);
        }
        if (openvpnlicenseSpan != null) {
            ssb.append(openvpnlicenseSpan);
        }
        if (ssb.length() > 0) {
            // LinkMovementMethod makes links inside the license spans clickable. If both strings
            // come out empty, the view keeps its layout text.
            licenseText.setMovementMethod(new LinkMovementMethod());
            licenseText.setText(ssb);
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void onResume() {
        super.onResume();

        int dcolor, dstart;
        dcolor = getResources().getColor(R.color.ab_title_txt_color);
        String directoryHeader = getString(R.string.moreinfo_directory);
        StringBuilder builder = new StringBuilder(directoryHeader);
        int acastate = ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState();
        // state 2: activated, state 3: suspended
        if (acastate == 2) {
            String listValue = "";
            for (NetworkDirectoryParser networkDirectoryParser : ConfigManager.getInstance(getApplicationContext())
                    .getDirectoryXmlList()) {
                // Each directory adds a new line of the form id [version], e.g. id 7 with version
                // 3 adds a line reading 7 [3].
                listValue = listValue + "\n" + networkDirectoryParser.getId() + " [" + networkDirectoryParser.getVersion()
                        + "]";
            }
            builder.append("\n");
            builder.append(listValue);
        } else {
            acastate = ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState();
            builder.append(" ");
            // State 3 shows the suspended text after the header; any other state that is not 2
            // shows the unactivated text.
            builder.append(getString(acastate == 3 ? R.string.aca_suspended
                    : R.string.moreinfo_unactivated));
        }
        // Only the header, characters 0 up to its length, gets the title color and style; the
        // appended text keeps the default look.
        dstart = directoryHeader.length();
        ViewUtil.setSpannableColor(directoryText, builder.toString(), dcolor, 0, dstart);
        ViewUtil.setSpannableStyle(directoryText, builder.toString(), 1, 0, dstart);

        showEntitlements();
    }
}
