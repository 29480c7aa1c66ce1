/*
 * Maps an activation response XML onto plain string fields. processXml, the XmlParserBase hook,
 * acts only on END_TAG events: when the closing element's path from the root matches one of the
 * path arrays below, the text from getText goes into the matching field. The getters therefore
 * mean something only after a parse has run. An element absent from the response leaves its field
 * null, and an element that closes twice keeps the later text.
 */
package app.profile;

import app.util.TextUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to parse activation response object received
 */
public class ActivationResponseParser extends XmlParserBase {

    private String profileId;
    private String pin;
    private String dialerId;
    private String jobData;
    private String username;
    private String password;
    private String domain;
    private String prefix;
    private String credType;
    private String activationEmail;
    private String secret;
    private String authToken;
    private String sessionIdentifierPrefix;
    private String realIdentity;
    private String ipassIdentity;
    /**
     * The three ds fields come from dsRegisterResponse: errCode feeds dsResponseCode, errMsg feeds
     * dsResponseMsg and status feeds dsResponseStatus.
     */
    private String dsResponseCode;
    private String dsResponseMsg;
    private String dsResponseStatus;

    public String getActivationEmail() {
        return activationEmail;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getCredType() {
        return credType;
    }

    public String getDSResponseCode() {
        return dsResponseCode;
    }

    public String getDSResponseMsg() {
        return dsResponseMsg;
    }

    public String getDSResponseStatus() {
        return dsResponseStatus;
    }

    public String getDialerId() {
        return dialerId;
    }

    public String getDomain() {
        return domain;
    }

    public String getIpassIdentity() {
        return ipassIdentity;
    }

    public String getJobData() {
        return jobData;
    }

    public String getPassword() {
        return password;
    }

    public String getPin() {
        return pin;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getRealIdentity() {
        return realIdentity;
    }

    public String getSecret() {
        return secret;
    }

    public String getSessionIdentifierPrefix() {
        return sessionIdentifierPrefix;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Root-to-element paths that isCurrentPath compares with the parser's position. They cover
     * four branches under ActivationData/Result: Profile, ClientInfo, Principal and
     * dsRegisterResponse. Renaming an entry changes which element feeds its field. For example,
     * closing Username inside ActivationData/Result/Principal sets username.
     */
    private final String[] profileIdPath = {"ActivationData","Result","Profile","ProfileID"};
    private final String[] customerIdPath = {"ActivationData","Result","Profile","CustomerID"};
    private final String[] pinPath = {"ActivationData","Result","Profile","Pin"};
    private final String[] dialerIdPath = {"ActivationData","Result","ClientInfo","DialerID"};
    private final String[] jobDataPath = {"ActivationData","Result","Profile","JobData"};
    private final String[] usernamePath = {"ActivationData","Result","Principal","Username"};
    private final String[] passwordPath = {"ActivationData","Result","Principal","Password"};
    private final String[] domainPath = {"ActivationData","Result","Principal","Domain"};
    private final String[] prefixPath = {"ActivationData","Result","Principal","Prefix"};
    private final String[] credTypePath = {"ActivationData","Result","Principal","CredType"};
    private final String[] activationEmailPath = {"ActivationData","Result","Principal","ActivationEmail"};
    private final String[] secretPath = {"ActivationData","Result","Principal","Secret"};
    private final String[] authTokenPath = {"ActivationData","Result","Principal","AuthToken"};
    private final String[] sessionIdPrefixPath = {"ActivationData","Result","Principal", "SessionIdentifierPrefix"};
    private final String[] realIdentityPath = {"ActivationData","Result","Principal","RealIdentity"};
    private final String[] ipassIdentityPath = {"ActivationData","Result","Principal","IpassIdentity"};
    private final String[] dsStatusPath = {"ActivationData","Result", "dsRegisterResponse", "status"};
    private final String[] dsErrCodePath = {"ActivationData","Result", "dsRegisterResponse", "errCode"};
    private final String[] dsErrMsgPath = {"ActivationData","Result", "dsRegisterResponse", "errMsg"};

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

        // Text is taken when the element closes, after its content has been read. Start tags and
        // text events pass straight to the return.
        if(parser.getEventType() == XmlPullParser.END_TAG)
        {
            // The branches form one else-if chain over distinct paths, so a closing tag fills at
            // most one field.
            if(isCurrentPath(profileIdPath))
            {
                profileId = getText();
            }
            else if(isCurrentPath(customerIdPath))
            {
                getText();
            }
            else if(isCurrentPath(pinPath))
            {
                pin = getText();
            }
            else if(isCurrentPath(dialerIdPath))
            {
                dialerId = getText();
            }
            else if(isCurrentPath(jobDataPath))
            {
                jobData = getText();
            }
            else if(isCurrentPath(usernamePath))
            {
                username = getText();
            }
            else if(isCurrentPath(passwordPath))
            {
                // Only a value of exactly one space is blanked; a value of two spaces, or a space
                // next to other characters, is stored unchanged.
                String pwd = getText();
                // a password consisting of a single space is treated as an empty string
                if (pwd != null && pwd.length() == 1 && pwd.contains(" ")) {
                    pwd = "";
                }
                // Unlike every other field, the password is passed through TextUtil.null2Empty
                // before it is stored.
                password = TextUtil.null2Empty(pwd);
            }
            else if(isCurrentPath(domainPath))
            {
                domain = getText();
            }
            else if(isCurrentPath(prefixPath))
            {
                prefix = getText();
            }
            else if(isCurrentPath(credTypePath))
            {
                credType = getText();
            }
            else if(isCurrentPath(activationEmailPath))
            {
                activationEmail = getText();
            }
            else if(isCurrentPath(secretPath))
            {
                secret = getText();
            }
            else if(isCurrentPath(authTokenPath))
            {
                authToken = getText();
            }
            else if(isCurrentPath(sessionIdPrefixPath))
            {
                sessionIdentifierPrefix = getText();
            }
            else if(isCurrentPath(realIdentityPath))
            {
                realIdentity = getText();
            }
            else if(isCurrentPath(ipassIdentityPath))
            {
                ipassIdentity = getText();
            }
            else if(isCurrentPath(dsErrCodePath))
            {
                dsResponseCode = getText();
            }
            else if(isCurrentPath(dsErrMsgPath))
            {
                dsResponseMsg = getText();
            }
            else if(isCurrentPath(dsStatusPath))
            {
                dsResponseStatus = getText();
            }
        }
        // Returns true for every event, whether or not a path matched.
        return true;
    }
}
