/*
 * Sorts Wi-Fi networks in place by preference: networks for which isIpassIdentifiedNetwork() is
 * true come first, ordered by higher best predicted success. Ties among those, and every pair of
 * other networks, fall back to higher signal level first.
 */
package app.network2;

import app.util.Logger;
import app.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/* package */
class NetworkSorter {

    private Comparator<WifiNetwork> comparator = new NetworkComparator();

    private class NetworkComparator implements Comparator<WifiNetwork>
    {
        @Override
        public int compare(WifiNetwork a, WifiNetwork b)
        {
            int compareResult;
            // Example: both identified, with predicted success 0.8 for a and 0.6 for b, gives -1,
            // so a sorts first; equal values fall through to compareRank.
            if(a.isIpassIdentifiedNetwork() && b.isIpassIdentifiedNetwork()) {
                if (a.getBestThemisPredictedSuccess() < b.getBestThemisPredictedSuccess()) {
                    compareResult = 1;
                } else if (a.getBestThemisPredictedSuccess() > b.getBestThemisPredictedSuccess()) {
                    compareResult = -1;
                } else {
                    compareResult = compareRank(a , b);
                }
            } else if (a.isIpassIdentifiedNetwork() && !b.isIpassIdentifiedNetwork()) {
                compareResult = -1;
            } else if (!a.isIpassIdentifiedNetwork() && b.isIpassIdentifiedNetwork()) {
                compareResult = 1;
            } else {
                compareResult = compareRank(a , b);
            }
            return compareResult;
        }
    }

    /**
     * Descending by signalLevel: 1 when a is weaker, -1 when a is stronger, 0 when they are equal.
     */
    private int compareRank(WifiNetwork a, WifiNetwork b) {
        int rankA = a.signalLevel;
        int rankB = b.signalLevel;
        int compareResult = 0;

        if (rankA < rankB) {
            compareResult = 1;
        } else if (rankA > rankB) {
            compareResult = -1;
        }
        return compareResult;
    }

    void sort(ArrayList<WifiNetwork> networks) {
        try {
            Collections.sort(networks, comparator);
        } catch (IllegalArgumentException e) {
            Logger.error("SMC.NetworkSorter", e.getMessage());
        }
    }

}
