/*
 * Shows an agreement dialog that reports itself as not cancelable, and on dismissal saves the
 * chosen button's response type in the agreements store under the notification's key. buildDialog
 * picks the body: either a native scrolling layout of labels and a checkbox, or a WebView that
 * renders HTML file content and opens links outside the app. Both bodies start from createLayout,
 * whose minimum height grows with the screen height.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.notifications.ResourceStore.ResourceType;

import java.util.List;

public class AgreementDialog extends NotificationDialog
{
    /**
     * Builds the vertical root with a minimum height of height * (0.5 * height / 800) pixels. A
     * 1600 px screen gives 1600 and an 800 px screen gives 400, so taller screens reserve a larger
     * share of their height.
     */
    private LinearLayout createLayout()
    {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // The cast requires the dialog's context to be an Activity. Any other context type throws
        // ClassCastException here.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float deviceHeight = metrics.heightPixels;
        float Factor = 0.5f;
        float scale = (deviceHeight * (Factor * deviceHeight / 800.0f));

        mainLayout.setMinimumHeight((int) scale);

        return mainLayout;
    }

    /**
     * Converts a default TextView's text size from pixels to density-independent units for use as
     * the WebView's default font size. For example, 42 px at density 3.0 gives 14.
     */
    private int getFontSize()
    {
        TextView tempTextView = new TextView(context);
        return (int) (tempTextView.getTextSize() / context.getResources().getDisplayMetrics().density);
    }

    /**
     * A missing notification or a null store skips saving. A null selected button writes nothing,
     * because saveResponse ignores null.
     */
    private void recordAcceptance()
    {
        if (notificationData != null)
        {
            ResponseStores.ResponseStore responseStore = ResponseStores.getResponseStore("AgreementsStore");
            if ((null != responseStore))
            {
                responseStore.saveResponse(notificationData.getNotificationId(), selectedButton);
            }
        }
    }

    @Override
    boolean isNotificationCancelable()
    {
        return false;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder)
    {
        View agreementView;

        // Branded builds and Android 8.0 (API 26) or later use the native view. Older unbranded
        // builds render the HTML agreement in a WebView.
        if (App.isBranded() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            agreementView = createView();
        }
        else
        {
            agreementView = createWebview();
        }

        builder.setView(agreementView);

        setIcon(builder);
        setTitle(builder);
        initializeButtons(builder);
    }

    @Override
    protected View createView()
    {
        LinearLayout mainLayout = createLayout();

        addLabels(mainLayout);

        // A ScrollView accepts only one direct child, so the label block and the checkbox are
        // first wrapped in one vertical layout.
        LinearLayout insideScrollLayout = new LinearLayout(context);
        insideScrollLayout.setOrientation(LinearLayout.VERTICAL);
        insideScrollLayout.addView(mainLayout);

        addCheckBox(insideScrollLayout);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(insideScrollLayout);


        return scrollView;
    }

    /**
     * Returns the container while it is still empty. The WebView is attached to it only when its
     * page finishes loading.
     */
    protected View createWebview()
    {
        LinearLayout mainLayout = createLayout();

        final WebView webView = new WebView(context);

        webView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(getFontSize());

        final LinearLayout container = mainLayout;

        WebViewClient webViewClient = new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (webView.getParent() == null) // make sure to add only once to container, to avoid failure
                {
                    container.addView(webView);
                }
            }

            // Hands every clicked link to an external viewer and returns true, so the WebView
            // itself never navigates away from the agreement.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // to force it to start a new task when user clicks on link
                context.startActivity(intent);
                return true;
            }
        };

        webView.setWebViewClient(webViewClient);

        // Each File-kind message is loaded in turn, and each load replaces the previous page, so
        // the last such item is the one left displayed. With no File items nothing loads and the
        // container stays empty.
        List<ContentItem> displayItems = notificationData.getMessages();
        for (ContentItem message : displayItems)
        {
            if (message.getContentKind() == ResourceType.File)
                webView.loadDataWithBaseURL(null, message.getText(), "text/html", "utf-8", null);
        }


        return container;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Saves the response whenever the dialog closes, whichever button ended it, before the
        // base class handles the dismissal.
        recordAcceptance();
        super.onDismiss(dialog);
    }
}
