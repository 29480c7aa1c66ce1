/*
 * Holds the text of an offline search, which OfflineSearchHandler wraps in % wildcards.
 */
package com.bramevel.hotspotfinder;

class OfflineQueryRequest extends OfflineRequest {

    private final String mQuery;

    OfflineQueryRequest(String query) {
        mQuery = query;
    }

    public String getQuery() {
        return mQuery;
    }
}
