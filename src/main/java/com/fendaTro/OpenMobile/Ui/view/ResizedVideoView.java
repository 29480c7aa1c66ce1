/*
 * VideoView whose measured size is whatever setDimensions last stored, ignoring the parent's
 * measure specs. It measures as 0×0 until setDimensions is called.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ResizedVideoView extends VideoView {
    private int height = 0;
    private int width = 0;

    public ResizedVideoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ResizedVideoView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(width, height);
    }

    /**
     * Stores the size without requesting layout, so it takes effect at the next measure pass.
     */
    public void setDimensions(int w, int h) {
        this.height = h;
        this.width = w;
    }
}
