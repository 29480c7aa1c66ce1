/*
 * Reads a resources XML document and reports one id, type and text value per Resource through
 * ResourceCallback. The Resource start tag records ID and Type, with Type defaulting to Text. The
 * closing Value tag passes getText() with them to the callback and clears the pending fields, so a
 * Resource must carry its attributes before its Value.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import app.profile.XmlParserBase;

import com.fendaTro.OpenMobile.Ui.notifications.ResourceStore.ResourceType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceXmlParser extends XmlParserBase {

    public interface ResourceCallback {
        void addResource(String resourceId, ResourceType type, String value);
    }

    private ResourceCallback callback;

    private String currentResourceId;
    ResourceType currentType = null;

    private final String[] resourcesPath = new String[]{"Resources", "Resource"};
    private final String[] valuePath = new String[]{"Resources", "Resource", "Value"};

    private void resetCurrent() {
        currentResourceId = null;
        currentType = null;
    }

    public ResourceXmlParser(ResourceCallback callback) {
        this.callback = callback;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {

            case XmlPullParser.START_TAG:
                if (isCurrentPath(resourcesPath)) {
                    currentResourceId = parser.getAttributeValue(null, "ID");
                    String type = parser.getAttributeValue(null, "Type");
                    if (null == type) {
                        type = ResourceType.Text.name();
                    }
                    // A Type that is not a ResourceType constant name makes valueOf throw
                    // IllegalArgumentException.
                    currentType = ResourceType.valueOf(type);
                }
                break;

            case XmlPullParser.END_TAG:

                // The fields are reset after each Value, so a second Value in the same Resource is
                // reported with null id and type.
                if (isCurrentPath(valuePath)) {
                    String currentValue = getText();
                    callback.addResource(currentResourceId, currentType, currentValue);
                    resetCurrent();
                }
                break;

        }

        return true;
    }
}
