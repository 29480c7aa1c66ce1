/*
 * Extracts the text of the responseCode element under the iSeelResponse root, matched by path at
 * its end tag, and exposes it through getResponseCode. The code stays an empty string when the
 * element is absent.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseCodeParser extends XmlParserBase {
  private final String responseCodePath[] =
  {
    "iSeelResponse", "responseCode"
  };
  private String responseCode = "";

  public String getResponseCode() {
    return responseCode;
  }

  @Override
  protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

    switch (parser.getEventType()) {
      case XmlPullParser.START_TAG: {
        break;
      }
      case XmlPullParser.END_TAG: {
        if (isCurrentPath(responseCodePath)) {
          responseCode = getText();
        }

      }
      default: {
        break;
      }
    }
    return true;
  }
}
