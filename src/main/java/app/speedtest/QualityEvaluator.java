/*
 * Turns measured connection statistics into a quality level using grade thresholds, weights and
 * score ranges from a ProfilerParser profile. getQualityType calls computeScore. computeScore
 * grades download, upload, latency and packet loss through weightedScore and gradeScore, then
 * divides by the sum of the weights. The resulting score is matched against the profile's ranges,
 * and the matching range name is mapped to a SpeedTestStats.Quality value.
 */
package app.speedtest;

import app.profile.ProfilerParser;
import app.profile.ProfilerParser.MetricUnit;
import app.profile.QualityMetric;
import app.profile.QualityMetric.MetricType;
import app.profile.ScoreRange;
import app.profile.ScoreThreshold;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class QualityEvaluator
{
	private static String logTag = "OM.ConnectionQualityEvaluate";
	private ProfilerParser metrics;

	public QualityEvaluator(ProfilerParser metrics)
	{
		this.metrics = metrics;
	}

	/*
	 * Compute score based on weight
	 */
	private int computeScore(SpeedTestStats stats)
	{
		double bcDlRate;
		double bcUlRate;
		float avgRttTime;
		float score = 0;
		float weight_denominator = 0;
		int avgPacketLoss;

		/* if stats is null */
		if (stats == null) {
			Logger.error(logTag, "stats instance is null");
			return 0;
		}
		// convert bits to bytes
		bcDlRate = (stats.getAverageDownloadRate()) * (0.125);
		// Multiplying by 0.125 divides the rates by 8.
		bcUlRate = (stats.getAverageUploadRate()) * (0.125);
		avgRttTime = stats.getAverageRttTime();
		avgPacketLoss = stats.getPacketLossPercentage();

		// Each metric is graded on its own and then multiplied by its profile weight.
		score += weightedScore(MetricType.DOWNLOAD, bcDlRate);
		score += weightedScore(MetricType.UPLOAD, bcUlRate);
		score += weightedScore(MetricType.LATENCY, avgRttTime);
		score += weightedScore(MetricType.PACKETLOSS, avgPacketLoss);

		/* denominator to get the score */
		weight_denominator += getWeight(MetricType.DOWNLOAD);
		weight_denominator += getWeight(MetricType.LATENCY);
		weight_denominator += getWeight(MetricType.UPLOAD);
		weight_denominator += getWeight(MetricType.PACKETLOSS);

		// This is a weighted average. For example, with weights 4, 3, 2, 1 and grades 100, 80, 50,
		// 0, the score is (400 + 240 + 100 + 0) / 10 = 74, truncated to int.
		return ((int) (score / weight_denominator));
	}

	/* Grade the metric */
	private int gradeScore(MetricType metricType, double bcRate)
	{
		// Stays 0 when the value reaches no threshold.
		int mScore = 0;
		float mThreshold = 0;
		ArrayList<ScoreThreshold> threshold = metrics.getParameter(metricType).getGradeList();

		// Only the download and upload lists are sorted in reverse of ScoreThreshold's ordering.
		// Latency and packet-loss lists are scanned in their stored order, and in every case the
		// first threshold reached decides the grade.
		if ((metricType == MetricType.DOWNLOAD) || (metricType == MetricType.UPLOAD))
			Collections.sort(threshold, Collections.reverseOrder());

		for (int i = 0; i < threshold.size(); i++) {
			mThreshold = threshold.get(i).getMinThreshold();
			MetricUnit mMetric = threshold.get(i).getUnit();
			// Megabit-per-second thresholds are scaled by 1024 * 128 = 131072. For example, 2
			// becomes 262144 before it is compared with the rate.
			if (mMetric == MetricUnit.MEGABITSPERSEC)
				mThreshold *= (float) 1024 * 128;
			if (bcRate >= mThreshold) {
				mScore = threshold.get(i).getMinScore();
				break;
			}
		}

		Logger.info(logTag, metricType.toString(), "Score:", Long.toString(mScore));

		return mScore;
	}

	/* Calculate the weighted score */
	private float weightedScore(QualityMetric.MetricType metricType, double metricValue)
	{
		float weightedScore;
		float score;

		score = gradeScore(metricType, metricValue);
		weightedScore = metrics.getParameter(metricType).getWeight() * score;

		Logger.debug(logTag, metricType.toString(), "weight score: ",
				Float.toString(weightedScore));

		return weightedScore;
	}

	/* Return the Quality range */
	public SpeedTestStats.Quality getQualityType(SpeedTestStats stats)
	{
		int score;
		String range;
		String connection_quality;
		ArrayList<ScoreRange> mScore;
		SpeedTestStats.Quality mQuality;
		score = computeScore(stats);

		mScore = metrics.getQualityProfile().getRangeList();
		Collections.sort(mScore, Collections.reverseOrder());
		// Scores below every minimum fall back to the last range after sorting. An empty range
		// list makes get(-1) throw.
		range = mScore.get(mScore.size() - 1).getRangeValue();
		for (int j = 0; j < mScore.size(); j++) {
			if (score >= mScore.get(j).getMinimumScore()) {
				range = mScore.get(j).getRangeValue();
				break;
			}
		}
		Logger.info(logTag, "connection quality:", range);

		connection_quality = range;

		// Names match without regard to case. "Good" maps to VERY_GOOD, "Fair" maps to GOOD, and
		// any other name maps to FAIR.
		if (connection_quality.equalsIgnoreCase("Excellent"))
			mQuality = SpeedTestStats.Quality.EXCELLENT;

		else if (connection_quality.equalsIgnoreCase("Good"))
			mQuality = SpeedTestStats.Quality.VERY_GOOD;

		else if (connection_quality.equalsIgnoreCase("Fair"))
			mQuality = SpeedTestStats.Quality.GOOD;

		else
			mQuality = SpeedTestStats.Quality.FAIR;

		return mQuality;
	}

	/* Get the weight of the metric */
	public float getWeight(QualityMetric.MetricType metricType)
	{
		return metrics.getParameter(metricType).getWeight();
	}
}
