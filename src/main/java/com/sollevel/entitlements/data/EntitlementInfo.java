/*
 * Read-only view of one downloaded entitlement; EntitlementEngine.storeEntitlement copies each
 * getter into a stored Entitlement, turning null strings into empty ones.
 */
package com.sollevel.entitlements.data;

public interface EntitlementInfo {
    public String getDescription();

    public long getDuration();

    public String getExpireOn();

    public long getNetworkPacksValue();

    public String getStartedAt();

    public String getTitle();

    public String getToken();

    public String getUserEntitlementId();

    public String getValidityType();
}
