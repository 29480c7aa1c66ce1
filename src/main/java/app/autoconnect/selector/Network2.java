package app.autoconnect.selector;

public abstract class Network2 {
    /**
     * The type argument is not stored.
     */
    protected Network2(String type){};

    public abstract Network2 clone();

    /**
     * A copy for publication to listeners on other threads.
     */
    public Network2 copy() {
        return clone();
    }
}
