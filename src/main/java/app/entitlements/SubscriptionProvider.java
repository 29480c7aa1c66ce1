/*
 * Single-method contract that returns a list of Subscription objects.
 */
package app.entitlements;

import java.util.List;

public interface SubscriptionProvider {

    public List<Subscription> getSubscriptionList();

}
