package com.fendaTro.OpenMobile.metrics;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.ProfilerParser;
import app.profile.QualityMetric;
import app.profile.ScoreRange;
import app.profile.ScoreThreshold;
import app.profile.TrafficProfile;
import app.speedtest.SpeedTestStats;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Turns speed-test stats into a weighted quality score and a quality label, using thresholds,
 * weights and ranges read from the connection profiler configuration.
 */
public class ConnectionQualityEvaluator
{
	private static String		LOG_TAG									= "OM.ConnectionQualityEvaluate";
	public static String		CONNECTION_QUALITY_TEST_ACTION			= "com.Ipass.OpenMobile.speedtest.ACTION_START_CONNECTION_QUALITY_TEST";

	private ProfilerParser		profiler								= null;


	public ConnectionQualityEvaluator(Context context)
	{
		ConfigManager configMgr = ConfigManager.getInstance(context);
		profiler = configMgr.getConnectionProfiler();
	}

	/**
	 * Compute the profile score based on the speed analysis result
	 */
	private int computeScore(SpeedTestStats stats)
	{
		// A null stats object yields score 0, which later maps to the lowest matching range.
		if (stats == null)
		{
			Logger.error(LOG_TAG, "stats instance is null");
			return 0;
		}

		// Bits per second -> bytes per second
		double avgDown = stats.getAverageDownloadRate() * 0.125;

		// Rates are multiplied by 0.125 (divide by 8) so they compare with thresholds converted to
		// bytes per second.
		double avgUp = stats.getAverageUploadRate() * 0.125;

		float rttScore = stats.getAverageRttTime();
		int packetLossScore = stats.getPacketLossPercentage();

		// Weighted average of the four metric scores. Example: scores 80, 60, 100, 40 with weights
		// 2, 1, 1, 1 give (160+60+100+40)/5 = 72, truncated to int.
		int score = (int) ((getWeightedScore(QualityMetric.MetricType.DOWNLOAD, avgDown) +
				getWeightedScore(QualityMetric.MetricType.UPLOAD, avgUp) + getWeightedScore(QualityMetric.MetricType.LATENCY, rttScore) + getWeightedScore(QualityMetric.MetricType.PACKETLOSS,
				packetLossScore)) /
				(getWeight(QualityMetric.MetricType.DOWNLOAD) + getWeight(QualityMetric.MetricType.LATENCY) + getWeight(QualityMetric.MetricType.UPLOAD) + getWeight(QualityMetric.MetricType.PACKETLOSS)));

		return score;
	}

	/**
	 * Given a metric type and corresponding value, return the score based on the configuration file
	 * 
	 * @param type
	 * @param value measured value for the metric
	 * @return minimum score that is matched
	 */
	private int getScore(QualityMetric.MetricType type, double value)
	{
		QualityMetric metric = profiler.getParameter(type);
		ArrayList<ScoreThreshold> gradeList = metric.getGradeList();

		// Metric download and upload need list of thresholds sorted in descending order.
		if (type == QualityMetric.MetricType.DOWNLOAD || type == QualityMetric.MetricType.UPLOAD)
		{
			// Sorting in place reorders the profiler's own list, so the order persists for later
			// calls.
			Collections.sort(gradeList, Collections.reverseOrder());
		}

		int score = 0;
		// The first threshold the value reaches wins, so list order decides the score; with
		// nothing reached the score stays 0.
		for (int i=0; i<gradeList.size(); i++)
		{
			ScoreThreshold scoreThreshold = gradeList.get(i);

			ProfilerParser.MetricUnit unit = scoreThreshold.getUnit();
			float threshold = scoreThreshold.getMinThreshold();

			if (unit == ProfilerParser.MetricUnit.MEGABITSPERSEC) {
				// Convert the configured value to bytes per second using binary units
				threshold = threshold * 1024 * 128; // Mbits per second -> bytes per second
			}

			// Latency and packet loss thresholds are scanned in configured order with the same
			// "value at or above" test.
			if (value >= threshold) {

				score = scoreThreshold.getMinScore();
				break;
			}
		}

		Logger.info(LOG_TAG, type.toString(), "Score:", Long.toString(score));

		return score;
	}

