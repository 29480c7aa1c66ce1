package app.sqm;

import android.content.Context;

import app.util.TextUtil;

import java.io.File;

/**
 * Represents client level SQM record
 *
 */

class ClientRecord extends BaseRecord implements SqmRecord
{
	private String recType;
	private String subRecType;

	@Override
	public String getRecType()
	{
		return recType;
	}

	public void setRecType(String recType)
	{
		this.recType = recType;
	}

	@Override
	public String getSubRecType()
	{
		return subRecType;
	}

	/**
	 * get file name including path
	 * 	<br> <br>
	 * <b>implements:</b>
	 * 	SqmRecord.getFileName
	 */
	@Override
	public String getFileName(Context context)
	{
		File sqmDirectory = context.getDir("SQM", Context.MODE_PRIVATE);
		return new File(sqmDirectory, "sqm_client.xml").toString();
	}

	/**
	 * append sqm record to existing file
	 * 	<br> <br>
	 * <b>implements:</b>
	 * 	SqmRecord.appendFile
	 */
	@Override
	public boolean appendFile()
	{
		// Client records overwrite sqm_client.xml on every write instead of adding to it.
		return false;
	}

	/**
	 * construct environment tag string in xml
	 * <br> <br>
	 * @return environment tag string in xml
	 *
	 */
	private String buildEnvironment()
	{
		StringBuffer data = new StringBuffer(256);
		addAttribute(data,"locale");
		addAttribute(data,"os");
		addAttribute(data,"osVersion");
		return data.toString();
	}

	/**
	 * return client level SQM record data from ClientRecord record's
	 * 	fields. formatted in xml
	 * 	<br> <br>
	 * <b> @precondition:</b> attributes must be set via SetAttribute first
	 * <b>implements:</b>
	 * 	SqmRecord.getFormattedRecord
	 */
	@Override
	public String getFormattedRecord(Context context)
	{
		// The timestamp and client id come from getAttribute and are always emitted, even when
		// unset; the optional parts below are dropped when empty.
		String clientString = String.format("<clientId timestamp=\"%s\">%s</clientId>",super.getAttribute("timestamp"), super.getAttribute("clientId"));

		String companyIdString = super.getAttribute("companyId");
		// An empty or missing companyId gives no element at all, so the client block has no empty
		// companyId tag.
		if (!TextUtil.isNullOrEmpty(companyIdString))
		{
			companyIdString = String.format("<companyId>%s</companyId>",companyIdString);
		}
		else
		{
			companyIdString = "";
		}

		String environment = String.format("<environment>%s</environment>", buildEnvironment());
		String installIdString = String.format("<installId>%s</installId>",super.getAttribute("installid"));
		// product and productcomponents are joined with one space inside a single product element
		// and use getRawAttribute, unlike the fields above.
		String pversionString = String.format("<products><product>%s %s</product></products>",super.getRawAttribute("product"),super.getRawAttribute("productcomponents"));

		String profilesString = String.format("<profiles>%s</profiles>", super.getRawAttribute("profiles"));

		String networkDirectories = super.getRawAttribute("networkDirectories");
		if (!TextUtil.isNullOrEmpty(networkDirectories))
		{
			networkDirectories = String.format("<networkDirectories>%s</networkDirectories>",networkDirectories);
		}
		else
		{
			networkDirectories = "";
		}

		String hostDeviceString = super.getRawAttribute("hostDevice");
		if (!TextUtil.isNullOrEmpty(hostDeviceString))
		{
			hostDeviceString = String.format("<hostDevice>%s</hostDevice>",hostDeviceString);
		}
		else
		{
			hostDeviceString = "";
		}

		// The eight parts are separated by spaces, so an omitted optional element still leaves its
		// separator behind.
		return String.format("<clientList><client>%s %s %s %s %s %s %s %s</client></clientList>", clientString, companyIdString, environment, installIdString, pversionString, profilesString, networkDirectories, hostDeviceString);

	}

	/**
	 * get this ClientRecord object's attribute data via key
	 * 	<br> <br>
	 * <b>implements:</b>
	 * 	SqmRecord.getAtrributeValue
	 */
	@Override
	public String getAtrributeValue(String key)
	{
		return get(key);
	}

	@Override
	public boolean containsAttribute(String key)
	{
		return containsKey(key);
	}


	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}

	/**
	 * Only non-empty values are written, each on its own line as an element named after the key.
	 */
	protected void addAttribute(StringBuffer data,String name)
	{
		String value = super.getAttribute(name);
		if (value != null && value.length() > 0)
		{
			data.append(String.format("<%s>%s</%s>\n", name, value,name));
		}
	}

	@Override
	public synchronized boolean equals(Object obj) {
		// Equality compares toString output, so two records count as equal exactly when their
		// string forms match.
		if(obj != null && this.toString().equals(obj.toString())) {
			return (true);
		}
		else {
			return (false);
		}
	}

}
