/*
 * Answers offline hotspot searches from the local database on its own thread and reports the hits
 * through an ILSHotspotResponseCallback. run picks the path by the request's runtime type: a query
 * request is matched against stored hotspots by text, and a nearby request goes through
 * handleOfflineNearbyRequest. Each returned entity is wrapped in an LSHotspot. Every reported
 * result, even an empty one, is sent as OFFLINE_SEARCH_SUCCESS with error 0.
 */
package com.bramevel.hotspotfinder;

import android.graphics.PointF;
import android.os.HandlerThread;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSHotspotEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;

import java.util.ArrayList;
import java.util.List;

class OfflineSearchHandler extends HandlerThread {
    private static final String TAG = "LS.OfflineSearchHandler";

    private final OfflineRequest mOfflineRequest;
    private final ILSHotspotResponseCallback mCallback;
    private final AppDatabase mDatabase;

    OfflineSearchHandler(OfflineRequest offlineRequest, ILSHotspotResponseCallback callback, AppDatabase database) {
        super("OfflineSearchHandler");
        this.mOfflineRequest = offlineRequest;
        this.mCallback = callback;
        mDatabase = database;
    }

    private void handleOfflineNearbyRequest(OfflineNearbyRequest request) {
        // The radius passed on is the request's own when it is between 1 and 29, else 30; so 10
        // stays 10, while 0 or 50 becomes 30.
        PointF[] points = QueryUtil.getFineQueryPoints(request.getLatitude(), request.getLongitude(), request.getRadius() > 0 && request.getRadius() < 30 ?
                request.getRadius() : 30);
        // The x values of points 0 and 2 serve as north and south latitude, and the y values of
        // points 3 and 1 as west and east longitude, so the array needs at least four points.
        double northLat = points[0].x;
        double westLng = points[3].y;
        double southLat = points[2].x;
        double eastLng = points[1].y;

        // "%" is passed when no type is set and serves as a match-all pattern.
        String mediaType = (null != request.getMediaType()) ? request.getMediaType().toString() : "%";
        String siteType = (null != request.getSiteType()) ? request.getSiteType().toString() : "%";
        // A limit of 0 becomes 200; any other value, including a negative one, is passed through
        // unchanged.
        int limit = (0 != request.getLimit()) ? request.getLimit() : 200;
        List<LSHotspotEntity> resultsList = mDatabase.LSHotspotDao().getNearbyHotspots(
                northLat, westLng, southLat, eastLng, mediaType, siteType, limit);
        List<LSHotspot> finalResult = new ArrayList<>();
        for (LSHotspotEntity hs : resultsList) {
            finalResult.add(new LSHotspot(hs));
        }
        notifyCallback(finalResult);
    }

    private void notifyCallback(List<LSHotspot> result) {
        if (null != mCallback) {
            LSHotspotResponse response = new LSHotspotResponse();
            response.setHotspots(result.toArray(new LSHotspot[result.size()]));

            mCallback.onHotspotResponse(EnumSearchStatus.OFFLINE_SEARCH_SUCCESS, response, 0);
        }
    }

    @Override
    public void run() {

        List<LSHotspot> finalResult = new ArrayList<>();
        // With no database or no request, the callback still receives an empty success result.
        if (null != mDatabase && null != mOfflineRequest) {
            if (mOfflineRequest instanceof OfflineQueryRequest) {
                OfflineQueryRequest request = (OfflineQueryRequest) mOfflineRequest;
                String query = request.getQuery();
                // The query is wrapped in % on both sides so that entries containing it anywhere
                // match; a null query becomes the text "%null%".
                List<LSHotspotEntity> resultsList = mDatabase.LSHotspotDao().getSelectOfflineLSHotSpots("%" + query + "%");
                if (null != resultsList && resultsList.size() > 0) {

                    for (LSHotspotEntity hs : resultsList) {
                        finalResult.add(new LSHotspot(hs));
                    }

                } else {
                    finalResult.addAll(new ArrayList<>());
                }
            } else {
                // Nearby requests notify from their own method, and any other request type returns
                // without a callback.
                if (mOfflineRequest instanceof OfflineNearbyRequest) {
                    handleOfflineNearbyRequest((OfflineNearbyRequest) mOfflineRequest);
                }
                return;
            }
        }
        notifyCallback(finalResult);
    }
}
