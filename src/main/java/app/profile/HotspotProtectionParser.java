/*
 * Reads the HotspotProtection section of an XML document and hands each setting to a
 * HotspotListener as soon as it is parsed instead of storing the results. Attribute-only elements,
 * the VPN enabled flag and the GatewayList override flag, trigger callbacks at their start tags. A
 * Gateway builds an OperatorEntry across its start tag, its DisplayText child and its end tag,
 * where the finished entry goes to addGateway. DefaultConnectLevel combines an allowModify
 * attribute read at the start tag with the level text read at the end tag.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.NumberParser;

public class HotspotProtectionParser extends XmlParserBase {
  private static final String vpnPath[] =
  {
    "HotspotProtection", "VPN"
  };
  private static final String gatewayListPath[] =
  {
    "HotspotProtection", "VPN", "GatewayList"
  };
  private static final String gatewayPath[] =
  {
    "HotspotProtection", "VPN", "GatewayList", "Gateway"
  };
  private static final String gatewayDisplayTextPath[] =
  {
    "HotspotProtection", "VPN", "GatewayList", "Gateway", "DisplayText"
  };
  private static final String defaultConnectLevelPath[] =
  {
    "HotspotProtection", "VPN", "DefaultConnectLevel"
  };
  /**
   * Carries the allowModify attribute from the DefaultConnectLevel start tag to its end tag; it
   * keeps its previous value when the attribute is absent, initially false.
   */
  private boolean allowModify = false;
  private HotspotListener listener;
  /**
   * Entry under construction between a Gateway start tag and its end tag; DisplayText events
   * update it, so they depend on the enclosing Gateway start tag having created it.
   */
  private OperatorEntry currentGateway;

  public HotspotProtectionParser(HotspotListener listener) {
    this.listener = listener;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
    switch (parser.getEventType()) {
      case XmlPullParser.START_TAG: {

        if (isCurrentPath(vpnPath)) {
          String enabled = parser.getAttributeValue(null, "enabled");
          // Any value other than yes, ignoring case, including a missing attribute, is reported as
          // false; the override, default and UseDefault attributes below follow the same rule.
          boolean value = enabled != null && enabled.compareToIgnoreCase("yes") == 0;

          listener.onHotspotProtection(value);
        } else if (isCurrentPath(gatewayListPath)) {
          String override = parser.getAttributeValue(null, "override");
          boolean value = override != null && override.compareToIgnoreCase("yes") == 0;

          listener.onOverrideGatewayList(value);
        } else if (isCurrentPath(gatewayPath)) {

          String gateway = parser.getAttributeValue(null, "hostName");
          String code = parser.getAttributeValue(null, "isoCountryCode");
          String defaultValue = parser.getAttributeValue(null, "default");

          boolean isDefault = defaultValue != null && defaultValue.compareToIgnoreCase("yes") == 0;

          currentGateway = new OperatorEntry(gateway, code, isDefault);
        } else if (isCurrentPath(gatewayDisplayTextPath)) {
          String resourceId = parser.getAttributeValue(null, "ResourceID");
          String resourceFile = parser.getAttributeValue(null, "ResourceFile");
          String useDefault = parser.getAttributeValue(null, "UseDefault");
          boolean value = useDefault != null && useDefault.compareToIgnoreCase("yes") == 0;

          currentGateway.setResource(resourceId, resourceFile, value);

        } else if (isCurrentPath(defaultConnectLevelPath)) {
          String allow = parser.getAttributeValue(null, "allowModify");

          if (allow != null) {
            allowModify = allow.compareToIgnoreCase("yes") == 0;
          }
        }
        break;
      }
      case XmlPullParser.END_TAG: {
        if (isCurrentPath(gatewayPath)) {
          listener.addGateway(currentGateway);
        } else if (isCurrentPath(gatewayDisplayTextPath)) {
          String text = getText();
          currentGateway.setDefaultDisplayText(text);
        } else if (isCurrentPath(defaultConnectLevelPath)) {
          // The level text is converted by NumberParser.getInteger and reported together with
          // allowModify as read at the start tag.
          int level = NumberParser.getInteger(getText());

          listener.onDefaultConnectLevel(level, allowModify);
        }
        break;
      }
    }

    return true;
  }

  /**
   * Receives settings in document order; addGateway is called once for each closed Gateway
   * element, after the end tag of its DisplayText has set the display text.
   */
  public interface HotspotListener {
    public void addGateway(OperatorEntry entry);

    public void onDefaultConnectLevel(int level, boolean allowModify);

    public void onHotspotProtection(boolean enabled);

    public void onOverrideGatewayList(boolean value);

  }

}
