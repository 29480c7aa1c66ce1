package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.entitlements.data.EntitlementInfo;
import com.sollevel.entitlements.data.UserEntitlement;

import java.util.ArrayList;
import java.util.List;

public class ActivationManager$ActivationResponse implements NonObfuscateable
{
    private ActivationManager$ClientInfo clientInfo;
    private ActivationManager$DSRegisterResponse dsRegisterResponse;
    private List<UserEntitlement.EntitlementItem> entitlements;
    private ActivationManager$Principal principal;
    private ActivationManager$Profile profile;
    private String status;

    public ActivationManager$ActivationResponse()
    {
    }

    public ActivationManager$ClientInfo getClientInfo()
    {
        return clientInfo;
    }

    ActivationManager$DSRegisterResponse getDSRegisterResponse()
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
        ArrayList arraylist;
        arraylist = new ArrayList();
        if(entitlements != null)
            arraylist.addAll(entitlements);
        return arraylist;
    }

    ActivationManager$Principal getPrincipal()
    {
        return principal;
    }

    public ActivationManager$Profile getProfile()
    {
        return profile;
    }

    public String getStatus()
    {
        return status;
    }
}
