/*
 * Runs a small three-state machine to check two things: that a transition from AnyState gives way
 * to the current state's own transition for the same event, and that a state timeout fires on the
 * initial state. Each RecordingState writes its name into a shared queue on entry and on timeout.
 * The tests poll that queue with a timeout, since the machine handles states and events away from
 * the test thread.
 */
package com.sollevel.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    static class GoEvent extends StateMachineEvent {
        GoEvent() {
            super("GoEvent");
        }
    }

    /**
     * Adds its name on onEnter, and the name plus " timed out" on onTimeout, so the queue shows
     * the order in which states were entered.
     */
    static class RecordingState extends State {
        private final BlockingQueue<String> entered;

        RecordingState(String name, StateMachine machine, BlockingQueue<String> entered) {
            super(name, machine);
            this.entered = entered;
        }

        @Override
        public void onEnter() {
            entered.add(name);
        }

        @Override
        public void onTimeout() {
            entered.add(name + " timed out");
        }
    }

    /**
     * Static and shared by every machine, so each test clears it first to drop entries left by an
     * earlier test.
     */
    static final BlockingQueue<String> entered = new LinkedBlockingQueue<>();

    /** GoEvent leads from any state to busy, except in busy, whose own transition leads to idle. */
    static class TestMachine extends StateMachine {
        private com.sollevel.statemachine.State idle;
        private com.sollevel.statemachine.State busy;
        private com.sollevel.statemachine.State done;

        TestMachine(Context context) {
            super(context, "TestMachine", "TestMachine");
        }

        @Override
        protected void createStates() {
            idle = new RecordingState("Idle", this, entered);
            busy = new RecordingState("Busy", this, entered);
            done = new RecordingState("Done", this, entered);
        }

        @Override
        protected void initializeTransitionTable() {
            // The AnyState row covers every state, and busy's own row below overrides it for busy.
            addTransition(GoEvent.class, new AnyState(this), busy);
            addTransition(GoEvent.class, busy, idle);
        }

        @Override
        public com.sollevel.statemachine.State getInitialState() {
            return idle;
        }

        @Override
        public com.sollevel.statemachine.State getFinalState() {
            return done;
        }

        @Override
        public String getOwnerName() {
            return "TestMachine";
        }

        @Override
        protected boolean onEvent(StateMachineEvent om) {
            return true;
        }
    }

    @Test
    public void transitionFromAnyStateIsTakenUnlessTheCurrentStateHasItsOwn() throws Exception {
        entered.clear();
        TestMachine machine = new TestMachine(RuntimeEnvironment.getApplication());
        // start enters the initial state, so "Idle" is the first entry expected.
        machine.start();
        try {
            assertEquals("Idle", entered.poll(5, TimeUnit.SECONDS));

            machine.postEvent(new GoEvent());
            assertEquals("Busy", entered.poll(5, TimeUnit.SECONDS));

            // In busy the same GoEvent follows busy's own transition back to idle and does not
            // stay on the AnyState row.
            machine.postEvent(new GoEvent());
            assertEquals("Idle", entered.poll(5, TimeUnit.SECONDS));
        } finally {
            // Shutdown sits in finally so the machine's thread stops even when an assertion fails.
            machine.shutdown();
        }
    }

    @Test
    public void initialStateTimesOut() throws Exception {
        entered.clear();
        TestMachine machine = new TestMachine(RuntimeEnvironment.getApplication());
        // The timeout on idle is set before start so that it already applies when the initial
        // state is entered.
        machine.setStateTimeout(machine.idle, 1);
        machine.start();
        try {
            assertEquals("Idle", entered.poll(5, TimeUnit.SECONDS));
            // Right after entry, idle is still active, because the timeout has not fired yet.
            assertTrue(machine.getCurrentState().isActive());
            // onTimeout of the initial state runs without any event being posted.
            assertEquals("Idle timed out", entered.poll(5, TimeUnit.SECONDS));
        } finally {
            machine.shutdown();
        }
    }
}