	/**
	 * Calculate the weighted score for a given metric
	 * 
	 * @param type
	 * @param value measured value for the metric
	 * @return weighted score
	 */
	private float getWeightedScore(QualityMetric.MetricType type, double value)
	{
		float weightedScore;
		float weight;
		int score = getScore(type, value);

		weight = profiler.getParameter(type).getWeight();
		weightedScore = score * weight;
		Logger.debug(LOG_TAG, type.toString(), "weight score: ", Float.toString(weightedScore));
		
		return weightedScore;
	}

	/**
	 * Given the computed score, use the QualityProfile to give the profile quality
	 * 
	 * @return quality description
	 */
	public String getQualityString(SpeedTestStats stats)
	{

		String qualityString = "";
		int score = computeScore(stats);

		ArrayList<ScoreRange> ranges = profiler.getQualityProfile().getRangeList();
		// Descending sort means the first range whose minimum the score reaches is the highest one
		// that fits.
		Collections.sort(ranges, Collections.reverseOrder());
		// Default to the last range in descending order
		qualityString = ranges.get(ranges.size()-1).getRangeValue();

		// Iterate over the ranges, set qualityString to corresponding description for matching range
		for (int i = 0; i < ranges.size(); i++)
		{
			// Example: ranges with minimums 80, 50, 0 and score 65 give the range with minimum 50.
			if (score >= ranges.get(i).getMinimumScore())
			{
				qualityString = ranges.get(i).getRangeValue();
				break;
			}
		}

		Logger.info(LOG_TAG, new Object[] { "connection quality:", qualityString });

		return qualityString;
	}

	/**
	 * Get the weight value of a metric
	 */
	public float getWeight(QualityMetric.MetricType type)
	{
		QualityMetric metric = profiler.getParameter(type);
		return metric.getWeight();
	}

	/**
	 * Check whether the measured stats has the capability of running the application.
	 */
	public boolean hasQuality(ProfilerParser.ApplicationType type, SpeedTestStats stats)
	{
		// Starts true, so an application type with no matching profile, or a profile with every
		// limit UNSET, passes.
		boolean hasQuality = true;
		if (stats == null) {
			Logger.error(LOG_TAG, "stats instance is null");
			return false;
		}

		ArrayList<TrafficProfile> trafficProfiles = profiler.getQualityProfile().getApplicationList();

		// Average RTT is truncated to int before the latency comparison.
		int rtt =  (int) stats.getAverageRttTime();
		int packetLoss = stats.getPacketLossPercentage();
		double downRate = stats.getAverageDownloadRate() * 0.125;
		double upRate = stats.getAverageUploadRate() * 0.125;

		// Every profile of the requested type must pass; one failing limit makes the result false.
		for (int i=0; i < trafficProfiles.size(); i++)
		{
			TrafficProfile trafficProfile = trafficProfiles.get(i);
			if (trafficProfile.getAppType() == type) 
			{
				int maxLatency = trafficProfile.getMaxLatency();
				long minDownRate = trafficProfile.getMinDownloadBytesPerSecond();
				long minUpRate = trafficProfile.getMinUploadBytesPerSecond();
				int minPacketLossPer = trafficProfile.getPacketLossPercent();
				
				if (minDownRate != TrafficProfile.UNSET) 
				{
					hasQuality = (hasQuality && (minDownRate <= downRate)); 
				}

				if (minUpRate != TrafficProfile.UNSET) 
				{
					hasQuality = (hasQuality && (minUpRate <= upRate)); 
				}

				if (maxLatency != TrafficProfile.UNSET) 
				{
					hasQuality = (hasQuality && (maxLatency >= rtt)); 
				}

				if (minPacketLossPer != TrafficProfile.UNSET) 
				{
					// Despite its name, the packet loss value acts as an upper limit: measured
					// loss must not exceed it.
					hasQuality = (hasQuality && (minPacketLossPer >= packetLoss)); 
				}
			}
		}

		return hasQuality;
	}
}
