/*
 * Checks whether any BSSID from one collection, once stripped, matches an allowed list, ignoring
 * case.
 */
package themis.probe;

import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class BssidFilter {

    /**
     * A null str matches only a null entry. Otherwise equalsIgnoreCase is used, which returns
     * false for null entries.
     */
    private static boolean containsIgnoreCase(Collection<String> collection, String str) {
        for (String value : collection) {
            if (str == null) {
                if (value == null)
                    return true;
            } else {
                if (str.equalsIgnoreCase(value))
                    return true;
            }
        }
        return false;
    }

    static boolean retainBssids(Collection<String> collection,
            Collection<String> collectionToRetain) {
        // A null on either side gives false.
        if (collection == null || collectionToRetain == null)
            return false;

        // Works on a stripped copy, so the caller's collection is never changed, and entries that
        // strip to null or empty are left out. For example, if one of three entries matches, the
        // other two are removed and true is returned.
        List<String> strippedBssids = new ArrayList<String>();
        for (String value : collection) {
            String bssid = TextUtil.stripBssid(value);
            if (!TextUtil.isNullOrEmpty(bssid))
                strippedBssids.add(bssid);
        }
        // Allowed entries are compared as given, without stripping.
        removeUnmatched(strippedBssids, collectionToRetain);
        return strippedBssids.size() > 0;
    }

    private static boolean removeUnmatched(Collection<String> collection,
            Collection<String> collectionToRetain) {
        boolean modified = false;
        Iterator<String> iter = collection.iterator();
        while (iter.hasNext()) {
            String value = iter.next();
            if (!containsIgnoreCase(collectionToRetain, value)) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }
}
