/*
 * Data holders for the activation reply. ActivationResponse is the root, holding client info, the
 * registration result, entitlement items, the principal and the profile; a Profile holds JobData,
 * whose resources are Resource objects. Every class has a public no-argument constructor, private
 * fields and getters only, and no shown code assigns a field, so each keeps its default (null, or
 * 0 for errCode) unless whatever builds the object sets it. ActivationManager itself holds no
 * state and only groups these types, and its package-private getters keep some parts readable only
 * inside this package.
 */
package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.entitlements.data.EntitlementInfo;
import com.sollevel.entitlements.data.UserEntitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of the activation reply, as nested classes.
 */
public class ActivationManager
{
    /**
     * Root of the reply; its getters return the parts as stored, except getEntitlements.
     */
    public static class ActivationResponse implements NonObfuscateable
    {
        private ClientInfo clientInfo;
        private DSRegisterResponse dsRegisterResponse;
        /**
         * Stored as UserEntitlement items but handed out by getEntitlements under the
         * EntitlementInfo element type.
         */
        private List<UserEntitlement.EntitlementItem> entitlements;
        private Principal principal;
        private Profile profile;
        /**
         * Top-level status of the reply, separate from the status inside DSRegisterResponse.
         */
        private String status;

        public ActivationResponse()
        {
        }

        public ClientInfo getClientInfo()
        {
            return clientInfo;
        }

        /**
         * Package-private, as are getEntitlements and getPrincipal, so those parts are read only
         * inside this package.
         */
        DSRegisterResponse getDSRegisterResponse()
        {
            return dsRegisterResponse;
        }

        /**
         * Returns a new list so callers can change it without touching the stored field; it is empty
         * when no entitlements were set.
         */
        List<EntitlementInfo> getEntitlements()
        {
            // Raw type lets the stored entitlement items be returned under the EntitlementInfo element
            // type.
            ArrayList entitlementList = new ArrayList();
            // The copy is shallow: the new list holds the same item objects, so changing an item
            // shows through the stored list. Two stored items give a new list of those same two
            // items.
            if(entitlements != null)
                entitlementList.addAll(entitlements);
            return entitlementList;
        }

        Principal getPrincipal()
        {
            return principal;
        }

        public Profile getProfile()
        {
            return profile;
        }

        public String getStatus()
        {
            return status;
        }
    }

    /**
     * Client details from the activation reply; the dialer ID is null when absent.
     */
    public static class ClientInfo implements NonObfuscateable
    {
        private String dialerId;

        public ClientInfo()
        {
        }

        public String getDialerId()
        {
            return dialerId;
        }
    }

    /**
     * Registration outcome inside the activation reply; errCode defaults to 0 when not set.
     */
    public static class DSRegisterResponse implements NonObfuscateable
    {
        /**
         * A primitive int, so an absent code and an explicit 0 look the same to getErrCode.
         */
        private int errCode;
        private String errMsg;
        /**
         * Status of the registration step alone.
         */
        private String status;

        public DSRegisterResponse()
        {
        }

        /**
         * Package-private, so only code in this package reads the error code.
         */
        int getErrCode()
        {
            return errCode;
        }

        public String getErrMsg()
        {
            return errMsg;
        }

        public String getStatus()
        {
            return status;
        }
    }

    /**
     * Job description carried in a profile; any field may be null when the reply omits it.
     */
    public static class JobData implements NonObfuscateable
    {
        private String date;
        private String id;
        private String initiatedBy;
        /**
         * Element type Resource, the last class below.
         */
        private List<Resource> resources;
        private String service;
        private String statusRequired;

        public JobData()
        {
        }

        public String getDate()
        {
            return date;
        }

        public String getID()
        {
            return id;
        }

        public String getInitiatedBy()
        {
            return initiatedBy;
        }

        /**
         * Returns the stored list itself, not a copy, and may be null.
         */
        public List<Resource> getResources()
        {
            return resources;
        }

        public String getService()
        {
            return service;
        }

        public String getStatusRequired()
        {
            return statusRequired;
        }
    }

    /**
     * Identity and credential fields from the activation reply; each is null when absent.
     */
    public static class Principal implements NonObfuscateable
    {
        /**
         * Returned by the getters as stored; no field is checked or transformed here.
         */
        private String activationEmail;
        private String authToken;
        private String credType;
        private String domain;
        private String ipassIdentity;
        private String password;
        private String prefix;
        private String realIdentity;
        private String secret;
        private String sessionIdentifierPrefix;
        private String userName;

        public Principal()
        {
        }

        public String getActivationEmail()
        {
            return activationEmail;
        }

        /**
         * Token, credential type and secret are package-private, unlike the other getters.
         */
        String getAuthToken()
        {
            return authToken;
        }

        String getCredType()
        {
            return credType;
        }

        public String getDomain()
        {
            return domain;
        }

        public String getIpassIdentity()
        {
            return ipassIdentity;
        }

        public String getPassword()
        {
            return password;
        }

        public String getPrefix()
        {
            return prefix;
        }

        public String getRealIdentity()
        {
            return realIdentity;
        }

        String getSecret()
        {
            return secret;
        }

        public String getSessionIdentifierPrefix()
        {
            return sessionIdentifierPrefix;
        }

        public String getUserName()
        {
            return userName;
        }
    }

    /**
     * Profile block of the activation reply; its job data is only reachable from within this package.
     */
    public static class Profile implements NonObfuscateable
    {
        private String customerId;
        private JobData jobData;
        private String pin;
        private String profileId;
        /**
         * Kept as text, so comparing versions as numbers would need parsing.
         */
        private String profileVersion;

        public Profile()
        {
        }

        public String getCustomerId()
        {
            return customerId;
        }

        /**
         * Package-private; null when the reply has no job data.
         */
        JobData getJobData()
        {
            return jobData;
        }

        public String getPin()
        {
            return pin;
        }

        public String getProfileId()
        {
            return profileId;
        }

        public String getProfileVersion()
        {
            return profileVersion;
        }
    }

    /**
     * Describes one resource of a job; the flags are kept as strings, not booleans.
     */
    public static class Resource implements NonObfuscateable
    {
        private String compressed;
        private String direction;
        private String encrypted;
        /**
         * name and url are returned as stored, with no checks.
         */
        private String name;
        private String signed;
        private String url;

        public Resource()
        {
        }

        /**
         * Package-private, unlike the other getters.
         */
        String getCompressed()
        {
            return compressed;
        }

        public String getDirection()
        {
            return direction;
        }

        public String getEncrypted()
        {
            return encrypted;
        }

        public String getName()
        {
            return name;
        }

        public String getSigned()
        {
            return signed;
        }

        public String getUrl()
        {
            return url;
        }
    }
}
