/*
 * Holds one immutable connection report on top of the network snapshot built from cnxn: a status
 * code, a mode, an error code and an untyped extras object, each set once in the constructor and
 * returned unchanged by its getter.
 */
package app.autoconnect.selector;

public class ConnectionStatus extends NetworkSnapshot {

    private final int statusCode;
    private final int mode;
    private final int errorCode;
    private final Object extras;

    protected ConnectionStatus(Network2 cnxn, int statusCode, int mode, int errorCode, Object extras) {
        super(cnxn);
        this.statusCode = statusCode;
        this.mode = mode;
        this.errorCode = errorCode;
        this.extras = extras;
    }


    public int getConnectionErrorCode() {
        return errorCode;
    }

    public int getConnectionMode() {
        return mode;
    }

    public int getConnectionStatusCode() {
        return statusCode;
    }

    public Object getExtras() {
        return extras;
    }

}
