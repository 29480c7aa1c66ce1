/*
 * Network event that exposes a WifiAction pre-authentication result. It can only be constructed by
 * subclasses or by code in the same package.
 */
package app.network.result;

import app.connect.model.WifiAction;

public class PreAuthResultEvent extends BaseNetworkEvent {
    /**
     * Package-private with no setter, so only code in this package or a subclass can assign it; it
     * reads null until then.
     */
    WifiAction preAuthResult;

    public WifiAction getPreAuthResult() {
        return preAuthResult;
    }

    /**
     * Passes null for both trigger and network, so getConnectionMode and getNetwork return null
     * for this event.
     */
    protected PreAuthResultEvent()
    {
        super(null,
              null);
    }
}
