/*
 * Reads Contract.xml from a given directory and reports its contents to a listener. load opens the
 * file only when it exists and passes the stream to the base class's readXML, and processXml
 * handles the resulting parser events. At the Contract start tag the id, delimiter and version
 * attributes are joined into one contract id. At the RateSelector end tag its text picks a time or
 * volume rate type. The stream is closed in every case.
 */
package app.profile;

import java.io.File;
import java.io.FileInputStream;

import app.util.ConnectConfig;
import app.util.Logger;
import app.util.TextUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContractXmlLoader extends XmlParserBase
{
	public interface ContractListener
	{
		void setContractId(String contractId);

		void setPreferedRateSelectionType(ConnectConfig.LimitType rateSelectionType);
	}

	private static final String[] contractPath =
	{ "Contract" };
	private static final String[] rateSelectorPath =
	{ "Contract", "RateSelector" };
	private ContractListener listener;
	private String directory = "";

	public ContractXmlLoader(String directory, ContractListener listener)
	{
		this.listener = listener;
		this.directory = directory;
	}

	public void load()
	{
		FileInputStream fis = null;
		File file = null;

		try
		{
			// The directory is prefixed exactly as given, so it must end with a separator:
			// "/data/" gives "/data/Contract.xml".
			file = new File(directory + "Contract.xml");
			if (file.exists())
			{
				fis = new FileInputStream(file);
				readXML(fis);
			}
		}
		catch (Exception e)
		{
			// a missing file is skipped silently; only open or parse failures are logged
			Logger.error("OM.ContractXml", String.format("%s does not exist", "Contract.xml"));
		}
		finally
		{
			ConfigManager.close(fis);
		}
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:

			if (isCurrentPath(contractPath))
			{
				String id = xpp.getAttributeValue(null, "id");
				String delimiter = xpp.getAttributeValue(null, "delimiter");
				String version = xpp.getAttributeValue(null, "version");

				// No id is reported only when all three attributes are empty. For example, id
				// "C1", delimiter "-" and version "3" give "C1-3".
				if (TextUtil.isNullOrEmpty(id) && TextUtil.isNullOrEmpty(delimiter)
						&& TextUtil.isNullOrEmpty(version))
					return true;

				String contractId = id + delimiter + version;
				listener.setContractId(contractId);
			}
			break;

		case XmlPullParser.END_TAG:

			if (isCurrentPath(rateSelectorPath))
			{
				String type = getText();
				// Only the exact, case-sensitive texts "T" and "V" set a type; any other text
				// leaves the listener untouched.
				if (type.compareTo("T") == 0)
				{
					listener.setPreferedRateSelectionType(ConnectConfig.LimitType.Time);
				}
				else if (type.compareTo("V") == 0)
				{
					listener.setPreferedRateSelectionType(ConnectConfig.LimitType.Volume);
				}
			}
			break;
		}
		return true;
	}
}
