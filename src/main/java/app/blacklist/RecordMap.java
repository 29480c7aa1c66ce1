package app.blacklist;

import java.util.HashMap;

/**
 * This map holds the a map of authServices.
 *
 */
@SuppressWarnings("serial")
public class RecordMap extends HashMap<String, AccessTrackedAuthService>
{

}
