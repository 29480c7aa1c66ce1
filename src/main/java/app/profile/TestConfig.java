/*
 * Holds the settings for manual, mini and full tests plus three lists: traffic profiles, score
 * ranges and quality metrics.
 */
package app.profile;

import java.util.ArrayList;

public class TestConfig {
	protected TestParams manualTestParams;
	protected TestParams miniTestParams;
	protected TestParams fullTestParams;

	private ArrayList<TrafficProfile> applicationList;
	private ArrayList<ScoreRange> rangeList;
	private ArrayList<QualityMetric> paramList;

	/**
	 * The lists start empty and the getters hand out the live lists, so callers fill them in
	 * place. The three TestParams fields stay null until subclasses or package code set them.
	 */
	public TestConfig() {
		applicationList = new ArrayList<TrafficProfile>();
		rangeList = new ArrayList<ScoreRange>();
		paramList = new ArrayList<QualityMetric>();
	}

	public ArrayList<TrafficProfile> getApplicationList() {
		return applicationList;
	}

	public TestParams getFullTestParams() {
		return fullTestParams;
	}

	public TestParams getManualTestParams() {
		return manualTestParams;
	}

	public TestParams getMiniTestParams() {
		return miniTestParams;
	}

	public ArrayList<QualityMetric> getParamList() {
		return paramList;
	}

	public ArrayList<ScoreRange> getRangeList() {
		return rangeList;
	}

}
