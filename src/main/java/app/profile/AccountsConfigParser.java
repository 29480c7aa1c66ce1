/*
 * Parses an account settings XML document event by event, matching each start and end tag against
 * fixed element paths and storing what it finds in fields that callers read through the accessor
 * methods. Start tags supply attributes: display-text and description elements record a resource
 * ID and resource file in resourceMap, display-text elements also decide whether a default label
 * is used, and Domain and ACA elements set flags. End tags supply element text for the prefix,
 * domain list, permission booleans, default values, display texts, auth format, description and
 * pre-auth validation. A field keeps its initial value when its element never appears, and
 * setUpAutoAssignedAccounts can overwrite several fields without any parsing.
 */
package app.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.TextUtil;

/**
 * Reads the account settings document through XmlParserBase path matching and holds the result
 * in fields whose initial values are the defaults used when an element is absent.
 */
public class AccountsConfigParser extends XmlParserBase {
  public static final FileNameWithExtension ACA_PATH_UNUSED = new FileNameWithExtension("Accounts", "XML");

  /**
   * Each path array is passed to isCurrentPath from XmlParserBase and lists element names from the
   * Accounts root down to the element of interest.
   */
  private final String[] accountsPath = {
      "Accounts", "Account"
  };
  private final String[] displayTextPath = {
      "Accounts", "Account", "DisplayText"
  };
  private final String[] descriptionPath = {
      "Accounts", "Account", "Description"
  };
  /**
   * The Prefix, Username, Domain and Password paths end in the same names, such as Show or
   * AllowModify, so a closing tag is attributed by its full path and not by its own name.
   */
  private final String[] showPath = {
      "Accounts", "Account", "Attributes", "Prefix", "Display", "Show"
  };
  private final String[] allowModifyPath = {
      "Accounts", "Account", "Attributes", "Prefix", "Display", "AllowModify"
  };
  private final String[] prefixDisplayTextPath = {
      "Accounts", "Account", "Attributes", "Prefix", "Display", "DisplayText"
  };
  private final String[] prefixDefaultValuePath = {
      "Accounts", "Account", "Attributes", "Prefix", "DefaultValue"
  };
  private final String[] usernameDefaultValuePath = {
      "Accounts", "Account", "Attributes", "Username", "DefaultValue"
  };
  private final String[] passwordDefaultValuePath = {
      "Accounts", "Account", "Attributes", "Password", "DefaultValue"
  };
  private final String[] domainPath = {
      "Accounts", "Account", "Attributes", "Domain"
  };
  private final String[] domainListPath = {
      "Accounts", "Account", "Attributes", "Domain", "List", "Value"
  };
  private final String[] domainShowPath = {
      "Accounts", "Account", "Attributes", "Domain", "Display", "Show"
  };
  private final String[] authFormatPath = {
      "Accounts", "Account", "Attributes", "AuthFormat"
  };
  private final String[] usernameAllowModifyPath = {
      "Accounts", "Account", "Attributes", "Username", "Display", "AllowModify"
  };
  private final String[] domainAllowModifyPath = {
      "Accounts", "Account", "Attributes", "Domain", "Display", "AllowModify"
  };
  private final String[] passwordAllowModifyPath = {
      "Accounts", "Account", "Attributes", "Password", "Display", "AllowModify"
  };
  private final String[] passwordAllowEditCachePath = {
      "Accounts", "Account", "Attributes", "Password", "Cache", "AllowEditCache"
  };
  private final String[] usernameDisplayTextPath = {
      "Accounts", "Account", "Attributes", "Username", "Display", "DisplayText"
  };
  private final String[] domainDisplayTextPath = {
      "Accounts", "Account", "Attributes", "Domain", "Display", "DisplayText"
  };
  private final String[] passwordDisplayTextPath = {
      "Accounts", "Account", "Attributes", "Password", "Display", "DisplayText"
  };
  private final String[] preAuthValidationPath = {
      "Accounts", "PreAuthValidation"
  };
  private final String[] acaPath = {
      "Accounts", "ACA"
  };

