/*
 * Extracts an authorization decision from an authorizationResponse XML document: end tags for
 * result, action, profile ID, PIN and reason are matched by path, and their text is stored in
 * fields read through the getters. Only a result text equal to Authorized, ignoring case, sets
 * authorized; any other value or a missing element leaves it false.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.TextUtil;

public class AuthorizationResponseParser extends XmlParserBase {
  private final String resultPath[] =
  {
    "authorizationResponse", "result"
  };
  private final String actionPath[] =
  {
    "authorizationResponse", "action"
  };
  private final String profileIdPath[] =
  {
    "authorizationResponse", "profile", "profileId"
  };
  private final String pinPath[] =
  {
    "authorizationResponse", "profile", "pin"
  };
  private final String reasonPath[] =
  {
    "authorizationResponse", "reason"
  };
  private boolean authorized = false;
  private String profileId = "";
  private String pin = "";
  private String reason = null;
  private String action = null;

  public String getAction() {
    return action;
  }

  public String getPin() {
    return pin;
  }

  public String getProfileId() {
    return profileId;
  }

  public boolean isAuthorized() {
    return authorized;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

    // Start tags carry nothing this parser uses; only END_TAG events, where getText supplies the
    // element text, change state.
    switch (parser.getEventType()) {
      case XmlPullParser.START_TAG: {

        break;
      }
      case XmlPullParser.END_TAG: {
        if (isCurrentPath(resultPath)) {
          if (getText().equalsIgnoreCase("Authorized")) {
            authorized = true;
          }
        } else if (isCurrentPath(actionPath)) {
          action = getText();
        } else if (isCurrentPath(profileIdPath)) {
          profileId = getText();
        } else if (isCurrentPath(pinPath)) {
          pin = getText();
        } else if (isCurrentPath(reasonPath)) {
          reason = getText();
        }

      }
      default: {
        break;
      }
    }
    return true;
  }

  /**
   * Lists the parsed fields in a readable block; the PIN itself is never printed, only whether it
   * is empty, and the result shows as Authorized or Rejected.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("AuthorizationResponse [");
    sb.append("\n action\t= ").append(action);
    sb.append("\n reason\t= ").append(reason);
    sb.append("\n result\t= ").append(authorized ? "Authorized" : "Rejected");
    sb.append("\n profileid\t= ").append(profileId);
    sb.append("\n pin\t\t= ").append(TextUtil.isNullOrEmpty(pin) ? "empty" : "not empty");
    sb.append("\n]");

    return sb.toString();
  }
}
