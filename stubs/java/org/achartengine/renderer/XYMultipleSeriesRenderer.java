/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is outside code that
 * is not served. The chart's axes, labels, colours and series renderers, as the usage graph sets
 * them; BarChart draws with them.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private boolean showGrid, showLegend = true, applyBackgroundColor, panX, panY, zoom;
    private float axisTitleTextSize = 12, labelsTextSize = 10;
    private int labelsColor = 0xFF000000, backgroundColor = 0xFFFFFFFF, marginsColor = 0xFFFFFFFF;
    private int axesColor = 0xFF000000, gridColor = 0xFFCCCCCC;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private Orientation orientation = Orientation.HORIZONTAL;
    private String yTitle = "";
    /**
     * Axis bounds start at 0 in this stub, so an axis whose bounds are never set runs from 0 to 0;
     * AChartEngine instead starts them as an unset marker and fits the range to the data.
     */
    private double xMin, xMax, yMin, yMax, barSpacing;
    private int xLabels = 5, yLabels = 5;
    private int[] margins = { 20, 30, 10, 20 };

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public Map<Double, String> getXTextLabels() { return xTextLabels; }

    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }
    public boolean isShowGrid() { return showGrid; }
    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
    public void setAxisTitleTextSize(float size) { this.axisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setLabelsTextSize(float size) { this.labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsColor(int color) { this.labelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setBackgroundColor(int color) { this.backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setApplyBackgroundColor(boolean apply) { this.applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setMarginsColor(int color) { this.marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setAxesColor(int color) { this.axesColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setGridColor(int color) { this.gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setYLabelsAlign(Paint.Align align) { this.yLabelsAlign = align; }
    /**
     * Pan, zoom, legend, orientation, Y-label alignment and X-label count are stored but never
     * read in this stub, so they change nothing, unlike AChartEngine, which applies them.
     */
    public void setPanEnabled(boolean x, boolean y) { this.panX = x; this.panY = y; }
    public void setZoomEnabled(boolean zoom) { this.zoom = zoom; }
    public void setOrientation(Orientation orientation) { this.orientation = orientation; }
    public void setYTitle(String title) { this.yTitle = title; }
    public String getYTitle() { return yTitle; }
    public void setXAxisMin(double min) { this.xMin = min; }
    public double getXAxisMin() { return xMin; }
    public void setXAxisMax(double max) { this.xMax = max; }
    public double getXAxisMax() { return xMax; }
    public void setYAxisMin(double min) { this.yMin = min; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMax(double max) { this.yMax = max; }
    public double getYAxisMax() { return yMax; }
    public void setBarSpacing(double spacing) { this.barSpacing = spacing; }
    public double getBarSpacing() { return barSpacing; }
    public void setXLabels(int count) { this.xLabels = count; }
    public void setYLabels(int count) { this.yLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
}
