package app.connect.model;

/**
 * There are the potential milestones in the App's life
 */
public enum LifecycleEvent {
    /**
     * Undefined comes first, so it has ordinal 0.
     */
    Undefined,
    OnAppFirstLaunch,
    OnAppStartup,
    OnActivation,
    OnPreConnect,
    OnConnected,
    OnDisconnected,
    OnConnectionFailure,
    OnSessionLimitReached,
    OnAccountChanged
}
