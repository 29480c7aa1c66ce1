/*
 * Shows an agreement dialog, reported as not cancelable, whose body is always the native scrolling
 * layout of labels and a checkbox; there is no WebView path. When the dialog is dismissed, the
 * selected button's response type is saved to the agreements store, keyed by the notification.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class AgreementDialogSimple extends NotificationDialog
{
    /**
     * The store name is one of the two that getResponseStore accepts, so a store is returned. A
     * null selected button writes nothing.
     */
    private void recordAcceptance()
    {
        if (notificationData != null)
        {
            ResponseStores.ResponseStore responseStore = ResponseStores.getResponseStore("AgreementsStore");
            responseStore.saveResponse(notificationData.getNotificationId(), selectedButton);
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

        agreementView = createView();

        builder.setView(agreementView);

        setIcon(builder);
        setTitle(builder);
        initializeButtons(builder);
    }

    @Override
    protected View createView()
    {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float deviceHeight = metrics.heightPixels;
        float Factor = 0.5f;
        // The minimum height is height * (0.5 * height / 800) pixels. For example, a 1200 px
        // screen gives 1200 * 0.75 = 900.
        float scale = (deviceHeight * (Factor * deviceHeight / 800.0f));

        mainLayout.setMinimumHeight((int) scale);

        addLabels(mainLayout);

        // The label block and the checkbox share one vertical layout because a ScrollView takes a
        // single child.
        LinearLayout insideScrollLayout = new LinearLayout(context);
        insideScrollLayout.setOrientation(LinearLayout.VERTICAL);
        insideScrollLayout.addView(mainLayout);

        addCheckBox(insideScrollLayout);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(insideScrollLayout);
        return scrollView;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        recordAcceptance();
        super.onDismiss(dialog);
    }
}
