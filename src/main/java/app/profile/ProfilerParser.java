/*
 * Reads a ConnectionsProfiler XML document into a TestConfig. The config holds application traffic
 * thresholds, score ranges, weighted quality metrics with grades and speed-test settings, and the
 * parser also keeps lists of HTTP download and upload server URLs. processXml receives one parser
 * event at a time. Most values come from the attributes of opening tags, but a speed test's
 * download resource is its element text, read on the closing tag. A quality metric is built across
 * several events: a Param tag creates it, each Grade tag adds a threshold, and only the closing
 * Grades tag adds it to the parameter list. Time attributes become milliseconds, and size or rate
 * attributes become bytes.
 */
package app.profile;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.Logger;
import app.util.NumberParser;
import app.util.TextUtil;

/**
 * Profiler XML Parser
 *
 */
public class ProfilerParser extends XmlParserBase {
	/**
	 * Application kinds named in the Type attribute and matched by name ignoring case; anything
	 * unrecognised becomes NONE.
	 */
	public enum ApplicationType {
		NONE, EMAIL, WEBBROWSING, VOICE, VIDEO
	};

	/**
	 * Units for a Grade's Unit attribute. The XML spellings MEGABITSPERSECOND, ms and PERCENT map
	 * to the last three values, and anything else maps to NONE.
	 */
	public enum MetricUnit {
		NONE, MEGABITSPERSEC, MILLISEC, PERCENT
	};

	/**
	 * Kinds of speed test. The parser sets Manual, Mini and Full from their own elements and never
	 * assigns Auto.
	 */
	public enum TestType {
		Auto, Manual, Mini, Full
	};

	/**
	 * Each path lists the element names from the document root down to the element it selects.
	 */
	private final String[] applicationsPath = {
            "ConnectionsProfiler", 
            "ProfilerProperties", 
            "Quality", 
            "Applications", 
            "Application" };
	private final String[] rangePath = { 
            "ConnectionsProfiler",
            "ProfilerProperties",
            "Quality",
            "Range", 
            "Value" };
	private final String[] gradesPath = { 
            "ConnectionsProfiler", 
            "ProfilerProperties",
            "Quality", 
            "Params", 
            "Param", 
            "Grades" };
	private final String[] gradePath = { 
            "ConnectionsProfiler", 
            "ProfilerProperties",
            "Quality", 
            "Params", 
            "Param", 
            "Grades", 
            "Grade" };

	private final String[] paramPath = { 
            "ConnectionsProfiler", 
            "ProfilerProperties", 
            "Quality", 
            "Params", 
            "Param" };

	private final String[] downloadServerPath = { 
            "ConnectionsProfiler",
            "ProfilerProperties", 
            "SpeedTestConfig", 
            "Providers", 
            "HTTP", 
            "DownloadServers", 
            "Server" };

	private final String[] uploadServerPath = { 
            "ConnectionsProfiler", 
            "ProfilerProperties",
            "SpeedTestConfig", 
            "Providers", 
            "HTTP", 
            "UploadServers", 
            "Server" };

	private final String[] monitorQualityPath = { 
            "ConnectionsProfiler", 
            "MonitorQuality" };

	private final String[] manualTestPath = { 
            "ConnectionsProfiler", 
            "ProfilerProperties",
            "SpeedTestConfig", 
            "Providers", 
            "HTTP", 
            "ManualTest" };

	private final String[] miniTestPath = { 
            "ConnectionsProfiler", 
            "ProfilerProperties", 
            "SpeedTestConfig", 
            "Providers", 
            "HTTP", 
            "MiniTest" };

	private final String[] fullTestPath = { 
            "ConnectionsProfiler", 
            "ProfilerProperties", 
            "SpeedTestConfig", 
            "Providers", 
            "HTTP", 
            "FullTest" };

	public static final FileNameWithExtension profilerTag = new FileNameWithExtension("ConnectionsProfiler", "XML");
	/**
	 * The metric opened by the latest Param tag. Grade tags add to it until the closing Grades tag
	 * stores it in qualityProfile.
	 */
	private QualityMetric currentParameter = null;
	/**
	 * Accumulates everything parsed. Its lists grow with each matching element and are never
	 * cleared here.
	 */
	TestConfig qualityProfile = new TestConfig();

	/**
	 * Stays false until a MonitorQuality tag is seen.
	 */
	private boolean manualTestEnabled;

