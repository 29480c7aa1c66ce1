package com.sollevel.statemachine;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class which selects the next State that this finite State machine can
 * transition to for a given event.
 */
final class TransitionTable {

	/*package*/ protected HashMap<String, TransitionEntry> transitions;
	/*package*/ protected List<Class<? extends StateMachineEvent>> eventTypes;

	private Transition findTransition(State current, StateMachineEvent evt) {
		// Key is the event class name plus the state's toString, the state name, e.g.
		// "a.b.Ev.Idle". States therefore match by name.
		String nextHop = String.format("%s.%s", evt.getClass().getName(), current);
		TransitionEntry tEntry = transitions.get(nextHop);
		if (tEntry == null) {
            // This may be the case of AnyState.
            nextHop = String.format("%s.%s", evt.getClass().getName(), "AnyState");
            tEntry = transitions.get(nextHop);
        }
        return tEntry != null ? tEntry.getTransition() : null;
    }

    public TransitionTable() {
        transitions = new HashMap<String, TransitionEntry>();
        eventTypes = new ArrayList<Class<? extends StateMachineEvent>>();
    }

    /**
     * Method adds a new transition for the given event class.
     * <p>
     * Transitions are keyed as {@code <event class name>.<from state>}; a duplicate key is ignored.
     *
     * @param transition the transition to add
     * @param evtClaz the event class that triggers the transition
     */
    public void addTransitionForEvent(Transition transition, Class<? extends StateMachineEvent> evtClaz) {
        // The from-state's toString is used, so two states sharing a name share a key.
        String key = String.format("%s.%s", evtClaz.getName(), transition.getFromState());
        // The first transition for a key wins; a later one with another target is dropped.
        if (transitions.containsKey(key)) {
            ConnectionLog.e("OM.TransitionTable", String.format("ignoring duplicate transition: key %s exists already", key));
            return;
        }
        TransitionEntry tEntry = new TransitionEntry(evtClaz, transition);
        transitions.put(key, tEntry);
        // Records the event class so processEvent can tell table events from ones for onEvent.
        if (!eventTypes.contains(evtClaz)) {
            eventTypes.add(evtClaz);
        }
    }

    /**
     * Returns the next Transition that should be used.
     *
     * @return the transition, or null if there is none
     */
    public Transition getNextTransition(State currentState, StateMachineEvent evt) {
        // With no transitions at all, every event goes to onEvent.
        if (transitions.isEmpty()) {
            return null;
        }
        Transition transition = findTransition(currentState, evt);
        if (transition == null) {
            ConnectionLog.i("OM.TransitionTable",
                    String.format("no transition from current state: %s for event %s", currentState.getName(), evt.getName()));
        }
        return transition;
    }

    public boolean isMyEvent(StateMachineEvent evt) {
        // Exact class match only; subclasses of a registered event class are not treated as table
        // events.
        if (eventTypes.contains(evt.getClass())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // HashMap order, so the listing order is unspecified.
        for (String s : transitions.keySet()) {
            TransitionEntry tEntry = transitions.get(s);
            sb.append(tEntry != null ? tEntry.toString() : "\n MISSING EVENT-TRANSITION PAIR");
            sb.append("\n");
        }
        return sb.toString();
    }
}
