package app.autoconnect.selector;

/**
 * Lets callers decide whether a stored network configuration may be deleted, based on its name and
 * authentication type.
 */
public interface NetworkConfigRemovalChecker {

    /**
     * Check if the network config can be deleted
     * @param authType Authentication type for a network
     * @return {@code true} if the network config can be removed, {@code false} otherwise
     */
    public boolean canRemoveNetworkConfig(String networkName, String authType);
}
