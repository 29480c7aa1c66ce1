/*
 * Runs a HandlerThread whose Handler unwraps Event objects from messages and passes them to the
 * subclass's onEvent on this thread. postEvent and sendEvent queue events under code 3009,
 * immediately or after a delay. postDelayedEvent uses code 90210, which hasDelayedEvent and
 * removeDelayedEvent query and clear without touching ordinary events. start creates the Handler
 * once the thread is running, and shutdown quits the looper and drops the Handler. Before start or
 * after shutdown, posting returns false.
 */
package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A HandlerThread that can be inherited to dispatch Event objects to onEvent.
 */
public abstract class StateMachineThread extends HandlerThread {
    
    protected final String threadName;
    /**
     * Null before start and after shutdown. Every posting method checks it first.
     */
    protected Handler handler;
    private boolean eventLoggingEnabled;

    /**
     * Runs on this thread's looper. Returning false for a null obj lets the Handler's own
     * handleMessage run, as Handler.Callback defines.
     */
    private class EventCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Object obj = msg.obj;

            // handle unknown objects and no objects
            if (null == obj) {
                Logger.i(threadName, new Object[]{"received null StateMachineEvent"});
                return false;
            }

            Event cmd = null;
            if (obj instanceof Event) {
                cmd = (Event)obj;
            } else {
                Logger.e(threadName, "received unidentified Event object");
            }
            if (eventLoggingEnabled) {
                Logger.d(threadName, new Object[]{String.format("received event: %s", cmd.getName())});
            }
            // Only codes 3009 and 90210 reach onEvent. Messages with other codes are marked
            // handled without being dispatched.
            if (msg.what == 3009 || msg.what == 90210) {
                dispatchEvent(cmd);
            }
            return true;
        }
    }
    
    public StateMachineThread(String tag) {
        super(tag);
        eventLoggingEnabled = true;
        threadName = tag;
    }
    
    private void dispatchEvent(Event cmd) {
        if (null == cmd) {
            return;
        }
        onEvent(cmd);
    }
    
    protected abstract void onEvent(Event cmd);
    
    private synchronized void createHandler() {
        // HandlerThread.getLooper blocks until the thread has prepared its looper, which is why
        // this runs after super.start().
        handler = new Handler(getLooper(), new EventCallback());
    }
    
    private void releaseHandler() {
        synchronized (this) {
            // The looper is quit, pending messages of both codes are removed, and the handler is
            // set to null, so later posts fail and return false.
            handler.getLooper().quit();
            handler.removeMessages(3009);
            handler.removeMessages(90210);
            handler = null;            
        }
    }
    
    /**
     * A postDelay of 0 or less sends at once. For example, 500 delivers about 500 ms later.
     */
    boolean sendEvent(Event cmd, long postDelay) {
        if (null == handler) {
            Logger.e(threadName, "posting event on handler that does not exist");
            return false;
        }
        Message msg = Message.obtain(handler, 3009, cmd);
        if (postDelay > 0) {
            return handler.sendMessageDelayed(msg, postDelay);
        }
        return handler.sendMessage(msg);
    }

    protected boolean hasDelayedEvent() {
        return (null != handler && handler.hasMessages(90210));
    }

    protected boolean postDelayedEvent(Event ev, long timeout) {
        if (null == handler) {
            Logger.e(threadName, "posting event on handler that does not exist");
            return false;
        }
        // The separate code lets a pending timeout be checked or cancelled on its own.
        // removeDelayedEvent cancels every queued 90210 message, not just the latest.
        Message msg = Message.obtain(handler, 90210, ev);
        return handler.sendMessageDelayed(msg, timeout);
    }

    public boolean postEvent(Event cmd) {
        return sendEvent(cmd, 0);
    }

    protected void removeDelayedEvent() {
        if (null == handler) {
            Logger.e(threadName, "posting event on handler that does not exist");
            return;
        }
        handler.removeMessages(90210);
    }

    protected void setEventLoggingEnabled(boolean eventLoggingEnabled) {
        this.eventLoggingEnabled = eventLoggingEnabled;
    }
    
    /**
     * Does nothing if the thread is not running.
     */
    public void shutdown() {
        if (!super.isAlive()) {
            return;
        }
        releaseHandler();
        Logger.i(threadName, new Object[]{String.format("%s exited...", super.getName())});
    }
    
    @Override
    public void start() {
        // Does nothing if the thread is already running, so the handler is created only once per
        // run.
        if (super.isAlive()) {
            return;
        }
        Logger.i(threadName, new Object[]{String.format("%s started...", super.getName())});
        super.start();
        createHandler();
    }

    /**
     * Event is an inner class, not a static one. Each instance is tied to an enclosing
     * StateMachineThread and is created through a subclass, for example outer.new SomeEvent(name).
     */
    public abstract class Event {
        protected final String name;

        public Event(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
    }
}
