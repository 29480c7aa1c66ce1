/*
 * Seven constants for how activation happens, with NONE among them.
 */
package app.connect.model;

public enum ActivationMethod {
    NONE, URL_DRIVEN, USER_DRIVEN, DEFAULT_ACTIVATE, EMAIL, PIN_PROFILEID, WEB_WIZARD;
}
