/*
 * Adds one do-not-ask-again checkbox to the base notification dialog. If the box is ticked when
 * the dialog closes, the selected button's response type is saved in the do-not-ask-again store
 * under the notification's key.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

public class DonotAskAgainDialog extends NotificationDialog
{
    private CheckBox checkBox;

    private void persistDoNotAskAgain()
    {
        if (notificationData != null)
        {
            ResponseStores.ResponseStore responseStore = ResponseStores.getResponseStore("DonotAskAgainStore");
            responseStore.saveResponse(notificationData.getNotificationId(), selectedButton);
        }
    }

    @Override
    protected void addCheckBox(ViewGroup layout)
    {
        // Only the first checkbox item is shown. With no items, no checkbox is created and nothing
        // is ever persisted.
        List<CheckBoxItem> checkBoxes = notificationData.getCheckBoxes();
        if (checkBoxes != null && checkBoxes.size() > 0)
        {
            checkBox = new CheckBox(context);
            checkBox.setText(checkBoxes.get(0).getText());
            checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(checkBox);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // An unticked or absent checkbox leaves the store untouched.
        if (checkBox != null && checkBox.isChecked())
        {
            persistDoNotAskAgain();
        }
        super.onDismiss(dialog);
    }
}
