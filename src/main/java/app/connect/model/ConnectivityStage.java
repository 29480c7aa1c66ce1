/*
 * Three connectivity stage constants, declared as WALLED_GARDEN, AM_I_ON, LOGIN_SUCCESS.
 */
package app.connect.model;

public enum ConnectivityStage {
    WALLED_GARDEN,
    AM_I_ON,
    LOGIN_SUCCESS
}
