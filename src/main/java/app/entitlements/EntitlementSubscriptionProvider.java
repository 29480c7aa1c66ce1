/*
 * Adapts the entitlement store's valid entitlements into Subscription objects, copying each one's
 * expiry and title in order.
 */
package app.entitlements;

import android.content.Context;

import com.sollevel.entitlements.Entitlement;
import com.sollevel.entitlements.EntitlementStore;

import java.util.ArrayList;
import java.util.List;

public class EntitlementSubscriptionProvider implements SubscriptionProvider {

    /**
     * Static, so every instance shares it, and each construction replaces the store that all
     * instances read.
     */
    private static EntitlementStore entitlementManager;

    public EntitlementSubscriptionProvider(Context context) {

        entitlementManager = EntitlementStore.getInstance(context);

    }

    /**
     * Builds a new list on each call; an empty valid list yields an empty list, never null.
     */
    @Override
    public List<Subscription> getSubscriptionList() {

        List<Entitlement> validList = entitlementManager.getValidEntitlementList();
        List<Subscription> returnList = new ArrayList<>();

        // map the entitlement list into a subscription list
        if (validList.size() > 0) {
            for (Entitlement entitlement : validList) {
                String expiry = entitlement.getExpireOn();
                String name = entitlement.getTitle();

                // Subscription takes the expiry first and the title second, matching its
                // constructor's parameter order.
                returnList.add(new Subscription(expiry, name));
            }
        }

        return returnList;
    }
}
