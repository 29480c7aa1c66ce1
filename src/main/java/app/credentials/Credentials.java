/*
 * Declares four String accessors, each of which ends by throwing a NullPointerException instead of
 * returning.
 */
package app.credentials;

public class Credentials {

    public String getUserName() {
        throw null;
    }

    public String getPassword() {
        throw null;
    }

    public String getDomain() {
        throw null;
    }

    public String getPrefix() {
        throw null;
    }
}
