/*
 * Computes points at a fixed distance around a coordinate: getFineQueryPoints converts a precision
 * in kilometres to metres and asks calculatePosition for the points due north, east, south and
 * west, using the great-circle destination formula on a sphere.
 */
package com.bramevel.hotspotfinder;

import android.graphics.PointF;

class QueryUtil {

    /**
     * center.x holds latitude and center.y longitude, both in degrees, and distance in metres is
     * divided by 6378137 to get the angle d in radians. Example: 500 m gives d ≈ 7.84e-5 rad, so
     * bearing 0 raises latitude by about 0.0045° and leaves longitude unchanged, because sin(0)
     * zeroes the atan2 term.
     */
    private static PointF calculatePosition(PointF center, double distance, double motionAngle) {
        double lat1 = Math.toRadians(center.x);
        double lng1 = Math.toRadians(center.y);
        double d = distance / 6378137;
        double qAngle = Math.toRadians(motionAngle);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math
                .cos(qAngle));
        double lng2 = lng1 + Math.atan2(Math.sin(qAngle) * Math.sin(d) * Math.cos(lat1), Math.cos(d) -
                (Math.sin(lat1) * Math.sin(lat2)));

        lat2 = Math.toDegrees(lat2);
        lng2 = Math.toDegrees(lng2);

        return new PointF((float)lat2, (float)lng2);
    }

    static PointF[] getFineQueryPoints(double latitude, double longitude, double precision) {
        PointF center = new PointF();
        center.x = (float) latitude;
        center.y = (float) longitude;
        PointF[] points = new PointF[4];

        // number of meters yields by precision
        double meters = precision * 1000;
        // north
        points[0] = calculatePosition(center, meters, 0);
        // east
        points[1] = calculatePosition(center, meters, 90);
        // south
        points[2] = calculatePosition(center, meters, 180);
        // west
        points[3] = calculatePosition(center, meters, 270);

        return points;
    }
}
