/*
 * Circle page indicator that returns false from onTouchEvent, so it never consumes touches and
 * swiping on it cannot change the page.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fendaTro.OpenMobile.CirclePageIndicator;

public class NonSwipeableCirclePageIndicator extends CirclePageIndicator {
    public NonSwipeableCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

}
