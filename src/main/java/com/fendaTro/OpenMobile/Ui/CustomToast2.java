/*
 * Toast variant that inflates R.layout.toast_layout once, centers it vertically and reuses a
 * single Toast. Each makeText call only changes the text and duration of that shared toast, and
 * show displays it only when canShow() allows.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;

public class CustomToast2 extends CustomToast
{
    private View view;
    private RobotoTextView textView;
    private Toast toast;
    
    /**
     * Package-private constructor. The layout, text view and Toast are built here once and reused
     * by every makeText and show call.
     */
    CustomToast2(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.toast_layout, null);
    
        textView = (RobotoTextView) view.findViewById(R.id.text);
        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(view);
    }
    @Override
    public CustomToast makeText(Context context, int messageResId, int duration)
    {
        // The context argument is ignored. The text view and toast created in the constructor are
        // updated in place.
        textView.setText(messageResId);
        toast.setDuration(duration);
        return this;
    }
    
    @Override
    public CustomToast makeText(Context context, String text, int duration)
    {
        textView.setText(text);
        toast.setDuration(duration);
        return this;
    }
    
    @Override
    public void show()
    {
        // When canShow() is false the call does nothing, and no toast is queued.
        if (!canShow())
        {
            return;
        }
        toast.show();
    }
}
