/*
 * Wraps the identity of one cell that a Themis query will ask about. Its clone returns a copy of
 * that identity, not a new request.
 */
package app.themis.cellular;

/**
 * A cell that Themis is asked about.
 */
public class CellularNetworkRequest {
    private final CellularNetworkInfo cellularNetwork;

    public CellularNetworkRequest(CellularNetworkInfo cellularNetwork) {
        this.cellularNetwork = cellularNetwork;
    }

    public CellularNetworkInfo getCellularNetwork() {
        return cellularNetwork;
    }

    /** A copy of the cell's identity, for a new request. */
    public CellularNetworkInfo clone() {
        return cellularNetwork.clone();
    }
}