  /**
   * Holds the attribute value read most recently by a display-text or description start tag; each
   * read overwrites it, so after one of those start tags it holds the ResourceFile value.
   */
  String lastAttributeValue;
  /**
   * The initial values below are what the getters report when the document lacks the matching
   * element; for example, with no Domain Display Show element showDomain stays true, while with no
   * Prefix Display Show element showPrefix stays false.
   */
  private String prefix = "";
  private ArrayList<String> domainList = new ArrayList<>();
  private boolean showDomain = true;
  private boolean showPrefix = false;
  private boolean allowModifyUsername = true;
  private boolean allowModifyDomain = true;
  private boolean allowModifyPassword = true;
  private boolean allowModifyPrefix = false;
  private boolean allowEditCache = true;
  private boolean allowDefaultUserlabel = false;
  private boolean allowDefaultPasswordlabel = false;
  private boolean allowDefaultDomainlabel = false;
  private boolean allowDefaultPrefixlabel = false;
  private String prefixDisplayText = "";
  private String usernameDisplayText = "";
  private String domainDisplayText = "";
  private String passwordDisplayText = "";
  /**
   * Set only when the Prefix Display Show element closes, so usingPrefix() reports that the
   * element was present, while showPrefix() reports its value.
   */
  private boolean usingPrefixFlag = false;
  private String usernameDefaultValue = "";
  private String passwordDefaultValue = "";
  /**
   * Default used when no AuthFormat element is parsed; an AuthFormat end tag replaces it with the
   * element text, and setUpAutoAssignedAccounts replaces it with its argument.
   */
  private String authFormat = "%a%u@%d";
  /**
   * Only the Username DisplayText start tag updates this from its ResourceFile attribute; the
   * other display-text elements keep their file name solely in their own ResourceSetting.
   */
  private String resourceFilename = "";
  private String accountDescription = "";
  private boolean domainConfigured = false;
  private boolean preAuthValidationEnabled = false;
  private boolean acaEnabled = false;

  /**
   * Keyed by the fixed names Username, Domain, Password, Description and Prefix; a repeated
   * element of the same kind replaces the earlier entry, so the last one in the document wins.
   */
  Map<String, ResourceSetting> resourceMap = new HashMap<>();

  private ResourceSetting findResource(String attribute) {
    return resourceMap.get(attribute);
  }

  private String getAttributeValue(XmlPullParser parser, String attributename) {
    return parser.getAttributeValue(null, attributename);
  }

  public boolean allowDefaultDomainlabel() {
    return allowDefaultDomainlabel;
  }

  public boolean allowDefaultPasswordlabel() {
    return allowDefaultPasswordlabel;
  }

  public boolean allowDefaultPrefixlabel() {
    return allowDefaultPrefixlabel;
  }

  public boolean allowDefaultUserlabel() {
    return allowDefaultUserlabel;
  }

  public boolean allowEditCache() {
    return allowEditCache;
  }

  public boolean allowModifyDomain() {
    return allowModifyDomain;
  }

  public boolean allowModifyPassword() {
    return allowModifyPassword;
  }

  public boolean allowModifyPrefix() {
    return allowModifyPrefix;
  }

  public boolean allowModifyUsername() {
    return allowModifyUsername;
  }

  public String domainDisplayText() {
    return domainDisplayText;
  }

  /**
   * Unlike the other resource-ID getters, which return null when no matching element was parsed,
   * this returns an empty string when no Description element was seen.
   */
  public String getAccDescriptionResourceId() {
    ResourceSetting resourceSetting = findResource("Description");
    return resourceSetting != null ? resourceSetting.getResourceId() : "";
  }

  public String getAccountDescription() {
    return accountDescription;
  }

  public String getAuthFormat() {
    return authFormat;
  }

  /**
   * Returns the parser's own list rather than a copy, so a caller's changes show up in later
   * calls; Value elements from every Account accumulate here, duplicates included.
   */
  public ArrayList<String> getDomainList() {
    return domainList;
  }

  public String getDomainResourceId() {
    ResourceSetting resourceSetting = findResource("Domain");
    return resourceSetting != null ? resourceSetting.getResourceId() : null;
  }

  public boolean getIsAcaEnabled() { return acaEnabled; }

