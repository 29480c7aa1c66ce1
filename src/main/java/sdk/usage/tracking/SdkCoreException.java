/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package sdk.usage.tracking;

/**
 * Thrown when the core is asked for a part before it was set up.
 */
public class SdkCoreException extends Exception {
    public SdkCoreException(String message) {
        super(message);
    }
}
