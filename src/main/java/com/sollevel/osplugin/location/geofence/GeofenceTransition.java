package com.sollevel.osplugin.location.geofence;

/**
 * Represents the type of Geofence transition.
 */
public enum GeofenceTransition {

  /** Represents the POI entry transition*/
    ENTRY,

  /** Represents the POI exit transition*/
    EXIT;
}
