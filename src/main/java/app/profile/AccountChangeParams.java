/*
 * Plain mutable set of flags; every field is public and starts as false or null, so senders set
 * what applies and receivers read the fields directly.
 */
package app.profile;

/**
 * What the user changed on the account screen, handed on with OMAccountChangeEvent to the
 * connection manager, the credential validator and the analytics.
 */
public class AccountChangeParams {

    /** Where the account screen was opened from. */
    public enum Origin {
        SETTINGS, DIALOG_PROMPT, NOTIFICATION
    }

    public boolean changed;
    public boolean usernameChanged;
    public boolean passwordChanged;
    public boolean domainChanged;
    public boolean prefixChanged;
    public boolean hasUsername;
    public boolean hasPassword;
    public boolean domainIsEmail;
    public boolean rememberPassword;
    /** True when the change was not made by the user on the account screen. */
    public boolean autoTriggered;
    /**
     * Stays null unless the sender sets it.
     */
    public Origin source;
}
