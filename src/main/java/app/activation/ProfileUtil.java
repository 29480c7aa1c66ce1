/*
 * Reports whether the bundled profile resource exists and holds any data, by reading only its
 * first byte; any failure to open or read it is logged and counts as absent.
 */
package app.activation;

import android.content.Context;

import app.core.ConfigFileIds;
import app.util.Logger;

import java.io.InputStream;

/**
 * Questions about the profile that the app package ships in res/raw.
 */
public class ProfileUtil
{
	/**
	 * @return true if the package holds a bundled profile with content (an empty placeholder
	 *         file does not count)
	 */
	public static boolean isNonEmptyProfilePresent(Context context)
	{
		InputStream in = null;
		try
		{
			in = context.getResources().openRawResource(ConfigFileIds.open_mobile_profile);
			// Reading a single byte is enough: read() returns -1 only at end of stream, so a
			// zero-length placeholder gives false and any content gives true.
			return in.read() != -1;
		}
		catch (Exception e)
		{
			Logger.info("OM.ProfileUtil", "no bundled profile: ", e.getMessage());
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// nothing to do
				}
			}
		}
	}
}
