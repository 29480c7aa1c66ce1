package com.bramevel.hotspotfinder.constants;

/*
 * Description: Enum to support multiple media types
 */

public enum  EnumMediaType {
    /**
     * WIFI_8021x prints as "WIFI+802.1x", so code that matches on toString() text must use that
     * form.
     */
    WIFI, ENET, WIFI_8021x {
        public String toString() {
            return "WIFI+802.1x";
        }
    };
}
