/*
 * Job carrying a service configuration: its data map holds many endpoint URLs and one DNS suffix,
 * each read by a getter bound to one fixed key. Lookups go through the base class, so an absent
 * key yields an empty string rather than null. Two getters also fill a "{version}" placeholder
 * from app string resources, which is why they need a Context.
 */
package com.sollevel.cnc.job;

import android.content.Context;

import app.core.ResourceIds;

import java.util.HashMap;

public class ServiceConfigJob extends BaseJob
{
    /**
     * Built by JobFactory for the "service-config" command.
     */
    ServiceConfigJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(ServiceConfigJob.class.getName(), jobId, command, jobData);
    }

    public String getAcaCredentialCheckUrl()
    {
        // Reads "url.credentialsCheck"; key names do not always follow the getter names, so check
        // the key before renaming anything.
        return super.getJobData("url.credentialsCheck");
    }

    public String getAcaCredentialReissueUrl()
    {
        return super.getJobData("url.acaCredReissue");
    }

    public String getAcaMigrationUrl()
    {
        return super.getJobData("url.acaMigration");
    }

    public String getActivationConfirmationUrl()
    {
        return super.getJobData("url.activationConfirmation");
    }

    /**
     * Uses the same key as DeviceActivateJob's getter of this name.
     */
    public String getActivationLoginUrl()
    {
        return super.getJobData("url.activationLogin");
    }

    public String getActivationUpdateUrl()
    {
        return super.getJobData("url.update");
    }

    public String getAidFeedUrl()
    {
        return super.getJobData("url.aidFeed");
    }

    public String getDialerIdUrl()
    {
        return super.getJobData("url.dialerId");
    }

    public String getDsRegistrationUrl()
    {
        return super.getJobData("url.dsRegistration");
    }

    public String getDynamicCodeValidationUrl()
    {
        return super.getJobData("url.dynamicCodeValidation");
    }

    public String getDynamicTokenValidationUrl()
    {
        return super.getJobData("url.dynamicTokenValidation");
    }

    public String getIseelVerificationUrl()
    {
        return super.getJobData("url.iseelVerification");
    }

    /**
     * Returns a DNS suffix from "dns.kronosSuffix", not a URL.
     */
    public String getKronosDns()
    {
        return super.getJobData("dns.kronosSuffix");
    }

    public String getKronosKeyExchangesUrl()
    {
        return super.getJobData("url.kronosKeyExchange");
    }

    public String getKronosRestApQueryUrl()
    {
        return super.getJobData("url.kronosRestAPQuery");
    }

    public String getLogServiceUrl()
    {
        return super.getJobData("url.logService");
    }

    public String getOaaAuthRequestUrl()
    {
        // Reads "url.oaAuthServiceStartURL"; the key's spelling differs from the method name.
        return super.getJobData("url.oaAuthServiceStartURL");
    }

    public String getOaaSessionStopUrl()
    {
        // Pairs with the start key above: "url.oaAuthServiceStopURL".
        return super.getJobData("url.oaAuthServiceStopURL");
    }

    public String getProfileFinderUrl()
    {
        return super.getJobData("url.profileFinder");
    }

    public String getPushRegistrationAckUrl()
    {
        return super.getJobData("url.pushAcknowledgment");
    }

    public String getPushRegistrationUrl()
    {
        return super.getJobData("url.pushRegistration");
    }

    public String getSdkActivationUrl(Context context)
    {
        // Replaces every "{version}" with the sdk_activation_url_version resource text, e.g.
        // "h/{version}/a" with "2" gives "h/2/a".
        return super.getJobData("url.sdkActivation").replace("{version}",
                context.getString(ResourceIds.sdk_activation_url_version));
    }

    public String getSdkVoucherActivationUrl(Context context)
    {
        // Same substitution, but from its own voucher version resource, so the two URLs can carry
        // different versions.
        return super.getJobData("url.sdkVoucherActivation").replace("{version}",
                context.getString(ResourceIds.sdk_voucher_activation_url_version));
    }

    public String getSqmClientUrl()
    {
        return super.getJobData("url.sqmClient");
    }
    public String getSqmConnectionQualityUrl()
    {
        return super.getJobData("url.sqmConnectionQuality");
    }

    public String getSqmConnectionUrl()
    {
        return super.getJobData("url.sqmConnection");
    }

    /**
     * "url.sqm" is a key separate from the three other "url.sqm..." entries above.
     */
    public String getSqmUrl()
    {
        return super.getJobData("url.sqm");
    }

    public String getUserAuthorizationUrl()
    {
        return super.getJobData("url.userAuthorization");
    }

    public String getWebWizardActivationUrl()
    {
        // Uses the "url.webWizrdActivation" spelling, matching DeviceActivateJob.
        return super.getJobData("url.webWizrdActivation");
    }

}
