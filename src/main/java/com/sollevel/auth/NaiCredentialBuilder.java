/*
 * Turns a network's settings and a user's credentials into the entries an authentication request
 * needs: PASSWORD, NAI and OUTER_NAI in a caller-supplied map. Four constructors fix the record,
 * format, provider prefix and suffix and flags; the setters can change some of them before a
 * build. getAuthCreds first picks the password (dynamic, SPAP-encrypted or plain). It then builds
 * the inner NAI, through buildNaiForCredentials for X8021 and buildNaiString otherwise, and
 * finally an outer NAI from the account descriptor, reusing the inner one when none applies.
 * buildNaiString is the shared core: it returns "" when no NAI is required, and otherwise passes a
 * format and the name parts to NaiStringBuilder.
 */
package com.sollevel.auth;

import android.content.Context;

import app.connect.model.AuthMethod;
import app.network.Credentials;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.WifiNetworkRecord;
import app.profile.WifiNetworkRecord.PasswordMode;
import app.passpoint.nai.CredentialNaiIdentity;
import app.passpoint.nai.CredentialSource;
import app.passpoint.nai.RawNaiIdentity;
import app.util.NaiStringBuilder;
import app.util.TextUtil;

import com.cytaren.aca.AcaDynamicPasswordJni.Platform;
import com.cytaren.aca.DynamicPasswordProvider;
import com.cytaren.iSEEL.SpapEncryptor;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.Map;

public class NaiCredentialBuilder
{
    /**
     * Null only for builders made by the preview constructor; getAuthCreds checks for null before
     * logging the SSID.
     */
    private final WifiNetworkRecord nwRecord;
    private boolean enabled;
    /**
     * Explicit NAI format. When it is empty, buildNaiString falls back to the account descriptor's
     * format source. It must be non-null whenever an NAI is built, since buildNaiString calls
     * isEmpty on it.
     */
    private String authFormat;
    /**
     * Derived from the record's auth method. X8021 sends getAuthCreds through
     * buildNaiForCredentials; every other value uses buildNaiString directly.
     */
    private AuthMethod authMethod;
    private boolean networkUsidEnabled;
    private final PasswordMode passwordMode;
    private final boolean iseelEnabled;   
    /**
     * While false, every NAI built through buildNaiString, including the template in toString, is
     * the empty string. Of the constructors, only the first leaves it false.
     */
    private boolean requiresNai = false;    
    /**
     * Never null after construction, because the constructors map null arguments to "".
     */
    private final String providerPrefix;
    private final String providerSuffix;
    /**
     * Set only by the campus constructor. When it is null, campus formatting, the descriptor
     * format fallback and the outer NAI lookup are all skipped.
     */
    private AccountDescriptor accountDescriptor;
    private boolean themisProbe;
    private boolean themisUserProbe;
    
