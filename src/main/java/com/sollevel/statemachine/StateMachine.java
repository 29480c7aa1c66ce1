package com.sollevel.statemachine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.util.DeviceIdentifier;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for declaring a state machine functionality.
 * <p>
 * In order for a state machine to be useful, certain members must be implemented.
 * A non-abstract sub-class of a StateMachine must implement the following:
 * <ol>
 * <li>createStates method: this method creates all the states that will participate
 * in its state machine. To create a state, a new state class extending {@link State}
 * base class must be created.</li>
 * <li>initializeTransitionTable method: this method is responsible for creating the
 * transition table for the different states created. A transition table represents
 * a matrix of the following form.
 * <table border="1">
 * <tbody>
 * <tr style="background: none repeat scroll 0% 0% rgb(204, 204, 255); text-align: center; font-weight: bold;">
 * <td>&nbsp;Events&nbsp;</td>
 * <td>&nbsp;State-1&nbsp;</td>
 * <td>&nbsp;State-2&nbsp;</td>
 * </tr>
 * <tr style="text-align: center;">
 * <td>Event A</td>
 * <td>State-1</td>
 * <td>&nbsp;State-2&nbsp;</td>
 * </tr>
 * </tbody>
 * </table>
 * </ol>
 */
public abstract class StateMachine extends HandlerThread {

