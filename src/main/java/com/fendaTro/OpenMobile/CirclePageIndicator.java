/*
 * Draws one circle per adapter page of an attached ViewPager, fills the circle of the selected
 * page and turns taps into one-page moves of that pager. Nothing shows until setViewPager is
 * called. That call registers the view as the pager's page change listener and sets currentPage.
 * From then on, onPageSelected keeps currentPage in step and asks for a redraw. Measuring, drawing
 * and touch handling all read the page count live from the pager's adapter. With zero pages the
 * view measures to its padding only, draws nothing and ignores touches.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles, one per page of a ViewPager, with the current page's circle filled. Tapping
 * left or right of the current circle moves one page.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Circle radius in pixels, fixed at 4 dp. The stroke width (a third of it) and each circle's
     * slot (four radii) are derived from it.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF555555);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(0xFFAAAAAA);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * Detaches from any previous pager first, so that pager's page changes no longer move this
     * indicator. currentPage is read from the pager because no onPageSelected call arrives for the
     * page already showing.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each page takes a slot of four radii, twice the diameter. With density 2 the radius is 8
        // px, so 5 pages want 5 × 32 = 160 px plus padding; resolveSize then fits that to the
        // parent's constraints.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * radius * 4);
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 4);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = radius * 4;
        // Centers the row in the full view width, with each circle in the middle of its slot. For
        // width 200, 5 pages and step 32, this gives (200 − 160) / 2 + 16 = 36, so the circles sit
        // at 36, 68, 100, 132 and 164.
        float startX = (getWidth() - count * step) / 2 + step / 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * step;
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when there is nothing to page lets the touch pass on to other views.
        if (viewPager == null || getPageCount() == 0) {
            return false;
        }
        // Only the finger lift counts, and the split point is the view's midpoint, not the current
        // circle. The left half steps back and the right half steps forward. Nothing happens past
        // the first or last page, or exactly at the middle.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            float half = getWidth() / 2f;
            if (ev.getX() < half && currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1);
            } else if (ev.getX() > half && currentPage < getPageCount() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
            }
        }
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the later
        // ACTION_UP.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The pager calls this on any change of selection, whether from a swipe or from
        // setCurrentItem in onTouchEvent, so taps also redraw through here.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
