/*
 * Builds a connection record as XML text. The connection element holds the client id with its
 * stored timestamp, the company id, SDK version, stage and index, a wifi block and an optional
 * geoLocation block, with getXMLHeader output before it and getXMLFooter output after it. Each
 * build method fills its own buffer from the record's attributes by name, and getFormattedRecord
 * joins the pieces in a fixed order.
 */
package app.sqm2;

import android.content.Context;

import app.profile.UserPref;
import app.util.TextUtil;
import com.sollevel.osplugin.locationservice.LocationUtil;

class ConnectionRecord extends BaseConnectionRecord {
    private String buildWifiAttributes() {
        // The capacity of 1000 is only a starting size, and the buffer grows if the attributes
        // need more.
        StringBuffer buffer = new StringBuffer(1000);
        addAttribute(buffer, "loginString");
        addAttribute(buffer, "clientMacAddress");
        addAttribute(buffer, "accessPointMacAddress");
        addAttribute(buffer, "ssid");
        addAttribute(buffer, "locationDescription");
        addAttribute(buffer, "locationGroupId");
        addAttribute(buffer, "locationId");
        addAttribute(buffer, "loginUrl");
        addAttribute(buffer, "securityMode");
        addAttribute(buffer, "accessProcedure");
        addAttribute(buffer, "authMethod");
        addAttribute(buffer, "directoryId");
        addAttribute(buffer, "signalStrength");
        // gisReplyMessage is the one attribute here that goes through appendRawAttribute instead
        // of addAttribute.
        appendRawAttribute(buffer, "gisReplyMessage");
        return buffer.toString();
    }

    private String buildGeoAttributes() {
        StringBuffer buffer = new StringBuffer(1000);
        addAttribute(buffer, "latlong");
        addAttribute(buffer, "source");
        return buffer.toString();
    }

    private String buildLocClassAttributes() {
        StringBuffer buffer = new StringBuffer(1000);
        addAttribute(buffer, "locClass");
        return buffer.toString();
    }

    private String buildLinkAttributes() {
        StringBuffer buffer = new StringBuffer(1000);
        addAttribute(buffer, "linkSpeed");
        // frequency is left out when its value is null or empty, while linkSpeed is always added.
        if (!TextUtil.isNullOrEmpty(getAttribute("frequency"))) {
            addAttribute(buffer, "frequency");
        }
        return buffer.toString();
    }

    private String buildGeoLocation(Context context, String authMethod) {
        String attribs = buildGeoAttributes();
        // The block is written only when a location provider is on, authMethod is non-empty and
        // the geo attributes produced text. Otherwise the empty string leaves the connection
        // element without a geoLocation.
        if (LocationUtil.isAnyProviderEnabled(context) && !TextUtil.isNullOrEmpty(authMethod) && !TextUtil.isNullOrEmpty(attribs)) {
            return String.format("<geoLocation>\n%s</geoLocation>\n", new Object[]{attribs});
        }
        return "";
    }

    @Override
    public String getFormattedRecord(Context context) {
        String header = buildAttributesXml();
        String wifiAttribs = buildWifiAttributes();
        // The value passed to buildGeoLocation as authMethod is the accessProcedure attribute.
        String authMethod = getAttribute("accessProcedure");
        // Inside wifi, the buildAttributesXml output comes first, followed by the wifi, locClass
        // and link attributes in that order.
        String wifi = String.format(" <wifi>\n%s%s%s%s</wifi>\n", new Object[]{header, wifiAttribs, buildLocClassAttributes(), buildLinkAttributes()});
        return getXMLHeader() + String.format("<connection>%s%s%s%s%s%s</connection>\n\n", new Object[]{String.format(" <clientId timestamp=\"%s\">%s</clientId>\n", new Object[]{UserPref.getInstance(context).getClientIDTimestamp(), getAttribute("clientId")}), String.format(" <companyId>%s</companyId>\n", new Object[]{getAttribute("companyid")}), String.format(" <sdkVersion>%s</sdkVersion>\n", new Object[]{getAttribute("sdkVersion")}), String.format(" <stage>%s</stage><index>%s</index>\n", new Object[]{getAttribute("stage"), getAttribute("index")}), wifi, buildGeoLocation(context, authMethod)}) + getXMLFooter();
    }
}
