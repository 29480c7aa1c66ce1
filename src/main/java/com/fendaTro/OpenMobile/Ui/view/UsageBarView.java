/*
 * Draws a vertical usage bar with a label above and below it and a fill rising from the bottom in
 * proportion to a percentage. setPercentage picks the fill colour: in normal mode, 0.75 and above
 * is warn and 0.90 and above is alert; in WiFi mode the colour is fixed, and a value above 1.0
 * shows the swirly image with the fill capped at 80%. onLayout records the bar size that onDraw
 * uses.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendaTro.OpenMobile.R;

public class UsageBarView extends RelativeLayout {

    private Context     context;
    private AttributeSet attributes;

    private TextView    topLabel;

    private TextView    bottomLabel;

    private int         fillColor;

    private ImageView   swirlyView;

    /**
     * Fraction of the bar to fill; 1.0 means full height.
     */
    private double      percentage  = 0.01;

    private boolean     wifiMode    = false;

    /**
     * Static, so every instance reads the size recorded by the most recent onLayout of any
     * instance.
     */
    private static int barHeight;
    private static int barWidth;

    public UsageBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attributes = attrs;

        initViews();
    }

    private void initViews() {
        // wifiMode is still false when the constructor calls this, so the normal background is
        // used until setWifiMode runs. Setting a background also keeps this ViewGroup's onDraw
        // running.
        if (wifiMode) {
            this.setBackgroundColor(context.getResources().getColor(R.color.ubv_background_wifi_mode));
        } else {
            this.setBackgroundColor(context.getResources().getColor(R.color.ubv_background_normal));
        }

        fillColor = getResources().getColor(R.color.ubv_fill_color_normal);

        int labelResource = R.layout.usage_bar_text_view;

        topLabel = (TextView) inflate(context, labelResource, null);
        // Each child's params are built from this view's own XML attributes, so they take its
        // layout_width and layout_height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(context, attributes);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(CENTER_HORIZONTAL);
        addView(topLabel, params);

        bottomLabel = (TextView) inflate(context, labelResource, null);
        params = new RelativeLayout.LayoutParams(context, attributes);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(bottomLabel, params);

        // Added last with the same top-centre rules as the top label, so it is drawn over that
        // label.
        swirlyView = (ImageView) inflate(context, R.layout.swirly_block, null);
        params = new RelativeLayout.LayoutParams(context, attributes);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(CENTER_HORIZONTAL);
        addView(swirlyView, params);
    }

    public boolean getMode() {
        return wifiMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A ViewGroup draws its children after onDraw, so the fill rectangle lies beneath the
        // labels and the swirly image.
        super.onDraw(canvas);

        // Truncates toward zero. With barHeight 200 and the default 0.01 the fill is 2 px; with
        // barHeight 50 it truncates to 0 and is raised to 1 px, so some fill always shows.
        int fillHeight = (int) (barHeight * percentage);
        if (fillHeight == 0) {
            fillHeight = 1;
        }

        Paint paint = new Paint();
        paint.setColor(fillColor);

        // Fills from barHeight - fillHeight down to the bottom edge across the full width.
        canvas.drawRect(0, (barHeight - fillHeight), barWidth, barHeight, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        barHeight = bottom - top;
        barWidth = right - left;
    }

    public void setBottomLabel(String text) {
        bottomLabel.setText(text);
    }

    public void setPercentage(double p) {
        percentage = p;

        if (!wifiMode) {
            // Worked values: 0.95 and exactly 0.90 are alert, 0.80 is warn, 0.50 is normal. Only
            // alert changes the top label's colour.
            if (p >= 0.90) {
                fillColor = getResources().getColor(R.color.ubv_fill_color_alert);
                topLabel.setTextColor(getResources().getColor(R.color.ubv_top_label_text_warn));
            } else if (p >= 0.75) {
                fillColor = getResources().getColor(R.color.ubv_fill_color_warn);
                topLabel.setTextColor(getResources().getColor(R.color.ubv_label_text_default));
            } else {
                fillColor = getResources().getColor(R.color.ubv_fill_color_normal);
                topLabel.setTextColor(getResources().getColor(R.color.ubv_label_text_default));
            }
        } else {
            fillColor = getResources().getColor(R.color.ubv_fill_color_wifi);

            // Above 1.0 the stored percentage is replaced by 0.80, so onDraw fills 80% of the
            // height while the swirly image is visible.
            if (percentage > 1.0) {
                swirlyView.setVisibility(VISIBLE);
                percentage = 0.80; // for swirly images
            } else {
                swirlyView.setVisibility(GONE);
            }
        }
    }

    public void setTopLabel(String text) {
        topLabel.setText(text);
    }

    /**
     * Only the background changes here; the fill colour follows the new mode at the next
     * setPercentage call.
     */
    public void setWifiMode(boolean wifiMode) {
        this.wifiMode = wifiMode;
        if (wifiMode) {
            this.setBackgroundColor(context.getResources().getColor(R.color.ubv_background_wifi_mode));
        } else {
            this.setBackgroundColor(context.getResources().getColor(R.color.ubv_background_normal));
        }
    }
}