	/**
	 * Server URLs kept in document order.
	 */
	private ArrayList<URL> downloadServers = new ArrayList<URL>();
	private ArrayList<URL> uploadServers = new ArrayList<URL>();

	/**
	 * Treats a kilobit as 1024 bits, so 800 gives 800 * 1024 / 8 = 102400. The int multiplication
	 * comes before the division, so inputs above 2097151 overflow.
	 */
	private int kilobitsToBytes(int kilobits) {
		final int BITS_IN_BYTE = 8;
		final int BYTES_IN_KILOBYTE = 1024;

		return kilobits * BYTES_IN_KILOBYTE / BITS_IN_BYTE;
	}

	/**
	 * Uses 1048576 bytes per megabyte, so 5 gives 5242880. The int arithmetic overflows for inputs
	 * above 2047.
	 */
	private int megabytesToBytes(int megabytes) {
		final int BYTES_IN_KILOBYTE = 1024;
		final int BYTES_IN_MEGABYTE = BYTES_IN_KILOBYTE * BYTES_IN_KILOBYTE;
		return megabytes * BYTES_IN_MEGABYTE;
	}

	/**
	 * Parses an HH:mm:ss string as UTC. The date part defaults to the epoch day, so getTime yields
	 * the time of day in milliseconds: 00:01:30 gives 90000. Any failure is logged and returns -1,
	 * which is the marker callers also use for an unset time.
	 */
	private long parseTimeToMillis(String timeAsString) {
		final String FORMAT = "HH:mm:ss";
		final String UTC_TIMEZONE = "UTC";
		long milliSecondsFromTime;

		try {
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT, Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE));

