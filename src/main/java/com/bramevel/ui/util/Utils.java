/*
 * Maps a site type to the drawable used as its list icon.
 */
package com.bramevel.ui.util;

import com.bramevel.ui.R;

public class Utils {

    /**
     * The type is matched ignoring case, so "Hotel" gives the hotel icon. Null, "misc" and any
     * unmatched type all give the network icon.
     */
    public static int getSiteTypeIcon(String type) {
        if (type == null) {
            return R.drawable.network;
        } else if (type.equalsIgnoreCase("misc")) {
            return R.drawable.network;
        } else if (type.equalsIgnoreCase("restaurant")) {
            return R.drawable.restaurant_venue;
        } else if (type.equalsIgnoreCase("hotel")) {
            return R.drawable.hotel_venue;
        } else if (type.equalsIgnoreCase("airport")) {
            return R.drawable.airport_venue;
        } else {
            return R.drawable.network;
        }
    }
}
