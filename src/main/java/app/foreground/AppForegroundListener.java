/*
 * Callback that AppVisibilityHelper invokes on each registered listener when the app returns to
 * the foreground.
 */
package app.foreground;

public interface AppForegroundListener {
    void onAppInForeground();
}
