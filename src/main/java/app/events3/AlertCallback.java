/*
 * Callback for an alert, with one method per button the user can press.
 */
package app.events3;

public interface AlertCallback
{
	void onAccept();
	void onDefault();
}
