/*
 * One retry rule: its type code and the error codes it covers.
 */
package app.profile;

import java.util.ArrayList;
import java.util.List;

public class PolicyEntry
{
	public List<Integer> errorCodes;
	public int type;

	public PolicyEntry()
	{
		errorCodes = new ArrayList<Integer>();
	}
}