			try {
				milliSecondsFromTime = formatter.parse(timeAsString).getTime();
				return milliSecondsFromTime;

			} catch (ParseException e) {
				Logger.error("OM.ConnectionProfiler", "Exception: ", e.getMessage());
			}

		} catch (IllegalArgumentException iaException) {
			Logger.info("OM.ConnectionProfiler", "IllegalArgumentException: ", iaException.getMessage());
		}
		return -1;
	}

	/**
	 * Builds a Mini or Full test's limits from MaxDownloadTime and MaxUploadTime. Each limit stays
	 * -1 when its attribute is absent, empty or unparseable. Unlike the manual test, sizes are not
	 * read here.
	 */
	private TestParams parseSpeedTest(XmlPullParser parser, TestType type) {
		String downloadTimeAsString = getAttributeValue(parser,
				"MaxDownloadTime");
		long downTime = -1;
		if (!TextUtil.isNullOrEmpty(downloadTimeAsString)) {
			downTime = parseTimeToMillis(downloadTimeAsString);
		}
		String uploadTimeAsString = getAttributeValue(parser,
				"MaxUploadTime");
		long upTime = -1;
		if (!TextUtil.isNullOrEmpty(uploadTimeAsString)) {
			upTime = parseTimeToMillis(uploadTimeAsString);
		}
		return new TestParams(type, downTime, upTime);
	}

	public String getAttributeValue(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	public ArrayList<URL> getDownloadServerList() {
		return downloadServers;
	}

	/**
	 * Searches the metrics stored so far in order and returns the first one of the given type. It
	 * returns null if none has been added, which is always the case before parsing.
	 */
	public QualityMetric getParameter(QualityMetric.MetricType type) {
		for (QualityMetric param : qualityProfile.getParamList()) {
			if (type == param.getType()) {
				return param;
			}
		}
		return null;
	}

	public TestConfig getQualityProfile() {
		return qualityProfile;
	}

	public ArrayList<URL> getUploadServerList() {
		return uploadServers;
	}

	public boolean isManualTestEnabled() {
		return manualTestEnabled;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		String currentVal = null;
		int event = parser.getEventType();
		switch (event) {
		case XmlPullParser.START_TAG:
			// Any EnableManualTest value other than "no", in any letter case, enables the manual
			// test. The attribute must be present, because equalsIgnoreCase is called on its
			// value.
			if (isCurrentPath(monitorQualityPath)) {
				String enableManualTest = parser.getAttributeValue(null,
						"EnableManualTest");
				manualTestEnabled = !enableManualTest
						.equalsIgnoreCase("no");
			} else if (isCurrentPath(applicationsPath)) {
				currentVal = getAttributeValue(parser,
						"Type");
				// Type is compared with the enum names ignoring case, and an unknown type stays
				// NONE.
				ApplicationType appType = ApplicationType.NONE;
				String emailKey = ApplicationType.EMAIL.toString();
				String videoKey = ApplicationType.VIDEO.toString();
				String voiceKey = ApplicationType.VOICE.toString();
				String webBrowsingKey = ApplicationType.WEBBROWSING.toString();
				if (currentVal.equalsIgnoreCase(emailKey)) {
					appType = ApplicationType.EMAIL;
				} else if (currentVal.equalsIgnoreCase(videoKey)) {
					appType = ApplicationType.VIDEO;
				} else if (currentVal.equalsIgnoreCase(voiceKey)) {
					appType = ApplicationType.VOICE;
				} else if (currentVal.equalsIgnoreCase(webBrowsingKey)) {
					appType = ApplicationType.WEBBROWSING;
				}
				String minDownloadStr = getAttributeValue(parser,
						"MinDownloadKilobitsPerSecond");
				String minUploadStr = getAttributeValue(parser,
						"MinUploadKilobitsPerSecond");
				String maxPacketLossStr = getAttributeValue(parser,
						"MaxPktLossPercent");
				String maxLatencyStr = getAttributeValue(parser,
						"MaxLatencyMS");
				// A threshold left out of the element stays TrafficProfile.UNSET. Rates given in
				// kilobits per second are converted to bytes per second, while packet loss and
				// latency are kept as given.
				int minDownload = TrafficProfile.UNSET;
				if (minDownloadStr != null) {
					minDownload = kilobitsToBytes(NumberParser
							.getInteger(minDownloadStr));
				}
				int minUpload = TrafficProfile.UNSET;
				if (!TextUtil.isNullOrEmpty(minUploadStr)) {
					minUpload = kilobitsToBytes(NumberParser
							.getInteger(minUploadStr));
				}
				int maxPacketLoss = TrafficProfile.UNSET;
				if (!TextUtil.isNullOrEmpty(maxPacketLossStr)) {
					maxPacketLoss = NumberParser.getInteger(maxPacketLossStr);
				}
				int maxLatency = TrafficProfile.UNSET;
				if (!TextUtil.isNullOrEmpty(maxLatencyStr)) {
					maxLatency = NumberParser.getInteger(maxLatencyStr);
				}
				TrafficProfile currentApplication = new TrafficProfile(appType,
						maxLatency, minDownload, minUpload, maxPacketLoss);

				qualityProfile.getApplicationList().add(currentApplication);
			} else if (isCurrentPath(rangePath)) {
				String typeStr = getAttributeValue(parser,
						"Type");
				String minScoreStr = getAttributeValue(parser,
						"MinScore");
				int minScore = NumberParser.getInteger(minScoreStr);
				qualityProfile.getRangeList().add(new ScoreRange(typeStr,
						minScore));
			} else if (isCurrentPath(paramPath)) {
				String typeStr = getAttributeValue(parser,
						"Type");
				String weightStr = getAttributeValue(parser,
						"Weight");
				float weight = NumberParser.getFloat(weightStr);
				QualityMetric.MetricType paramType = QualityMetric.MetricType.NONE;
				String downKey = QualityMetric.MetricType.DOWNLOAD.toString();
				String upKey = QualityMetric.MetricType.UPLOAD.toString();
				String latKey = QualityMetric.MetricType.LATENCY.toString();
				String pktLossKey = QualityMetric.MetricType.PACKETLOSS
						.toString();

				// Type selects the metric kind ignoring case, and unknown text gives NONE.
				if (typeStr.equalsIgnoreCase(downKey)) {
					paramType = QualityMetric.MetricType.DOWNLOAD;
				} else if (typeStr.equalsIgnoreCase(upKey)) {
					paramType = QualityMetric.MetricType.UPLOAD;
				} else if (typeStr.equalsIgnoreCase(latKey)) {
					paramType = QualityMetric.MetricType.LATENCY;
				} else if (typeStr.equalsIgnoreCase(pktLossKey)) {
					paramType = QualityMetric.MetricType.PACKETLOSS;
				}
				currentParameter = new QualityMetric(paramType,
						weight);
			} else if (isCurrentPath(gradePath)) {
				String minThresholdStr = getAttributeValue(parser,
						"MinThreshold");
				String scoreStr = getAttributeValue(parser,
						"Score");
				String unitStr = getAttributeValue(parser,
						"Unit");
				float minThreshold = NumberParser.getFloat(minThresholdStr);
				int score = NumberParser.getInteger(scoreStr);
				MetricUnit unit = MetricUnit.NONE;
				if (unitStr.equalsIgnoreCase("MEGABITSPERSECOND")) {
					unit = MetricUnit.MEGABITSPERSEC;
				} else if (unitStr.equalsIgnoreCase("ms")) {
					unit = MetricUnit.MILLISEC;
				} else if (unitStr.equalsIgnoreCase("PERCENT")) {
					unit = MetricUnit.PERCENT;
				}
				ScoreThreshold currentGrade = new ScoreThreshold(
						minThreshold, score, unit);
				currentParameter.getGradeList().add(currentGrade);
			} else if (isCurrentPath(downloadServerPath)) {
				String urlStr = getAttributeValue(parser,
						"URL");
				try {
					URL serverURL = new URL(urlStr);
					downloadServers.add(serverURL);
				} catch (MalformedURLException exception) {
					Logger.error("OM.ConnectionProfiler", "MalformedURLException", exception.getMessage());
				}
			} else if (isCurrentPath(uploadServerPath)) {
				String urlStr = getAttributeValue(parser,
						"URL");
				try {
					URL serverURL = new URL(urlStr);
					uploadServers.add(serverURL);
				} catch (MalformedURLException exception) {
					Logger.error("OM.ConnectionProfiler", "MalformedURLException", exception.getMessage());
				}
			} else if (isCurrentPath(manualTestPath)) {
				String downloadTimeAsString = getAttributeValue(parser,
						"MaxDownloadTime");
				long downTime = -1;
				if (!TextUtil.isNullOrEmpty(downloadTimeAsString)) {
					downTime = parseTimeToMillis(downloadTimeAsString);
				}
				String uploadTimeAsString = getAttributeValue(parser,
						"MaxUploadTime");
				long upTime = -1;
				if (!TextUtil.isNullOrEmpty(uploadTimeAsString)) {
					upTime = parseTimeToMillis(uploadTimeAsString);
				}
				String downloadSizeStr = getAttributeValue(parser,
						"DownloadSizeMB");
				int downloadSize = -1;
				if (!TextUtil.isNullOrEmpty(downloadSizeStr)) {
					downloadSize = megabytesToBytes(NumberParser
							.getInteger(downloadSizeStr));
				}
				String uploadSizeStr = getAttributeValue(parser,
						"UploadSizeMB");
				int uploadSize = -1;
				if (!TextUtil.isNullOrEmpty(uploadSizeStr)) {
					uploadSize = megabytesToBytes(NumberParser
							.getInteger(uploadSizeStr));
				}
				// Each test element replaces any earlier params of its kind, so the last one in
				// the document wins.
				qualityProfile.manualTestParams = new TestParams(
						TestType.Manual, downTime, upTime, downloadSize, uploadSize);
			} else if (isCurrentPath(miniTestPath)) {
				qualityProfile.miniTestParams = parseSpeedTest(parser,
						TestType.Mini);
			} else if (isCurrentPath(fullTestPath)) {
				qualityProfile.fullTestParams = parseSpeedTest(parser,
						TestType.Full);
			}
			break;
		case XmlPullParser.END_TAG:
			{	   TestParams test = null;
 					// When a test element closes, its text becomes the download resource. It is
 					// stored on the params that the opening tag created.
 					if (isCurrentPath(manualTestPath)){
 						test = qualityProfile.manualTestParams;
 					} else if (isCurrentPath(miniTestPath)){
 						test = qualityProfile.miniTestParams;
 					} else if (isCurrentPath(fullTestPath)) {
 						test = qualityProfile.fullTestParams;
 					}

 					if (null != test){
 						String fileName = getText();
 						test.setDownloadResource(fileName);
 					} 
			 
			   // The closing Grades tag is where the metric, now holding all its grades, joins the
			   // parameter list. A Param with no Grades element is never stored.
			   if (isCurrentPath(gradesPath)) {
				qualityProfile.getParamList().add(currentParameter);
			 }
		   }
			break;
		}
		// Returns true for every event.
		return true;
	}
}
