package app.profile;

import java.util.ArrayList;

/**
 * Represents a configuration parameter item used to specify the grade list and parameters used in
 * score calculation for:
 * a). latency score
 * b). packet loss score
 * c). upload/download speed score
 * Note: MetricType.NONE is used to specify an invalid or not specified metric type
 */
public class QualityMetric {

    /**
     * NONE marks a metric whose type was not given or not recognised.
     */
    public enum MetricType {NONE, LATENCY, PACKETLOSS, UPLOAD, DOWNLOAD};
    private MetricType type;
    private float weight;
    private ArrayList<ScoreThreshold> gradeList;

    /**
     * Package-private so metrics are built only by configuration code in this package; the grade
     * list starts empty and is filled through getGradeList.
     */
    QualityMetric(MetricType type, float weight)
    {
        this.gradeList = new ArrayList<ScoreThreshold>();
        this.type = type;
        this.weight = weight;
    }

    /**
     * Retrieves the grade list
     *
     * @return the gradeList
     */
    public ArrayList<ScoreThreshold> getGradeList() {
        // Returns the live list, not a copy, so callers' changes alter this metric.
        return gradeList;
    }

    /**
     * Retrieves the type
     *
     * @return the type of the metric object
     */
    public MetricType getType() {
        return type;
    }

    /**
     * Retrieves the weight
     *
     * @return the weight of the metric object
     */
    public float getWeight() {
        return weight;
    }
}
