/*
 * Names a HashMap type from string keys to WifiNetworkRecordList values.
 */
package app.profile;

import java.util.HashMap;

public class ProfileMap extends HashMap<String, WifiNetworkRecordList> {
}
