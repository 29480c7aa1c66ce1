/*
 * Builds signal-level bands from a SignalThreashold document and looks them up by a measured
 * level. Each WiFi SignalNotification of type PreConnect or PostConnectFail gets a new list in
 * levelsByType. Each Level inside adds a SignalLevelRange with its Min and Max, its Notification
 * supplies the message id, and the IncludeErrors/Error texts fill its included errors.
 * getPreSignalLevel and getPostSignalLevel then scan the matching list. The fields currentLevels,
 * currentLevel and currentType carry parse state between events, and the lookups also overwrite
 * currentLevels.
 */
package app.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignalThresholdParser extends XmlParserBase
{
	public static final FileNameWithExtension signalSource = new FileNameWithExtension(
			"SignalThreshold", "XML");
	/**
	 * The root name is spelled SignalThreashold here, and the paths match only that exact
	 * spelling.
	 */
	private final String[] notificationPath =
	{ "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification" };
	private final String[] levelPath =
	{ "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification",
			"SignalLevels", "Level" };
	private final String[] levelNotificationPath =
	{ "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification",
			"SignalLevels", "Level", "Notification" };
	private final String[] includeErrorPath =
	{ "SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification",
			"SignalLevels", "Level", "Notification", "IncludeErrors", "Error" };
	Map<String, ArrayList<SignalLevelRange>> levelsByType = new HashMap<String, ArrayList<SignalLevelRange>>();

	private ArrayList<SignalLevelRange> currentLevels;
	SignalLevelRange currentLevel;
	String currentType;

	private String getAttributeValue(XmlPullParser xpp, String name)
	{
		return xpp.getAttributeValue(null, name);
	}

	/**
	 * Returns the first PostConnectFail band whose inclusive Min..Max range holds the level, or
	 * null if none does. That type must already have been parsed, and the bounds are parsed as
	 * integers on every call.
	 */
	public SignalLevelRange getPostSignalLevel(int signalLevel)
	{
		currentLevels = levelsByType.get("PostConnectFail");
		for (int i = 0; i < currentLevels.size(); i++)
		{
			SignalLevelRange level = currentLevels.get(i);
			int levelMin = Integer.parseInt(level.getMin());
			int levelMax = Integer.parseInt(level.getMax());
			if (signalLevel >= levelMin && signalLevel <= levelMax)
				return level;
		}

		return null;
	}

	/**
	 * Runs the same scan over the PreConnect bands. For example, with bands -90..-70 and -69..-50,
	 * level -70 returns the first band, -60 returns the second, and -40 returns null.
	 */
	public SignalLevelRange getPreSignalLevel(int signalLevel)
	{
		currentLevels = levelsByType.get("PreConnect");
		for (int i = 0; i < currentLevels.size(); i++)
		{
			SignalLevelRange level = currentLevels.get(i);
			int levelMin = Integer.parseInt(level.getMin());
			int levelMax = Integer.parseInt(level.getMax());
			if (signalLevel >= levelMin && signalLevel <= levelMax)
				return level;
		}

		return null;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:
			if (isCurrentPath(notificationPath))
			{
				currentType = getAttributeValue(xpp, "Type");
				if (currentType.equalsIgnoreCase("PreConnect"))
				{
					currentLevels = new ArrayList<SignalLevelRange>();
					levelsByType.put("PreConnect", currentLevels);
				}
				else if (currentType.equalsIgnoreCase("PostConnectFail"))
				{
					currentLevels = new ArrayList<SignalLevelRange>();
					levelsByType.put("PostConnectFail", currentLevels);
				}
			}

			if (isCurrentPath(levelPath))
			{
				currentLevel = new SignalLevelRange();
				currentLevels.add(currentLevel);
				// currentType is reused as a scratch holder for each attribute value read here.
				currentType = getAttributeValue(xpp, "Min");
				currentLevel.setMin(currentType);
				currentType = getAttributeValue(xpp, "Max");
				currentLevel.setMax(currentType);
			}
			else if (isCurrentPath(levelNotificationPath))
			{
				currentType = getAttributeValue(xpp, "Id");
				currentLevel.setNotificationId(currentType);
				currentType = getAttributeValue(xpp, "MessageId");
				currentLevel.setMessageId(currentType);
			}
			break;

		case XmlPullParser.END_TAG:

			if (isCurrentPath(includeErrorPath))
			{
				currentType = getText();
				currentLevel.includedErrors.add(currentType);
			}
			break;
		}
		return true;
	}
}
