package app.sqm;

import app.util.TextUtil;

import java.util.Hashtable;

/**
 * BaseRecord holds the attributes of an SQM record as name/value pairs.
 */

@SuppressWarnings("serial")
public class BaseRecord extends Hashtable<String, String> {

	/*
	 * Returns the attribute value corresponding to the given attribute name
	 * after escaping any special XML sequences. An empty string is returned if
	 * the attribute is not in the object.
	 */
	public String getAttribute(String attrName) {

		// A missing attribute becomes "" before escaping, so this never returns null as long as
		// XmlEscape keeps "" unchanged.
		return TextUtil.XmlEscape(getRawAttribute(attrName));
	}
	
	/**
	 * Returns the stored value unescaped, or "" when the name is absent. Hashtable itself rejects
	 * a null key.
	 */
	public String getRawAttribute(String attrName) {
		String val = super.get(attrName);
		
		if (val != null) {
			return val;
		} else {
			return "";
		}
	}
	
	/**
	 * <p>Inserts a name/value pair into the object. If the name is null or
	 * empty, ERR_FAIL_INVALID_INPUT_PARAMS is returned. A null value is
	 * stored as "". If the pair is inserted, ERR_SUCCESS is returned.</p>
	 */
	
	public SqmRecord.SetAttributeResult setAttribute(String name, String value) {
		if (name == null || name.length() == 0)
			return SqmRecord.SetAttributeResult.ERR_FAIL_INVALID_INPUT_PARAMS;

		if (value == null)
			value = ""; // null values are stored as empty strings

		super.put(name, value);
		return SqmRecord.SetAttributeResult.ERR_SUCCESS;
	}
	
}
