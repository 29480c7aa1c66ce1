/*
 * Holds a minimum threshold, the score it earns and its metric unit, and orders thresholds by that
 * score so a list sorts from lowest to highest minScore.
 */
package app.profile;

/**
 * ScoreThreshold entity.
 */
public class ScoreThreshold implements Comparable<ScoreThreshold> {
    private float minThreshold;
    private int minScore;
    private ProfilerParser.MetricUnit unit;

    ScoreThreshold(float minThreshold, int minScore, ProfilerParser.MetricUnit unit) {
        this.minThreshold = minThreshold;
        this.minScore = minScore;
        this.unit = unit;
    }

    @Override
    public int compareTo(ScoreThreshold other) {
        int ret = 0;
        // The same object gives 0. Otherwise only minScore decides, so equal scores also give 0
        // whatever the threshold or unit. A null other throws NullPointerException.
        if (equals(other)) {
            ret = 0;
        } else if (minScore < other.minScore) {
            ret = -1;
        } else if (minScore > other.minScore) {
            ret = 1;
        }
        return ret;
    }

    /**
     *
     * @return MinScore.
     */
    public int getMinScore() {
        return minScore;
    }

    /**
     *
     * @return MinThreshold.
     */
    public float getMinThreshold() {
        return minThreshold;
    }

    public ProfilerParser.MetricUnit getUnit() {
        return unit;
    }
}
