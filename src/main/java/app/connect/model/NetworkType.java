/*
 * Three network type constants, with Undefined declared first.
 */
package app.connect.model;

public enum NetworkType {
    Undefined,
    WIFI,
    MDS
}