    /**
     * Plain record builder: no NAI required, empty format and provider affixes, iseel off and no
     * account descriptor.
     */
    public NaiCredentialBuilder(WifiNetworkRecord nwRecord)
    {
        this.enabled = true;
        this.nwRecord = nwRecord;
        this.authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());
        this.providerPrefix = "";
        this.providerSuffix = "";
        this.authFormat = "";
        this.networkUsidEnabled = false;
        this.iseelEnabled = false;
        this.passwordMode = nwRecord.getPasswordMode();
        this.themisProbe = false;
        this.themisUserProbe = false;
    }
    
    /**
     * Use this constructor for campus credentials
     * @param nwRecord
     * @param authFormat
     * @param accountName
     * @param formatSource
     * @param credentials
     * @param providerPrefix
     * @param providerSuffix
     * @param networkUsidEnabled
     */
    public NaiCredentialBuilder(WifiNetworkRecord nwRecord, String authFormat, String accountName, 
            RawNaiIdentity formatSource, CredentialNaiIdentity credentials, 
                    String providerPrefix, String providerSuffix, boolean networkUsidEnabled)
    {
        this.enabled = true;
        this.requiresNai = true;
        this.nwRecord = nwRecord;
        this.authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());
        this.providerPrefix = providerPrefix == null ? "" : providerPrefix;
        this.providerSuffix = providerSuffix == null ? "" : providerSuffix;
        this.authFormat = authFormat;
        this.accountDescriptor = new AccountDescriptor(accountName, formatSource, credentials);
        this.networkUsidEnabled = networkUsidEnabled;
        this.iseelEnabled = false;
        this.passwordMode = nwRecord.getPasswordMode();
        this.themisProbe = false;
        this.themisUserProbe = false;
    }
    
    /**
     * Use this constructor for an nai/Authentication Format
     * @param nwRecord
     * @param authFormat
     * @param providerPrefix
     * @param providerSuffix
     * @param networkUsidEnabled
     * @param isThemisProbe
     * @param isThemisUserProbe
     */
    public NaiCredentialBuilder(WifiNetworkRecord nwRecord, String authFormat,
                String providerPrefix, String providerSuffix, 
                boolean networkUsidEnabled, 
                boolean isThemisProbe, boolean isThemisUserProbe)
    {
        this.enabled = true;
        this.requiresNai = true;
        this.nwRecord = nwRecord;
        this.authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());
        this.providerPrefix = providerPrefix == null ? "" : providerPrefix;
        this.providerSuffix = providerSuffix == null ? "" : providerSuffix;
        this.authFormat = authFormat;
        this.networkUsidEnabled = networkUsidEnabled;
        // Of the record-based constructors, only this one reads the record's iseel flag.
        // canDoISEELAuth still needs IseelValidator to agree.
        this.iseelEnabled = nwRecord.isISEELEnabled();
        this.passwordMode = nwRecord.getPasswordMode();
        this.themisProbe = isThemisProbe;
        this.themisUserProbe = isThemisUserProbe;
    }

    /**
     * Use this construtor for "preview nai", without a network record
     * @param iseelEnabled
     * @param networkUsidEnabled
     * @param authFormat
     * @param passwordMode
     */
    public NaiCredentialBuilder(boolean iseelEnabled, boolean networkUsidEnabled,
            String authFormat, PasswordMode passwordMode)
    {
        this.enabled = true;
        this.requiresNai = true;
        // With no record, getNwRecord returns null for builders made this way.
        this.nwRecord = null;
        this.authMethod = AuthMethod.Unknown;
        this.providerPrefix = "";
        this.providerSuffix = "";
        this.authFormat = authFormat;
        this.networkUsidEnabled = networkUsidEnabled;
        this.iseelEnabled = iseelEnabled;
        this.passwordMode = passwordMode;
        this.themisProbe = false;
    }

    /**
     * Wraps buildNaiString, supplying the config manager from the context and this builder's own
     * provider prefix and suffix.
     */
    private String buildNai(Context context, boolean passwordEncrypted, boolean dynPasswordEnabled, 
            String tag, String customerPrefix,
            String userName, String domain, String iseelUserName)
    {
        ConfigManager cm = ConfigManager.getInstance(context);
        return buildNaiString(cm, passwordEncrypted, dynPasswordEnabled, 
                tag, customerPrefix, userName, domain, iseelUserName, 
                this.providerPrefix, this.providerSuffix);
    }

    /**
     * Format precedence: the explicit authFormat first, then a non-empty value from the
     * descriptor's format source, else whatever NaiStringBuilder uses by default. All other parts
     * are passed through unchanged and assembled by naiString(cm).
     */
    private String buildNaiString(ConfigManager cm, boolean passwordEncrypted, boolean dynPasswordEnabled, 
            String tag, String customerPrefix, String userName, String domain, 
            String iseelUserName, String providerPrefix, String providerSuffix)
    {
        if(!requiresNai)
        {
            return "";
        }
        
        NaiStringBuilder builder = new NaiStringBuilder();

        if(!this.authFormat.isEmpty())
        {
            builder.setAuthFormat(this.authFormat);
        }
        else
        {
            applyAuthFormat(builder);
        }

        builder.setNetworkUSIDEnabled(this.networkUsidEnabled);
        builder.setUniqueSID(tag);        
        builder.setCustomerPrefix(customerPrefix);
        builder.setUserName(userName);
        builder.setEccUserName(iseelUserName); //for ECC Pseudonym
        builder.setDomain(domain);
        builder.setProviderPrefix(providerPrefix);
        builder.setProviderSuffix(providerSuffix);

        // In getAuthCreds this receives canDoiSEELAuth, so the builder can use the encrypted user
        // name passed through setEccUserName.
        builder.setiSEELEnabled(passwordEncrypted);
        builder.setDynPasswordAuthEnabled(dynPasswordEnabled);

        return builder.naiString(cm);
    }    

    /**
     * Inputs go in this fixed order: username, password, tag, guid, then the three option strings.
     * The two StringBuilders appended to output receive the encrypted username and password, which
     * getAuthCreds reads back at indexes 0 and 1, so output must start empty.
     */
    private boolean encryptSpap(String tag, String guid, Credentials credentials, 
            ArrayList<StringBuilder> output, String spapOptionA, String spapOptionB, String spapOptionC)
    {
        ArrayList<String> input = new ArrayList<String>();
        input.add(credentials.getUsername());
        input.add(credentials.getPassword());
        input.add(tag);
        input.add(guid);
        input.add(spapOptionA);
        input.add(spapOptionB);
        input.add(spapOptionC);
        StringBuilder encrypted_ecc_username = new StringBuilder();
        StringBuilder encrypted_ecc_password = new StringBuilder();
        // Added before the call so SPAPEncrypt can fill them in place; on failure they stay in
        // output, but getAuthCreds ignores them.
        output.add(encrypted_ecc_username);
        output.add(encrypted_ecc_password);
        if (SpapEncryptor.SPAPEncrypt(input, output)) 
        {
            ConnectionLog.info("","SPAP encryption Success");
            return true;
        }
        else
        {
            ConnectionLog.error("","SPAP encryption Failure");
            return false;
        }
    }

    /**
     * Both branches pass empty provider affixes, unlike the non-X8021 path in getAuthCreds, which
     * passes this builder's own.
     */
    private String buildNaiForCredentials(Context context, 
            ConfigManager cm, String tag, Credentials credentials,
            boolean isISEEL, String encrUsername, boolean useDynPwd)
    {
        AccountDescriptor descriptor = this.accountDescriptor;
        // A non-empty account name with a format source switches to the campus format; both paths
        // leave out the provider prefix and suffix.
        if((descriptor != null) && (!TextUtil.isNullOrEmpty(descriptor.accountName))
                && (descriptor.authFormatSource != null))
        {
            return buildCampusNai(cm, isISEEL, useDynPwd, tag, credentials, encrUsername);
        }
        else
        {
            return buildNaiString(cm,
                isISEEL,
                useDynPwd,
                tag,
                credentials.getCustomerPrefix(),
                credentials.getUsername(),
                credentials.getDomain(),
                encrUsername,
                "",
                "");
        }
    }

    /**
     * Formatting here is done by the account's format source rather than NaiStringBuilder, so
     * requiresNai does not apply to this path.
     */
    private String buildCampusNai(ConfigManager cm, boolean isISEEL, boolean useDynPwd, 
            String tag, Credentials credentials, String encrUsername)
    {
        return this.accountDescriptor.authFormatSource.getNaiString(cm,
                isISEEL,
                useDynPwd,
                tag,
                credentials.getCustomerPrefix(),
                credentials.getUsername(),
                credentials.getDomain(),
                encrUsername,
                "",
                "",
                this.networkUsidEnabled);
    }

    /**
     * Fills every name part with a ## placeholder so the result shows the format's shape, while
     * still using the live iseel check and the DynPwd mode as a real build would.
     */
    private String buildTemplateNai(Context context)
    {
        boolean passwordEncrypted = this.canDoISEELAuth(context);

        boolean dynPasswordEnabled = (this.passwordMode == PasswordMode.DynPwd);
        String tag = "##USID##";
        String customerPrefix = "##CUSTPREFIX##";
        String userName = "##USERNAME##";
        String domain = "##DOMAIN##";
        String encrUsername = "##ISEELUNAME##";

        return buildNai(context, passwordEncrypted, dynPasswordEnabled, tag, customerPrefix, userName, domain, encrUsername);
    }

    /**
     * Returns null when no outer identity applies, and getAuthCreds then reuses the inner NAI. A
     * USER_SPECIFIED source returns its stored value verbatim, a DEFINED_SOURCE is formatted, and
     * any other source gives null.
     */
    private String buildOuterNai(Context context, ConfigManager cm, boolean isISEEL, boolean useDynPwd,
            String tag, Credentials credentials, String encrUsername)
    {
        AccountDescriptor descriptor = this.accountDescriptor;
        if(descriptor == null || descriptor.credentials == null)
        {
            return null;
        }
        
        CredentialNaiIdentity identity = descriptor.credentials;
        
        CredentialSource source = identity.getCredentialType();
        if(source == CredentialSource.USER_SPECIFIED)
        {
            return identity.getValue();
        }
        else if(source != CredentialSource.DEFINED_SOURCE)
        {
            return null;
        }
        
        // an account name means it is a campus network
        if(!TextUtil.isNullOrEmpty(this.accountDescriptor.accountName))
        {
            ConnectionLog.info("OM.AuthRecord", "account defined, must be campus network");
            return identity.getNaiString(cm,
                            isISEEL,
                            useDynPwd,
                            tag,
                            credentials.getCustomerPrefix(),
                            credentials.getUsername(),
                            credentials.getDomain(),
                            encrUsername,
                            this.providerPrefix,
                            this.providerSuffix,
                            this.networkUsidEnabled);
        }

        // Without an account name, the outer NAI is built by the common builder and keeps this
        // builder's provider prefix and suffix.
        return buildNaiString(cm,
            isISEEL,
            useDynPwd,
            tag,
            credentials.getCustomerPrefix(),
            credentials.getUsername(),
            credentials.getDomain(),
            encrUsername,
            this.providerPrefix,
            this.providerSuffix);
    }

    /**
     * Leaves the builder untouched when there is no descriptor, no format source, or the source's
     * value is null or empty.
     */
    private void applyAuthFormat(NaiStringBuilder builder)
    {
        AccountDescriptor descriptor = this.accountDescriptor;
        if((descriptor == null) || (descriptor.authFormatSource == null))
        {
            return;
        }

        String authFormat = descriptor.authFormatSource.getValue();
        if(!TextUtil.isNullOrEmpty(authFormat))
        {
            builder.setAuthFormat(authFormat);
        }
    }
    
    /**
     * True only when both this builder's flag and the global validator allow it.
     */
    public boolean canDoISEELAuth(Context context)
    {
        return (this.iseelEnabled) 
                && (IseelValidator.getInstance(context).isISEELEnabled());
    }

    /**
     * Overload that works out canDoiSEELAuth from the context before delegating.
     */
    public boolean getAuthCreds(DynamicPasswordProvider dpp, Context context, 
            ConfigManager cm, UserPref up,
            String tag, String challenge, String guid, Credentials credentials, 
            Map<String, String> creds, String spapOptionA, String spapOptionB, String spapOptionC)
    {
        return getAuthCreds(dpp, context, cm, up, tag, challenge, guid, credentials, this.canDoISEELAuth(context), creds, spapOptionA, spapOptionB, spapOptionC);
    }

    /**
     * Probe should not call getAuthCreds since it could cause user password to go to dynamic password provider
     * unnecessarily in case of dpp enabled networks.
     * @param tag
     * @param challenge
     * @param guid
     * @param credentials
     * @param canDoiSEELAuth
     * @param creds
     * @return true if the credentials were formed
     */
    public boolean getAuthCreds(DynamicPasswordProvider dpp, Context context, 
            ConfigManager cm, UserPref up,
            String tag, String challenge, String guid, Credentials credentials, 
            boolean canDoiSEELAuth, Map<String, String> creds, String spapOptionA, String spapOptionB, String spapOptionC)
    {        
        boolean rval = false;

        // With null credentials it returns false and leaves creds unchanged.
        if(credentials == null)
        {
            ConnectionLog.info("OM.AuthRecord", "No credentials to form NAI");
            return rval;
        }

        String encr_username = null;
        boolean useHashedPwd = false;

        ConnectionLog.info("OM.AuthRecord", "getAuthCreds for Network=", (this.nwRecord == null ? "" : this.nwRecord.getSsid()),
                ", iSEELEnabled=", this.iseelEnabled, ", canDoISEELAuth=", canDoiSEELAuth, ", PasswordMode=", this.passwordMode);

        // Password choice order: DynPwd wins even when iseel is possible, then SPAP, then the
        // plain password. For example, with DynPwd and iseel both on, PASSWORD gets the dynamic
        // password and encr_username stays null. canDoiSEELAuth is still passed as true to the NAI
        // builders.
        if(this.passwordMode == PasswordMode.DynPwd)
        {
            // The challenge is passed as getDynamicPassword's tag argument, after the guid.
            String dynPwd = getDynamicPassword(dpp, cm, up, context, guid, challenge);
            creds.put("PASSWORD", dynPwd);
            rval = true;
            useHashedPwd = true;
            ConnectionLog.info("OM.AuthRecord", "Dynamic password generated, client will do dynamic password authentication" );
        }
        else if(canDoiSEELAuth)
        {            
            ArrayList<StringBuilder> output = new ArrayList<StringBuilder>();
            // The challenge goes in as encryptSpap's tag. If encryption fails, rval stays false
            // and no entry at all is written to creds.
            if (encryptSpap(challenge, guid, credentials, output, spapOptionA, spapOptionB, spapOptionC))
            {
                encr_username = output.get(0).toString();
                creds.put("PASSWORD", output.get(1).toString());
                rval = true;
            }
        }
        else
        {
            creds.put("PASSWORD", credentials.getPassword());
            rval = true;
        }

        if(rval)
        {
            // for ISEEL network (when encrypted username is enabled)
            // will form the NAI for encr username, otherwise normal username
            String nai;
            // X8021 can switch to the campus format and drops the provider affixes. Other methods
            // keep the affixes and go straight to buildNaiString.
            if(this.authMethod == AuthMethod.X8021)
            {
                nai = this.buildNaiForCredentials(context, cm, tag, credentials, canDoiSEELAuth, encr_username, useHashedPwd);
            }
            else
            {
                 nai = this.buildNaiString(cm,
                        canDoiSEELAuth,
                        useHashedPwd,
                        tag,
                        credentials.getCustomerPrefix(),
                        credentials.getUsername(),
                        credentials.getDomain(),
                        encr_username,
                        this.providerPrefix,
                        this.providerSuffix);
            }

            // Existing PASSWORD, NAI and OUTER_NAI entries in creds are overwritten; other keys
            // are left as they are.
            creds.put("NAI", nai);

            String outerNai = this.buildOuterNai(context, cm, canDoiSEELAuth, useHashedPwd,
                    tag, credentials, encr_username);
            if(outerNai != null)
            {
                creds.put("OUTER_NAI", outerNai);
            }
            else
            {
                creds.put("OUTER_NAI", nai);
            }
        }
        else
        {
            ConnectionLog.info("OM.AuthRecord", "Failed to form NAI");
        }
        return rval;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    /**
     * Reads through nwRecord without a null check, so it needs a record-based constructor.
     */
    public String getDirId() {
    	
		return nwRecord.getDirectoryId(); 
	}
    
    /**
     * Chooses OTP generation when the session identifier prefix equals "1M" and dynamic password
     * generation otherwise. Both get the ACA secret and user auth token from up, but the prefix is
     * read from UserPref.getInstance(context). Generation is logged only for beta customers.
     */
    public String getDynamicPassword(DynamicPasswordProvider dpp, 
            ConfigManager cm, UserPref up, Context context, String guid, String tag)
    {
        String acaSecret = up.getAcaSecret(); 
        String userAuthToken = up.getAcaUserAuthToken();
    
        Platform platform = Platform.eANDROID;
    
        String sessionIdPrefix =  UserPref.getInstance(context).getSessionIdentifierPrefix();
        String dynPwd;
        if (! TextUtil.isNullOrEmpty(sessionIdPrefix)
                && sessionIdPrefix.equals("1M"))
        {
            dynPwd = dpp.getOTPPassword(userAuthToken, acaSecret,
                                platform.getValue(), guid, tag);

            if(ConfigManager.getInstance(context).isBetaCustomer())
            {
                ConnectionLog.info("OM.AuthRecord", "otp password generated");
            }
        }
        else
        {
            dynPwd = dpp.getDynamicPassword(userAuthToken, acaSecret,
                    platform.getValue(), guid, tag);

            if(cm.isBetaCustomer())
            {
                ConnectionLog.info("OM.AuthRecord", "dynamic password generated");
            }
        }

        return dynPwd;
    }
    
    public boolean getNetworkUSIDEnabled()
    {
        return this.networkUsidEnabled;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public PasswordMode getNwPasswordMode()
    {
        return this.passwordMode;
    }

    public WifiNetworkRecord getNwRecord()
    {
        return this.nwRecord;
    }
    
    public boolean isThemisProbe()
    {
        return this.themisProbe;
    }
    
    public boolean isThemisUserProbe()
    {
        return this.themisUserProbe;
    }

    public void setAuthMethod(AuthMethod authMethod) {
        this.authMethod = authMethod;
    }
    
    /**
     * Replaces authFormat with the given string; authMethod itself is not touched by this
     * overload.
     */
    public void setAuthMethod(String authMethod) {
        this.authFormat = authMethod;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setNetworkUSIDEnabled(boolean enabled)
    {
        this.networkUsidEnabled = enabled;
    }

    /**
     * Turning this off makes buildNaiString return "", so NAI and the fallback OUTER_NAI become
     * empty. The campus path and the outer-identity paths of buildOuterNai are not gated by it.
     */
    public void setRequiresNAI(boolean enabled)
    {
        this.requiresNai = enabled;
    }
    
    public void setThemisProbe(boolean enabled)
    {
        this.themisProbe = enabled;
    }

    public void setThemisUserProbe(boolean enabled)
    {
        this.themisUserProbe = enabled;
    }
    
    /**
     * Renders the method name, a hyphen and the template NAI in double quotes. For example, a
     * first-constructor X8021 builder gives X8021-"" because requiresNai is false.
     */
    public String toString(Context context)
    {
        return this.authMethod.name() + '-' + '"' + this.buildTemplateNai(context) + '"';
    }

    /**
     * Campus inputs grouped together. The outer class reads its fields directly, and any of them
     * may be null.
     */
    private static class AccountDescriptor
    {
        private String accountName;
        private RawNaiIdentity authFormatSource;
        private CredentialNaiIdentity credentials;

        AccountDescriptor(String accountName, RawNaiIdentity naiFormat, CredentialNaiIdentity credentials)
        {
            this.accountName = accountName;
            this.authFormatSource = naiFormat;
            this.credentials = credentials;
        }
    }
}
