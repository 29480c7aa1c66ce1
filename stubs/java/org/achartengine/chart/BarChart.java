/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is outside code that
 * is not served. Draws the dataset as bars, one per x value, the series of a stacked chart drawn
 * over each other in order, with the y axis, grid and the x text labels.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public class BarChart {

    public enum Type {
        DEFAULT, STACKED
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    /**
     * The type is ignored, so the series always share each x; a DEFAULT chart in AChartEngine sets
     * them side by side.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void draw(Canvas canvas, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] m = renderer.getMargins();
        int left = m[1], top = m[0], right = width - m[3], bottom = height - m[2];
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getMarginsColor());
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();
        // AChartEngine takes an axis range the renderer leaves unset from the series; here any
        // range whose max is not above its min stops the drawing before the labels, bars and axes.
        if (xMax <= xMin || yMax <= yMin) {
            return;
        }
        double xScale = (right - left) / (xMax - xMin);
        double yScale = (bottom - top) / (yMax - yMin);

        paint.setTextSize(renderer.getLabelsTextSize());
        int yLabels = Math.max(1, renderer.getYLabels());
        for (int i = 0; i <= yLabels; i++) {
            double value = yMin + (yMax - yMin) * i / yLabels;
            float y = (float) (bottom - (value - yMin) * yScale);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(Math.round(value * 100) / 100.0), left - 2, y, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            float x = (float) (left + (label.getKey() - xMin) * xScale);
            canvas.drawText(label.getValue(), x, bottom + renderer.getLabelsTextSize(), paint);
        }

        double barWidth = xScale * (1 - renderer.getBarSpacing()) / 2;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            int color = s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s).getColor() : 0xFF888888;
            paint.setColor(color);
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - xMin) * xScale);
                float y = (float) (bottom - (Math.min(series.getY(i), yMax) - yMin) * yScale);
                canvas.drawRect((float) (x - barWidth), y, (float) (x + barWidth), bottom, paint);
            }
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
    }
}
