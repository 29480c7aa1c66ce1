/*
 * Mutable holder for one session's fields; state starts as an empty string while the others start
 * null.
 */
package app.model;

public class SessionData2 {

    public String                   state = "";
    public String                   userId;
    public String                   token;
    public String                   host;
    public String                   port;
}
