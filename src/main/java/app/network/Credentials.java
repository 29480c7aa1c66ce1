/*
 * Immutable holder for a customer prefix, username, password and domain, plus a flag recording
 * whether these values came from an API.
 */
package app.network;

public class Credentials {

    private final String username;
    private final String customerPrefix;
    private final String domain;
    private final String password;
    /**
     * Only reported back through isCredentialsFromAPI.
     */
    private final boolean credentialsFromApi;

    /**
     * The argument order is prefix, username, password, domain, which differs from the order of
     * the fields.
     */
    public Credentials(String customerPrefix, String username, String password, String domain, boolean credentialsFromApi) {
        this.username = username;
        this.customerPrefix = customerPrefix;
        this.domain = domain;
        this.password = password;
        this.credentialsFromApi = credentialsFromApi;
    }

    public String getCustomerPrefix() {
        return customerPrefix;
    }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public boolean isCredentialsFromAPI() {
        return credentialsFromApi;
    }
}
