/*
 * Fixed set of site categories; ordinal() follows the declared order, so inserting a constant
 * shifts later ordinals.
 */
package com.bramevel.hotspotfinder.constants;

public enum EnumSiteType {
    AIRPORT, CONVENTION, MISC, RESTAURANT, HOTEL
}