    private class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            final Object obj = msg.obj;
            if (obj == null) {
                ConnectionLog.i(logTag, "received null StateMachineEvent");
                return false;
            }
            if (!(obj instanceof StateMachineEvent)) {
                ConnectionLog.e(logTag, "received unidentified state event object");
                return false;
            }
            StateMachineEvent evt = (StateMachineEvent) obj;
            ConnectionLog.i(logTag, String.format("received event: %s", evt.getName()));
            // Only the two event codes used by postEvent and stopLooper reach processEvent; other
            // codes are logged but still reported handled.
            switch (msg.what) { // avoid processing any internal messages
                case 90210:
                case 91080:
                    processEvent(evt);
                    break;
            }
            return true;
        }
    }
    // State is written in full in this class and its subclasses: the member type Thread.State,
    // inherited through HandlerThread, hides the package's State there.
    protected final Context appContext;
    /**
     * Backing map for all state objects. Indexed by the state name.
     */
    private HashMap<String, com.sollevel.statemachine.State> statesByName;
    /**
     * Backing collection to hold mapping of state timeout and their states...
     */
    private HashMap<com.sollevel.statemachine.State, StateTimeout> timeouts;
    private TransitionTable transitionTable;
    private final String logTag;
    private final com.sollevel.statemachine.State initialState;
    private final com.sollevel.statemachine.State finalState;
    private com.sollevel.statemachine.State currentState;
    private com.sollevel.statemachine.State previousState;
    private Handler handler;
    private Timer timer;
    private boolean running = false;

    /**
     * Constructor that prepares the state machine using the passed name for identifying events
     * posed to it. Each state machine must be uniquely named in other to identify it.
     *
     * @param name name of this state machine
     *
     */
    protected StateMachine(Context context, String name, String logTag) {
        // The thread name also serves as the machine name in log lines and toString.
        super(name);

        setName(name);

        this.logTag = logTag;
        appContext = context;
        transitionTable = new TransitionTable();
        statesByName = new HashMap<String, com.sollevel.statemachine.State>();
        timeouts = new HashMap<com.sollevel.statemachine.State, StateTimeout>();
        // Order matters: states must exist before getInitialState and getFinalState return them,
        // and both before the transition table refers to them. Subclass fields set in its own
        // constructor are not yet assigned here.
        createStates();
        initialState = getInitialState();
        currentState = initialState;
        finalState = getFinalState();
        initializeTransitionTable();
    }

    /**
     * Generic method to add a new transition to this state machine.
     *
     * @param evtClaz the class type
     * @param from the starting state
     * @param to the ending state
     */
    public void addTransition(Class<? extends StateMachineEvent> evtClaz, com.sollevel.statemachine.State from, com.sollevel.statemachine.State to) {
        if (from == null || to == null) {
            ConnectionLog.e(logTag, "null parameter received. Either 'from' or 'to' state is null.");
            return;
        }
        Transition transition = new Transition(from, to);
        transitionTable.addTransitionForEvent(transition, evtClaz);
        // Only states named in a transition are registered; the first state registered under a
        // name wins.
        registerState(from);
        registerState(to);
    }

    /**
     * Method to set all {@link State} instance variables used by its {@link com.sollevel.statemachine.StateMachine}.
     */
    protected abstract void createStates();

    /**
     * Method to register the given state with this state machine.
     *
     * @param st to be registered.
     */
    /*package*/ void registerState(com.sollevel.statemachine.State st) {
        if (st == null) {
            return;
        }
        final String stateName = st.getName();
        if (!statesByName.containsKey(stateName)) {
            statesByName.put(stateName, st);
        }
    }

    /**
     * Executes the given runnable on the handler of this state machine's {@link HandlerThread}.
     * <p>
     * See {@link #postEvent(com.sollevel.statemachine.StateMachineEvent) } or {@link #postEvent(com.sollevel.statemachine.StateMachineEvent, long) }
     * for details.
     *
     * @param runnable the decoupled logic to execute from the context of this
     * state machine.
     */
    public void execute(Runnable runnable) {
        // Each call makes a new plain Handler on this thread's looper, so the runnable skips
        // MessageHandler and runs outside the event queue.
        if (running) {
            Handler hndlr = createHandler();
            hndlr.post(runnable);
        } else {
            ConnectionLog.w(logTag, "State machine is already stopped!!!");
        }
    }

    /**
     * Enters the initial state.
     */
    /*package*/ void enterInitialState() {
        // Runs on the caller of start(), not on the machine thread.
        initialState.setActive(true);
        startTimer(initialState);
        initialState.onEnter();
    }

    /**
     * Gets the application context.
     *
     * @return the application context
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the current state held by this state machine.
     *
     * @return current state object.
     */
    public final com.sollevel.statemachine.State getCurrentState() {
        return currentState;
    }

    /**
     * Returns the final state object for this State Machine object.
     *
     * @return the final state instance.
     */
    public abstract com.sollevel.statemachine.State getFinalState();

    /**
     * Returns the initial state object for this State Machine object.
     *
     * @return the initial state instance.
     */
    public abstract com.sollevel.statemachine.State getInitialState();

    /**
     * Returns the name of the state machine's owner.
     * <p/>
     * All states within a given state machine share the same owner. Thus, the
     * state machine itself must return it(the owner's name). Otherwise, the
     * state itself will be its owner.
     *
     * @return the owner's name
     */
    public abstract String getOwnerName();

    /**
     * Exits the final state and shuts down this state machine.
     */
    /*package*/ void exitFinalState() {
        finalState.onExit();
        // Stops the looper from inside its own message handling; with quitSafely, messages already
        // due still run.
        shutdown();
    }

    /**
     * defines the transition table
     */
    protected abstract void initializeTransitionTable();

    /**
     * Handles an event. Returning true allows a matching transition to proceed.
     *
     * @param om the event to handle
     */
    protected abstract boolean onEvent(StateMachineEvent om);

    /**
     * Posts a state machine event to be processed as soon as possible.
     *
     * @param evt the event to post
     * @return true if event is posted to processing queue, else return false.
     */
    public boolean postEvent(StateMachineEvent evt) {
        // Both public overloads use the same code, so events stay ordered by delivery time within
        // one queue.
        return postEvent(evt, 0L, 91080);
    }

    /**
     * Posts a state machine event to be processed when the time of processing the event
     * reaches the provided delay. That is, the event is queued to processing loop only
     * after some provided number of milliseconds have elapsed.
     *
     * @param evt the event to post
     * @param delayMillis delay in milliseconds
     * @return true if event is posted, else false
     */
    public boolean postEvent(StateMachineEvent evt, long delayMillis) {
        return postEvent(evt, delayMillis, 91080);
    }

    /**
     * Posts a state machine event for processing by the {@link StateMachine.MessageHandler}.
     * Only messages of type 90210 or 91080 are processed as events. The 'delayMillis' parameter
     * represents any delay that is to be observed before processing the event. If this value is
     * zero or negative then the event is posted as soon as possible.
     *
     * @param evt to be posted
     * @param delayMillis delay in milliseconds
     * @param what the message type
     * @return true if the event was posted, else returns false
     */
    public boolean postEvent(StateMachineEvent evt, long delayMillis, int what) {
        if (running && handler != null) {
            // The event rides in msg.obj; MessageHandler rejects anything that is not a
            // StateMachineEvent.
            Message msg = Message.obtain(handler, what, evt);
            // A delay of zero or less posts immediately.
            if (delayMillis > 0) {
                return handler.sendMessageDelayed(msg, delayMillis);
            } else {
                return handler.sendMessage(msg);
            }
        }
        ConnectionLog.e(logTag, "posting event on handler that does not exist");
        return false;
    }

    /**
     * Removes any events of that type from the queue...
     *
     * @param envType the message type to remove
     */
    protected void removeEvent(int envType) {
        // Throws NullPointerException after shutdown, because stopLooper clears handler.
        if (handler.hasMessages(envType)) {
            handler.removeMessages(envType);
        }
    }

    /**
     * Called by sub-classes to actually perform state transition.
     *
     * @param value the new state to use
     */
    protected void setNewState(com.sollevel.statemachine.State value) {

        // Same-name check; a transition back into the current state neither exits nor re-enters
        // it.
        if (currentState.equals(value)) {
            ConnectionLog.e(logTag, "not setting new state: current state and new state are same");
            return;
        }
        // The old state's timer is stopped before onExit so its timeout cannot fire after it is
        // left.
        cancelTimer();
        currentState.setActive(false);
        currentState.onExit();
        previousState = currentState;
        currentState = value;
        ConnectionLog.i(logTag, String.format("%s => %s", previousState.getName(), currentState.getName()));
        currentState.setActive(true);
        // The timer starts before onEnter, so the timeout counts from the switch, not from the end
        // of onEnter.
        startTimer(value);
        currentState.onEnter();
        // Reaching the final state calls onExit right after onEnter and then shuts the machine
        // down.
        if (currentState.equals(finalState)) {
            ConnectionLog.i(logTag, "final state reached, exiting state machine");
            exitFinalState();
        }
    }

    /**
     * Sets the timeout for a given state. The timeout unit is assumed to be seconds. On
     * timeout the state's {@link State#onTimeout()} is called.
     *
     * @param timeout assumed to be seconds.
     * @param timeoutState is the State to timeout.
     */
    public final void setStateTimeout(com.sollevel.statemachine.State timeoutState, int timeout) {
        // A timeout of 0 registers nothing; negative values are stored and later make
        // Timer.schedule throw.
        if (timeoutState != null && timeout != 0) {
            StateTimeout stateTimeout = timeouts.get(timeoutState);
            if (stateTimeout != null) {
                ConnectionLog.i(logTag, String.format("Timeout for state %s already exists", timeoutState.getName()));
                // A later call replaces the earlier timeout for the same state.
                timeouts.remove(timeoutState);
            }
            ConnectionLog.i(logTag,
                    String.format("Setting a timeout of %s seconds to %s", timeout, timeoutState.getName()));
            stateTimeout = new StateTimeout(timeout, timeoutState);
            timeouts.put(timeoutState, stateTimeout);
        }
    }

    /**
     * Cancels all timers and then quits the handler thread.
     */
    public void shutdown() {
        if (!running) {
            return;
        }
        // running is cleared only after the looper stops, so posts keep being accepted until then.
        cancelTimer();
        stopLooper();
        running = false;
        ConnectionLog.i(logTag, String.format("%s exited...", getName()));
    }

    /*
     * Initializes devices such as timers and handlers this
     * State Machine object needs.
     */
    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        ConnectionLog.i(logTag, String.format("%s started...", getName()));
        // The looper must exist before initHandler; HandlerThread.getLooper blocks until the
        // thread has started it.
        super.start();
        initHandler();
        // The initial state is entered after the handler exists so its onEnter can post events.
        enterInitialState();
    }

    /**
     * Return the basic SM functions to display current state
     *
     * @return String object representing the current state, previous state and
     * the transition table of this <tt>StateMachine</tt>.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("StateMachine: ").append(getName()).append("\n");
        sb.append("Thread ID: ").append(super.getId()).append("\n");
        sb.append("CurrentState: ").append(currentState).append("\n");
        sb.append("PreviousState: ").append(previousState).append("\n");
        sb.append("TransitionTable").append("\n");
        sb.append(transitionTable.toString());
        sb.append("\n").append("\n");
        return sb.toString();
    }

    /**
     * Removes pending events and quits the looper of the handler thread,
     * safely where the platform supports it.
     */
    private void stopLooper() {
        synchronized (this) {
            final Looper looper;
            handler.removeMessages(91080);
            handler.removeMessages(90210);
            // quitSafely lets messages already due run; older platforms only offer quit, which
            // drops them.
            if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                looper = handler.getLooper();
                looper.quitSafely();
            } else {
                looper = handler.getLooper();
                looper.quit();
            }
            // Cleared so later postEvent calls fail instead of posting to a dead looper.
            handler = null;
        }
    }

    private Handler createHandler() {
        Looper looper = getLooper();
        return new Handler(looper);
    }

    /**
     * Method for handling a timeout for a specific state.
     *
     * @param timeoutState is the state that timed out.
     */
    private void handleTimeout(com.sollevel.statemachine.State timeoutState) {
        ConnectionLog.i(logTag, String.format("timeout occurred for state: %s", timeoutState.getName()));
        timeoutState.onTimeout();
    }

    private synchronized void initHandler() {
        handler = new Handler(getLooper(), new MessageHandler());
    }

    /**
     * Processes an event: transitions to the next state if the transition table
     * has one for the current state, else passes events unknown to the table to
     * {@link #onEvent(StateMachineEvent)}.
     */
    private void processEvent(StateMachineEvent om) {
        if (om == null) {
            ConnectionLog.e(logTag, "Null event received!!!");
            return;
        }
        Transition transition = null;

        try {
            // Any exception, such as a null current state name, is treated as "no transition".
            transition = transitionTable.getNextTransition(currentState, om);
        } catch (Exception e) {
            ConnectionLog.i(logTag,
                    String.format("No transition for event: %s, CurrentState: %s", om.getName(), currentState));
        }

        // Handle event based on transition state
        if (transition != null) {
            // The subclass can veto a matching transition by returning false.
            if (onEvent(om)) {
                com.sollevel.statemachine.State nextState = transition.getToState();
                // The event's payload, context and accumulator are handed over before setNewState,
                // so onEnter sees them.
                nextState.setPayload(om.getPayload());
                nextState.setContext(om.getContext());
                nextState.setAccumulator(om.getAccumulator());
                setNewState(nextState);
            } else {
                ConnectionLog.e(logTag, String.format("Unable to transition to new state for event: %s", om.getName()));
            }
        } else if (!transitionTable.isMyEvent(om)) {
            onEvent(om);
        }
    }

    private void startTimer(@SuppressWarnings("hiding") com.sollevel.statemachine.State currentState) {
        final StateTimeout stateTimeout = timeouts.get(currentState);
        if (stateTimeout == null) {
            return;
        }
        if (timer != null) {
            // the previous timer must be cancelled regardless
            // of whether it has run or not.
            // cancel() is idempotent
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // The task runs on the Timer's own thread, so onTimeout executes outside the machine
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleTimeout(stateTimeout.getState());
            }
        }, stateTimeout.getTimeout() * 1000);
        ConnectionLog.i(logTag,
                String.format("started timer for state: %s %d seconds", currentState.getName(), stateTimeout.getTimeout()));
    }

    private void cancelTimer() {
        if (timer != null) {
            // timer is not nulled, so startTimer cancels it again later; cancel is idempotent.
            timer.cancel();
        }
    }
}
