/*
 * Parses a pre-authentication XML config into condition records keyed by their id attribute and
 * network records keyed by their name attribute, each network carrying its list of actions. Start
 * tags create or fill records, and the current condition, network and action fields link nested
 * elements to their parents. So an Action must follow a Network, and an Execute must follow an
 * Action. The end of a PassCriteria element names the current action from its text. getVersion
 * runs a separate parse only to pull the version attributes of the root element.
 */
package app.profile;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.model.ConfigRecord;
import app.model.SessionData2;
import app.model.UserProfile;
import app.util.Logger;
import app.util.StringConcat;
import app.util.TextUtil;

public class PreAuthConfigParser extends XmlParserBase
{
  public static final FileNameWithExtension PRE_AUTH_TYPE = new FileNameWithExtension("PreAuthV2", "XML");

  String[] pathNames = { "PreAuth", "Network", "Actions", "Action", "PassCriteria" };
  StringConcat versionInfo = null;

  SessionData2      currentCondition = null;
  HashMap<String, SessionData2> conditions = new HashMap();
  HashMap<String, UserProfile> networks = new HashMap();
  ConfigRecord      currentAction = null;
  UserProfile       currentNetwork = null;
  
  private boolean isYes(String yesNo)
  {
    // Case-insensitive, so "yes" and "YES" count; null, empty or any other text gives false.
    return (!TextUtil.isNullOrEmpty(yesNo)) && (yesNo.equalsIgnoreCase("Yes"));
  }
  
  public static String getVersion(Context context, ConfigManager.ConfigLocation location)
  {
    PreAuthConfigParser parser = new PreAuthConfigParser();    
    File configFile = ConfigManager.getInstance(context).findConfigFile(new ConfigManager.ConfigLocation[] {location},
                                   PRE_AUTH_TYPE);
    // When no file is found, versionInfo stays null and the method returns an empty string.
    if (configFile != null)
    {
      FileInputStream myInput = null;
      try
      {
        myInput = new FileInputStream(configFile);
        parser.readXML(myInput);
      }
      catch (Exception e1)
      {
        // A read failure is only logged; any version parsed before the failure is still used
        // below.
        Logger.error("OM.PreAuthXml", "Could not find file... to load version");
      }
      finally
      {
        ConfigManager.close(myInput);
      }
    }
    String versionStr = parser.versionInfo != null ? parser.versionInfo.getString() : "";
    if (TextUtil.isNullOrEmpty(versionStr))
      return "";
    // With a PreAuth element carrying all three version attributes, the result is "&preauth="
    // followed by the StringConcat text; otherwise it is "".
    return "&preauth=" + versionStr;
  }
  
  public void parseVersionInfo(XmlPullParser parser) {
    final String id = parser.getAttributeValue(null, "id");
    final String sep = parser.getAttributeValue(null, "delimiter");
    final String val = parser.getAttributeValue(null, "version");
    // All three attributes must be present and non-empty, or versionInfo keeps its earlier value.
    if (TextUtil.isNullOrEmpty(id) || TextUtil.isNullOrEmpty(sep) || TextUtil.isNullOrEmpty(val)) {
        return;
    }
    this.versionInfo = new StringConcat(id, sep, val);
  }
  
  @Override
  protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
  {
    String tagName = parser.getName();
    switch (parser.getEventType())
    {
    case XmlPullParser.START_DOCUMENT:
      break;
    case XmlPullParser.START_TAG:
    {
      if (tagName.equals("PreAuth")) {
          parseVersionInfo(parser);
      }
      else if (tagName.equals("Condition"))
      {
        this.currentCondition = new SessionData2();
        // The id attribute lands in state and serves as the map key, so a later Condition with the
        // same id replaces the earlier one; missing attributes become empty strings.
        this.currentCondition.state = TextUtil.null2Empty(parser.getAttributeValue("", "id"));
        this.currentCondition.userId = TextUtil.null2Empty(parser.getAttributeValue("", "state"));
        this.currentCondition.token = TextUtil.null2Empty(parser.getAttributeValue("", "type"));
        this.currentCondition.host = TextUtil.null2Empty(parser.getAttributeValue("", "value"));
        this.currentCondition.port = TextUtil.null2Empty(parser.getAttributeValue("", "path"));
        this.conditions.put(this.currentCondition.state, this.currentCondition);
      }
      else if (tagName.equals("Network")) {
    	this.currentNetwork = new UserProfile();
        this.currentNetwork.status = TextUtil.null2Empty(parser.getAttributeValue("", "name"));
        this.currentNetwork.username = TextUtil.null2Empty(parser.getAttributeValue("", "matchType"));
        this.currentNetwork.active = isYes(TextUtil.null2Empty(parser.getAttributeValue("", "followHTMLRedirect")));
        this.currentNetwork.email = TextUtil.null2Empty(parser.getAttributeValue("", "userAgent"));
      }
      else if (tagName.equals("Action")) {
        // the network is registered once it has an action
        this.currentAction = new ConfigRecord();
        this.currentNetwork.records.add(this.currentAction);
        // Each Action puts the same network again under its name attribute, so networks sharing a
        // name overwrite one another in the map.
        this.networks.put(this.currentNetwork.status, this.currentNetwork);
      }
      else if (tagName.compareTo("Execute") == 0) {
        this.currentAction.entry.type = TextUtil.null2Empty(parser.getAttributeValue("", "command"));
        this.currentAction.entry.value = TextUtil.null2Empty(parser.getAttributeValue("", "value"));
        this.currentAction.entry.key = TextUtil.null2Empty(parser.getAttributeValue("", "nextCommand"));
      }
      break;
    }
    case XmlPullParser.END_TAG:
      // Matches only the closing PassCriteria tag at exactly
      // PreAuth/Network/Actions/Action/PassCriteria. The text is the last text read inside it,
      // which was reset to empty when the tag opened.
      if (isCurrentPath(this.pathNames)) {
        this.currentAction.name = TextUtil.null2Empty(getText());
      }
      break;
    default:
    }
    return true;
  }
}
