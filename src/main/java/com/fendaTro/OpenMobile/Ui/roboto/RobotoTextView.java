/*
 * TextView that sets its typeface from FontLoader, keyed by the integer at index 0 of the
 * RobotoTextView styleable attributes (default 0); the lookup is skipped in the layout editor.
 */
package com.fendaTro.OpenMobile.Ui.roboto;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;

public class RobotoTextView extends TextView {
    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyTypeface(context, attrs);
        }
    }

    /**
     * The TypedArray is recycled as soon as its one value is read, before the font lookup.
     */
    private void applyTypeface(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
        int typefaceStyle = ta.getInt(0, 0);
        ta.recycle();
        setTypeface(FontLoader.obtaintTypeface(context, typefaceStyle));
    }
}
