package app.util;

/**
 * A Thread subclass with constructors that take an optional thread name.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable runnable) {
        super(runnable);
    }

    /**
     * Names the thread as it is created, which makes it easier to find in logs and dumps.
     */
    public NamedThread(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }

    public NamedThread(String threadName) {
        super(threadName);
    }

}
