/*
 * Mutable user profile with a status, an active flag, account names and a list of configuration
 * records, starting empty.
 */
package app.model;

import java.util.ArrayList;

public class UserProfile {

    // User
    public String                       status = "";
    public boolean                      active;
    public String                       username;
    public String                       email;

    public ArrayList<ConfigRecord>      records = new ArrayList<ConfigRecord>();;
}
