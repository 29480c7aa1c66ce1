/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is outside code that
 * is not served. Builds the bar chart view the usage graph shows.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // AChartEngine also throws when the series and series-renderer counts differ; this stub
        // does not.
        if (dataset == null || renderer == null) {
            throw new IllegalArgumentException("dataset and renderer are needed");
        }
        return new GraphicalView(context, new BarChart(dataset, renderer, type));
    }
}
