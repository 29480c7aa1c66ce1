/*
 * Contract each SQM record type implements: attribute storage and lookup, the file its text is
 * written to, the formatted text itself and its type tags. setAttribute reports its outcome
 * through SetAttributeResult.
 */
package app.sqm;

import android.content.Context;

public interface SqmRecord {

	public static enum SetAttributeResult {
		ERR_SUCCESS, ERR_FAIL, ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED, ERR_FAIL_INVALID_INPUT_PARAMS, ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE
	}
;

	public boolean appendFile();

	public boolean containsAttribute(String key);

	public String getAtrributeValue(String key);

	public String getFileName(Context context);

	public String getFormattedRecord(Context context);

	public String getRecType();

	/*
	 * Returns the sqm log file name.
	 */
	public String getSQMLogFileName(Context context);

	public String getSubRecType();

	public SetAttributeResult setAttribute(String name, String value);
	
}
