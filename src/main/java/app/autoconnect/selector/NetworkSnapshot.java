/*
 * The network is fixed at construction and can only be read afterwards; the protected constructor
 * limits creation to this package and subclasses.
 */
package app.autoconnect.selector;

/**
 * Holds the network that was active when the snapshot was taken, or null.
 */
public class NetworkSnapshot {

    private final Network2 activeNetwork;

    protected NetworkSnapshot(Network2 activeNetwork) {
        this.activeNetwork = activeNetwork;
    }

    public Network2 getActiveNetwork() {
        return activeNetwork;
    }
}
