/*
 * Seven connection action constants, starting with Uninitialized and DoNothing.
 */
package app.connect.model;

public enum ConnectionAction {
    Uninitialized,
    DoNothing,
    ConnectAction,
    DisconnectAction,
    NotifyAction,
    UpdateAction,
    DeactivateAction
}