  public boolean getIsPreAuthValidationEnabled() {
    return preAuthValidationEnabled;
  }

  public String getPasswordResourceId() {
    ResourceSetting resourceSetting = findResource("Password");
    return resourceSetting != null ? resourceSetting.getResourceId() : null;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getPrefixResourceId() {
    ResourceSetting resourceSetting = findResource("Prefix");
    return resourceSetting != null ? resourceSetting.getResourceId() : null;
  }

  public String getResourceFilename() {
    return resourceFilename;
  }

  public String getUsernameResourceId() {
    ResourceSetting resourceSetting = findResource("Username");
    return resourceSetting != null ? resourceSetting.getResourceId() : null;
  }

  public boolean isDomainConfigured() {
    return domainConfigured;
  }

  public String passwordDefaultValue() {
    return passwordDefaultValue;
  }

  public String passwordDispalyText() {
    return passwordDisplayText;
  }

  public String prefixDisplayText() {
    return prefixDisplayText;
  }

  /**
   * Called for each parser event; START_TAG branches read attributes, END_TAG branches read
   * element text through getText or getBoolean, other events change nothing, and true is returned
   * in every case.
   */
  @Override
  protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

    switch (parser.getEventType()) {
      case XmlPullParser.START_TAG: {
        // A field's DisplayText start tag is handled before its end tag: useDefaultResourceValue
        // sets the allowDefault flag here, and the END_TAG branch for the same path then skips
        // storing the element text when that flag is true.
        if (isCurrentPath(usernameDisplayTextPath)) {

          allowDefaultUserlabel = useDefaultResourceValue(parser);

          ResourceSetting resourceSetting = new ResourceSetting();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resourceSetting.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resourceSetting.setResourceFileName(lastAttributeValue);
          resourceFilename = lastAttributeValue;

          resourceMap.put("Username", resourceSetting);

        } else if (isCurrentPath(domainDisplayTextPath)) {

          allowDefaultDomainlabel = useDefaultResourceValue(parser);

          ResourceSetting resourceSetting = new ResourceSetting();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resourceSetting.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resourceSetting.setResourceFileName(lastAttributeValue);

          resourceMap.put("Domain", resourceSetting);

        } else if (isCurrentPath(passwordDisplayTextPath)) {

          allowDefaultPasswordlabel = useDefaultResourceValue(parser);

          ResourceSetting resourceSetting = new ResourceSetting();

          lastAttributeValue = getAttributeValue(parser, "ResourceID");
          resourceSetting.setResourceId(lastAttributeValue);

          lastAttributeValue = getAttributeValue(parser, "ResourceFile");
          resourceSetting.setResourceFileName(lastAttributeValue);

          resourceMap.put("Password", resourceSetting);

        } else if (isCurrentPath(accountsPath)) {
          getAttributeValue(parser, "Name");

        } else if (isCurrentPath(descriptionPath)) {

          ResourceSetting resourceSetting = new ResourceSetting();

          resourceSetting.setResourceId(lastAttributeValue = getAttributeValue(parser, "ResourceID"));

          resourceSetting.setResourceFileName(lastAttributeValue = getAttributeValue(parser, "ResourceFile"));

          resourceMap.put("Description", resourceSetting);

        } else if (isCurrentPath(domainPath)) {

          // Set as soon as the Domain element opens, whatever it contains, so an empty Domain
          // element still counts as configured; parsing never clears it again.
          domainConfigured = true;

        } else if (isCurrentPath(prefixDisplayTextPath)) {

          allowDefaultPrefixlabel = useDefaultResourceValue(parser);

          ResourceSetting resourceSetting = new ResourceSetting();
          resourceSetting.setResourceId(lastAttributeValue = getAttributeValue(parser, "ResourceID"));

          resourceSetting.setResourceFileName(lastAttributeValue = getAttributeValue(parser, "ResourceFile"));

          resourceMap.put("Prefix", resourceSetting);
        } else if (isCurrentPath(acaPath)) {
          // A missing Enabled attribute passes through TextUtil.null2Empty before the comparison;
          // only a value equal to yes, ignoring case, turns the flag on, and parsing never turns
          // it back off.
          String enabled = TextUtil.null2Empty(getAttributeValue(parser, "Enabled"));
          if (enabled.equalsIgnoreCase("yes")) {
            acaEnabled = true;
          }
        }
        break;
      }
      // Text-bearing elements are read here because their content is complete only at the end tag;
      // each branch overwrites its field, so for repeated elements the last occurrence is kept,
      // except domain list values, which are appended.
      case XmlPullParser.END_TAG:
        if (isCurrentPath(prefixDefaultValuePath)) {
          prefix = getText();
        } else if (isCurrentPath(domainListPath)) {
          // Each Value end tag adds one entry; for example, two Value elements under Domain List
          // give a two-element list in document order.
          domainList.add(getText());
        } else if (isCurrentPath(domainShowPath)) {
          showDomain = getBoolean();
        } else if (isCurrentPath(usernameAllowModifyPath)) {
          allowModifyUsername = getBoolean();
        } else if (isCurrentPath(domainAllowModifyPath)) {
          allowModifyDomain = getBoolean();
        } else if (isCurrentPath(passwordAllowModifyPath)) {
          allowModifyPassword = getBoolean();
        } else if (isCurrentPath(showPath)) {
          usingPrefixFlag = true;
          showPrefix = getBoolean();
        } else if (isCurrentPath(allowModifyPath)) {
          allowModifyPrefix = getBoolean();
        } else if (isCurrentPath(prefixDisplayTextPath)) {
          prefixDisplayText = getText();
        } else if (isCurrentPath(usernameDefaultValuePath)) {
          usernameDefaultValue = getText();
        } else if (isCurrentPath(passwordDefaultValuePath)) {
          passwordDefaultValue = getText();
        } else if (isCurrentPath(usernameDisplayTextPath)) {
          // When useDefaultResourceValue returned true at the matching start tag, the element text
          // is ignored and the display text keeps its previous value, initially an empty string;
          // the Domain and Password branches below follow the same rule.
          if (!allowDefaultUserlabel) {
            usernameDisplayText = getText();
          }

        } else if (isCurrentPath(domainDisplayTextPath)) {
          if (!allowDefaultDomainlabel) {
            domainDisplayText = getText();
          }

        } else if (isCurrentPath(passwordDisplayTextPath)) {
          if (!allowDefaultPasswordlabel) {
            passwordDisplayText = getText();
          }

        } else if (isCurrentPath(passwordAllowEditCachePath)) {
          allowEditCache = getBoolean();
        } else if (isCurrentPath(authFormatPath)) {
          authFormat = getText();
        } else if (isCurrentPath(displayTextPath)) {
          getText();

        } else if (isCurrentPath(descriptionPath)) {
          accountDescription = getText();
        } else if (isCurrentPath(preAuthValidationPath)) {
          preAuthValidationEnabled = false;
          preAuthValidationEnabled = getBoolean();
        }

        break;
    }
    return true;
  }

  /**
   * Overwrites seven settings directly from the arguments; fields not listed, such as the domain
   * list, display texts and permission flags, keep their parsed or initial values, and a later
   * parse can overwrite these seven again.
   */
  public void setUpAutoAssignedAccounts(
      boolean allowModifyPrefix,
      String prefixValue,
      boolean domainConfigurationEnabled,
      boolean acaEnabled,
      boolean preAuthValidationEnabled,
      String authFormat,
      String resourceFilename) {

    this.domainConfigured = domainConfigurationEnabled;
    this.prefix = prefixValue;
    this.allowModifyPrefix = allowModifyPrefix;
    this.acaEnabled = acaEnabled;
    this.preAuthValidationEnabled = preAuthValidationEnabled;
    this.authFormat = authFormat;
    this.resourceFilename = resourceFilename;
  }

  public boolean showDomain() {
    return showDomain;
  }

  public boolean showPrefix() {
    return showPrefix;
  }

  public String usernameDefaultValue() {
    return usernameDefaultValue;
  }

  public String usernameDisplayText() {
    return usernameDisplayText;
  }

  public boolean usingPrefix() {
    return usingPrefixFlag;
  }
}
