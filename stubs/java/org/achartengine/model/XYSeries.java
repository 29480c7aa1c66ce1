/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is outside code that
 * is not served. Only what the usage graph calls: a series of (x, y) points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();
    private double maxY = 0;

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(double x, double y) {
        points.add(new double[] { x, y });
        maxY = points.size() == 1 ? y : Math.max(maxY, y);
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    /**
     * With no points this stub returns 0, where AChartEngine reports a very large negative value.
     */
    public double getMaxY() {
        return maxY;
    }
}
