/*
 * Parses a CMPolicy XML document one event at a time. It builds per-network policies keyed by
 * network name and pushes session-timeout settings into the shared SessionLimitController.
 * processXml runs for each start and end tag, and the element path arrays decide which branch
 * handles the event. A Policy start tag clears currentPolicy, and an InList Network.Name end tag
 * opens a new NetworkPolicy. Later Method and Parameter elements of that Policy either act on that
 * network policy or, when no network was named, configure the session timeout. reset clears the
 * map and turns the timeout off.
 */
package app.profile;

import android.content.Context;

import app.policy.SessionLimitController;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * Reads/parses/processes the CMPolicy xml policy file
 */
public class CMPolicyParser extends XmlParserBase {
    /**
     * Name and extension of the policy file this parser handles.
     */
    public final static FileNameWithExtension tag = new FileNameWithExtension("CMPolicy", "XML");

    /**
     * Element paths matched against the current position; parameterPath nests one level under
     * methodPath, so a Parameter tag is handled by its own branch, not the Method one.
     */
    private final String[] policyPath = {"CMPolicy", "Policy"};
    private final String[] eventPath = {"CMPolicy", "Policy", "Event"};
    private final String[] criteriaPath = {"CMPolicy", "Policy", "Criteria", "Condition"};
    private final String[] networkNamePath = {"CMPolicy", "Policy", "Criteria", "Condition", "Network.Name"};
    private final String[] methodPath = {"CMPolicy", "Policy", "ActionList", "Method"};
    private final String[] parameterPath = {"CMPolicy", "Policy", "ActionList", "Method", "Parameter"};

    /**
     * The policy opened by an InList network name within the current Policy element; later
     * methods and parameters of that Policy apply to it.
     */
    private NetworkPolicy currentPolicy;
    /**
     * Operator attribute of the latest Criteria Condition; only "InList" makes a following
     * Network.Name create a policy.
     */
    private String operator = "";
    /**
     * Name attribute of the latest Method, kept so the end tags of its Parameter children know
     * which action they belong to.
     */
    private String methodName = "";
    private String parameterName = "";
    private String sessionTimeout;
    private String warnBefore;
    private String userMessage;
    private boolean warnTimeout;
    private boolean timeoutSet = false;
    /**
     * Policies keyed by network name; a repeated name replaces the earlier entry.
     */
    private HashMap<String, NetworkPolicy> networkPolicies = new HashMap<String, NetworkPolicy>();

    private SessionLimitController settings;

    /**
     * Per-network options read from the policy; DoNotShow is the flag stored here and exposed
     * through getDoNoShow.
     */
    public class NetworkPolicy {
        private String name;
        private boolean doNotShow = false;

        public NetworkPolicy(String name) {
            this.name = name;
        }

        // XXX: implement these functions if there's a need for them
        public void setRenamedNetwork(String n) {}
        public void setAnnotation(String s) {}
        public void setDisableAutoConnect(boolean f) {}
        public void setSortToTop(boolean f) {}
        public void setDisableOthers(boolean f) {}
        public void setShowAsDisabled (boolean f) {}

        public void setDoNotShow(boolean d) {
            doNotShow = d;
        }

        public boolean getDoNoShow() {
            return doNotShow;
        }
    }

    public CMPolicyParser(Context c) {
        // Timeout settings are written to the SessionLimitController instance for this context.
        settings = SessionLimitController.getInstance(c);
    }

    /**
     * Returns null for a network that no InList condition named.
     */
    NetworkPolicy getPolicy(String name) {
        return networkPolicies.get(name);
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        NetworkPolicy n;

        switch (xpp.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(policyPath)) {
                    // Each Policy starts with no network, so its methods and parameters fall back
                    // to session-timeout handling until an InList name appears.
                    currentPolicy = null;
                } else if (isCurrentPath(criteriaPath)) {
                    operator = xpp.getAttributeValue(null, "Operator");
                } else if (isCurrentPath(methodPath)) {
                    String type = xpp.getAttributeValue(null, "Name");
                    methodName = type;
                    // Network-specific actions apply only when this Policy has already named a
                    // network.
                    if (currentPolicy != null ) {
                        if (type.equals("SortToTop"))
                            currentPolicy.setSortToTop(true);
                        else if (methodName.equals("DoNotShow"))
                            currentPolicy.setDoNotShow(true);
                        else if (methodName.equals("DisableAutoConnect"))
                            currentPolicy.setDisableAutoConnect(true);
                        else if (methodName.equals("ShowAsDisabled"))
                            currentPolicy.setShowAsDisabled(true);
                        else if (methodName.equals("DisableAllOtherConnections"))
                            currentPolicy.setDisableOthers(true);
                    }

                    // Timeout methods are checked whether or not a network policy is open; any
                    // other method name returns early and skips the settings update.
                    if (methodName.equals("WarnSessionTimeout")) {
                        timeoutSet = true;
                        warnTimeout = true;
                    } else if (methodName.equals("WarnDisconnectSessionTimeout")) {
                        timeoutSet = true;
                        warnTimeout = false;
                    } else
                        return true;

                    // Both timeout methods enable the timeout; WarnSessionTimeout sets
                    // warn-timeout to true, WarnDisconnectSessionTimeout to false.
                    settings.setTimeoutEnabled(true);
                    settings.setWarntimeout(warnTimeout);
                } else if (isCurrentPath(parameterPath)) {
                    // Kept until the Parameter end tag, where its text is routed by this name.
                    parameterName = xpp.getAttributeValue(null, "Name");
                }

                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(eventPath)) {
                    // End of policy
                    getText();
                } else if (isCurrentPath(networkNamePath)) {
                    if (operator.equals("InList")) {
                        // The element text becomes the network name, e.g.
                        // <Network.Name>X</Network.Name> under an InList condition makes
                        // getPolicy("X") return this policy.
                        n = new NetworkPolicy(getText());
                        currentPolicy = n;
                        networkPolicies.put(n.name, n);
                    }
                } else if (isCurrentPath(parameterPath)) {
                    String s = getText();
                    if (currentPolicy != null) {
                        // Rename and Annotate values go to the open network policy; session
                        // parameters are not applied while a network policy is open.
                        if (methodName.equals("Rename") && parameterName.equals("NetworkName")) {
                            currentPolicy.setRenamedNetwork(s);
                        } else if (methodName.equals("Annotate") && parameterName.equals("Annotation")) {
                            currentPolicy.setAnnotation(s);
                        }
                    } else {
                        // With no network policy open, SessionTimeout, WarnBefore and UserMessage
                        // text is passed unchanged to the matching setting.
                        if (parameterName.equals("SessionTimeout")) {
                            sessionTimeout = s;
                            settings.setSessionTimeout(sessionTimeout);
                        }
                        else if (parameterName.equals("WarnBefore")) {
                            warnBefore = s;
                            settings.setWarnbefore(warnBefore);
                        }
                        else if (parameterName.equals("UserMessage")) {
                            userMessage = s;
                            settings.setWarningMessageId(userMessage);
                        }
                    }
                }

                break;
        }
        // Returns true on every path, so parsing continues after each event.
        return true;
    }

    /**
     * Reset if needed
     */
    public void reset() {
        // Clears the parsed policies and turns the timeout and warning off; session timeout,
        // warn-before and message values keep whatever was last set.
        if (networkPolicies != null)
            networkPolicies.clear();

        settings.setTimeoutEnabled(false);
        settings.setWarntimeout(false);
    }
}
