/*
 * Parses a profile XML document into its ID, account ID, version, target platform and two flags.
 * The profile ID comes from the id attribute on the root Profile start tag; the other values come
 * from element text read at the end tags of the paths below. Elements that never appear leave
 * their fields at null or false, except replaceProfile, which stays true.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileParser extends XmlParserBase {
  public static final FileNameWithExtension profilePath = new FileNameWithExtension("Profile", "XML");

  private final String rootPath[] =
  {
    "Profile"
  };
  private final String accountIdPath[] =
  {
    "Profile", "AccountID"
  };
  private final String namePath[] =
  {
    "Profile", "Name"
  };
  private final String versionPath[] =
  {
    "Profile", "Version"
  };
  private final String statusPath[] =
  {
    "Profile", "Status"
  };
  private final String replaceProfilePath[] =
  {
    "Profile", "ReplaceProfile"
  };

  private final String platformPath[] =
  {
    "Profile", "TargetBundle", "Platform"
  };

  /**
   * Version under TargetBundle has its own path, separate from Profile Version, so only the
   * top-level Version element fills version.
   */
  private final String targetVersionPath[] =
  {
    "Profile", "TargetBundle", "Version"
  };

  private String profileId;
  private String accountId;
  private String version;
  private boolean testProfile;
  private boolean replaceProfile = true;
  private String platform;

  public String getAccountId() {
    return accountId;
  }

  public String getPlatform() {
    return platform;
  }

  public String getProfileId() {
    return profileId;
  }

  public String getVersion() {
    return version;
  }

  public boolean isReplaceProfileEnabled() {
    return replaceProfile;
  }

  public boolean isTestProfile() {
    return testProfile;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

    switch (parser.getEventType()) {
      case XmlPullParser.START_TAG: {
        if (isCurrentPath(rootPath)) {
          profileId = parser.getAttributeValue(null, "id");
        }
        break;
      }
      case XmlPullParser.END_TAG: {
        if (isCurrentPath(accountIdPath)) {
          accountId = getText();
        } else if (isCurrentPath(namePath)) {
          getText();
        } else if (isCurrentPath(versionPath)) {
          version = getText();
        } else if (isCurrentPath(statusPath)) {
          // Only a Status text of test, ignoring case, marks a test profile; any other status
          // clears the flag.
          testProfile = getText().equalsIgnoreCase("test");
        } else if (isCurrentPath(platformPath)) {
          platform = getText();
        } else if (isCurrentPath(targetVersionPath)) {
          getText();
        } else if (isCurrentPath(replaceProfilePath)) {
          // Replacement stays enabled when the element is absent, but a ReplaceProfile element
          // whose text is anything other than Yes, ignoring case, disables it.
          replaceProfile = getText().equalsIgnoreCase("Yes");
        }
      }
      default: {
        break;
      }
    }
    return true;
  }
}
