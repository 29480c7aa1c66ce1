/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is outside code that
 * is not served. How one series is drawn: its colour.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer {

    private int color = 0xFF0000FF;
    private boolean displayChartValues;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }
}
