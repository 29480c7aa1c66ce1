/*
 * Describes one signal-level band with string bounds, a message id and the errors it applies to.
 * errorIncludeList decides whether a given error falls under the band.
 */
package app.profile;

import java.util.ArrayList;

import app.util.TextUtil;

public class SignalLevelRange
{
	private String min = "";
	private String max = "";
	private String messageId = "";
	public ArrayList<String> includedErrors = new ArrayList<String>();

	/**
	 * The constructor is package-private, so only code in this package creates ranges.
	 */
	SignalLevelRange()
	{
	}

	/**
	 * Comparison is case-insensitive and empty entries are skipped. For example, with ["", "404"],
	 * "404" matches and "500" does not.
	 */
	public boolean errorIncludeList(String error)
	{
		boolean found = false;

		// a missing or empty list includes every error
		boolean listEmpty = true;
		if (includedErrors != null)
		{
			listEmpty = includedErrors.size() == 0;
			for (int i = 0; i < includedErrors.size(); i++)
			{
				String currentError = includedErrors.get(i);

				if (TextUtil.isNullOrEmpty(currentError))
					continue;

				if (currentError.equalsIgnoreCase(error))
				{
					found = true;
					break;
				}
			}
		}
		return found || listEmpty;
	}

	public String getMax()
	{
		return max;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public String getMin()
	{
		return min;
	}

	public void setMax(String max)
	{
		this.max = max;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public void setMin(String min)
	{
		this.min = min;
	}

	public void setNotificationId(String notificationId)
	{
	}
}
