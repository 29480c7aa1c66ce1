/*
 * Builds an XML activation confirmation from the record's attributes and posts it to the
 * configured confirm URL. buildConfirmXml nests one element per attribute, taking each value
 * escaped through getAttribute. sendActivationConfirmRecord passes the text to a private sender,
 * whose callback only logs whether the reply was HTTP 200.
 */
package app.sqm;

import android.content.Context;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ConfigManager;
import app.util.ConnectConfig;
import app.util.Logger;
import app.util.TextUtil;

public class ActivationConfirmRecord extends BaseRecord {
    /**
     * Element order is fixed. bundleRequest (bundleClass, name, platform, version) comes first,
     * then comments, companyId, guid, pin, principal (email, then nai wrapped in user), profileId,
     * profileVersion and status. The nine outer %s slots take these in that order, so adding an
     * element means adding a slot and an argument together.
     */
    private String buildConfirmXml() {
        return String.format("<activationConfirmation>%s%s%s%s%s%s%s%s%s</activationConfirmation>", new Object[]{String.format("<bundleRequest>%s%s%s%s</bundleRequest>", new Object[]{String.format("<bundleClass>%s</bundleClass>", new Object[]{getAttribute("bundleClass")}), String.format("<name>%s</name>", new Object[]{getAttribute("name")}), String.format("<platform>%s</platform>", new Object[]{getAttribute("platform")}), String.format("<version>%s</version>", new Object[]{getAttribute("version")})}), String.format("<comments>%s</comments>", new Object[]{getAttribute("comments")}), String.format("<companyId>%s</companyId>", new Object[]{getAttribute("companyId")}), String.format("<guid>%s</guid>", new Object[]{getAttribute("guid")}), String.format("<pin>%s</pin>", new Object[]{getAttribute("pin")}), String.format("<principal>%s<user>%s</user></principal>", new Object[]{String.format("<email>%s</email>", new Object[]{getAttribute("email")}), String.format("<nai>%s</nai>", new Object[]{getAttribute("nai")})}), String.format("<profileId>%s</profileId>", new Object[]{getAttribute("profileId")}), String.format("<profileVersion>%s</profileVersion>", new Object[]{getAttribute("profileVersion")}), String.format("<status>%s</status>", new Object[]{getAttribute("status")})});
    }

    /**
     * Escaping happens here, so each value that buildConfirmXml inserts passes through
     * TextUtil.XmlEscape once.
     */
    public String getAttribute(String name) {
        return TextUtil.XmlEscape(getRawAttribute(name));
    }

    /**
     * The lock covers building and starting the request, and the outcome is reported through
     * ActivationHttpSender's callback. Each call makes a fresh sender and HTTP client and sets the
     * content type to text/xml before sending.
     */
    public void sendActivationConfirmRecord(Context context, ActivationType type) {
        synchronized (this) {
            Logger.info("OM.ActivationRecord", new Object[]{"sendHttpRequest with ActivationConfirmRecord"});
            String confirmXml = String.format("%s", new Object[]{buildConfirmXml()});
            String activationConfirmURL = ConfigManager.getInstance(context).getActivationConfirmURL();
            ActivationHttpSender activationHttpSender = new ActivationHttpSender(ConnectConfig.appName);
            activationHttpSender.getHttpClient().setContentType("text/xml");
            activationHttpSender.sendHttpRequest(activationConfirmURL, 1, confirmXml);
        }
    }

    public enum ActivationType {
        Generic,
        Code,
        Wizard,
        Accuris,
        API
    }

    private class ActivationHttpSender implements HttpCallback {
        HttpInterface httpClient = null;

        public ActivationHttpSender(String userAgent) {
            httpClient = new HttpInterface(this, userAgent);
        }

        public HttpInterface getHttpClient() {
            return httpClient;
        }

        /**
         * Success is judged from the client's own status code, not from the httpResponse argument.
         * A 200 is logged as sent; any other code is logged as a failure and is not retried.
         */
        public void httpInterfaceCallback(HttpRequest httpResponse) {
            if (httpClient.getStatusCode() == 200) {
                Logger.info("OM.ActivationRecord", new Object[]{"Successfully sent the activation confirm record"});
            } else {
                Logger.error("OM.ActivationRecord", "Failed to send activation confirm record");
            }
        }

        public void sendHttpRequest(String url, int method, String data) {
            httpClient.sendHttpRequest(url, method, data);
        }
    }
}
