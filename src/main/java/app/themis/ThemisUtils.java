package app.themis;

/**
 * Helpers for the Themis authentication directories.
 */
public class ThemisUtils
{
	// Built-in directory ids of the Themis auth methods GIS, DS and FHIS.
	private static final String[] THEMIS_AUTH_DIRECTORY_IDS = { "-108", "-109", "-111" };

	public static boolean isThemisAuthDirectoryId(String dirId)
	{
		for (String id : THEMIS_AUTH_DIRECTORY_IDS)
		{
			if (id.equals(dirId))
				return true;
		}
		return false;
	}
}
