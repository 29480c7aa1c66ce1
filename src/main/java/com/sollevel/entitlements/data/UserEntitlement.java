/*
 * Holds the entitlement response that Gson fills from JSON: the top level carries the company and
 * user names plus an array of entries, and each entry maps to an EntitlementItem through its
 * SerializedName keys. EntitlementDownloader produces it, and EntitlementEngine reads only the
 * entry array, copying each entry through the EntitlementInfo getters.
 */
package com.sollevel.entitlements.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

/**
 * Entitlements downloaded for a user.
 */
public class UserEntitlement implements NonObfuscateable {

    @SerializedName("companyId")
    private String companyId;
    @SerializedName("userName")
    private String userName;
    /**
     * Stays null when the JSON has no entitlements key; the download thread in EntitlementEngine
     * then reports the job as failed and leaves the stored entitlements in place.
     */
    @SerializedName("entitlements")
    private EntitlementItem[] entitlements;

    public String getCompanyId() {
        return companyId;
    }

    /**
     * Returns the field itself rather than a copy; EntitlementEngine copies it into a list before
     * storing.
     */
    public EntitlementItem[] getEntitlement() {
        return entitlements;
    }

    public String getUsername() {
        return userName;
    }

    /**
     * Represents an entitlement's details, such as title, description, timelines etc.
     */
    public class EntitlementItem implements EntitlementInfo {

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public long getDuration() {
            return duration;
        }

        @Override
        public String getExpireOn() {
            return expireOn;
        }

        @Override
        public long getNetworkPacksValue() {
            return networkPacksValue;
        }

        @Override
        public String getStartedAt() {
            return startedAt;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public String getUserEntitlementId() {
            return userEntitlementId;
        }

        @Override
        public String getValidityType() {
            return validityType;
        }

        @SerializedName("companyId")
        private String companyId;

        @SerializedName("userEntitlementId")
        private String userEntitlementId;

        @SerializedName("title")
        private String title;

        @SerializedName("description")
        private String description;

        @SerializedName("balance")
        private String balance;

        @SerializedName("validityType")
        private String validityType;

        @SerializedName("duration")
        private long duration;

        /**
         * startedAt and expireOn stay as strings; EntitlementEngine parses them with the pattern
         * yyyy-MM-dd'T'HH:mm:ssZ, and any other format makes the entry count as not active.
         */
        @SerializedName("startedAt")
        private String startedAt;

        @SerializedName("expireOn")
        private String expireOn;

        @SerializedName("token")
        private String token;

        /**
         * A missing key leaves this at 0, and a negative value makes
         * EntitlementEngine.storeEntitlement skip the entry.
         */
        @SerializedName("networkPacksValue")
        private long networkPacksValue;
    }
}
