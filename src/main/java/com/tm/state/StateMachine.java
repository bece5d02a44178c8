/*
 * A finite state machine whose nodes map events to next nodes. buildMachine starts in UNKNOWN and
 * wires the transition table. handleEvent follows the current node's transition for the event and
 * notifies listeners of exit from the old state and entry to the new one; when there is no
 * transition it reports an invalid transition and keeps the state. Listeners sit in a synchronized
 * list and each notification iterates over a copy, so callbacks may add or remove listeners.
 */
package com.tm.state;

import com.tm.consent.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateMachine
{
    public enum State
    {
        UNKNOWN,
        STARTING,
        ACTIVE,
        INACTIVE,
        HEARTBEAT
    }

    public enum Event
    {
        ACTIVATE,
        MONITOR_STARTED,
        DEACTIVATE,
        HEARTBEAT
    }

    static final class StateNode
    {
        /**
         * At most one target per event; setting the same event again replaces the target.
         */
        private final Map<Event, StateNode> transitions;
        private final State         state;

        StateNode( State newState )
        {
            this.state = newState;
            this.transitions = new HashMap<>();
        }

        public State getState()
        {
            return state;
        }

        StateNode nextState( Event arg )
        {
            return transitions.get( arg );
        }

        void setTransition( Event arg, StateNode next )
        {
            transitions.put( arg, next );
        }

    }
    /**
     * Set only by Builder.build and handleEvent.
     */
    private StateNode                              currentState;
    private final List<StateListener>              listeners    =
            Collections.synchronizedList( new ArrayList<StateListener>() );

    public State getState()
    {
        return currentState.getState();
    }

    /**
     * For example, in STARTING a HEARTBEAT event has no transition, so listeners get
     * onInvalidTransition and the state stays STARTING.
     */
    public synchronized void handleEvent( Event arg )
    {
        Logger.logInfo( "StateMachine", "EVENT: " + arg.name() );

        StateNode next = currentState.nextState( arg );
        if( next == null )
        {
            notifyInvalid();
            Logger.logInfo( "StateMachine", "invalid transition, current state: " + currentState.getState().name() );
            return;
        }

        Logger.logInfo( "StateMachine", currentState.getState().name() + " --> " + next.getState().name() );
        // Exit fires before the switch and enter after, so getState returns the old state inside
        // onExit and the new one inside onEnter.
        notifyExit( currentState.state );
        currentState = next;
        notifyEnter( currentState.state );
    }

    private void notifyEnter( State state )
    {
        for( StateListener listener : snapshotListeners() )
            listener.onEnter( state );
    }

    private void notifyExit( State state )
    {
        for( StateListener listener : snapshotListeners() )
            listener.onExit( state );
    }

    private void notifyInvalid()
    {
        for( StateListener listener : snapshotListeners() )
            listener.onInvalidTransition();
    }

    private List<StateListener> snapshotListeners()
    {
        // Locks on the list itself, the same lock Collections.synchronizedList uses, so the copy
        // is consistent with concurrent adds and removes.
        synchronized( listeners )
        {
            return new ArrayList<StateListener>( listeners );
        }
    }

    void addListener( StateListener listener )
    {
        listeners.add( listener );
    }

    void removeListener( StateListener listener )
    {
        listeners.remove( listener );
    }

    static final class Builder
    {
        private final StateNode               initialState;
        private final Map<State, StateNode>   states       = new HashMap<>();
        private StateListener                 listener;

        Builder( State state, StateListener listener )
        {
            this.initialState = new StateNode( state );
            states.put( state, initialState );
            this.listener = listener;
        }

        StateMachine build()
        {
            StateMachine machine = new StateMachine();
            machine.currentState = initialState;
            // Only the listener given to the Builder is registered here; more come through
            // addListener.
            machine.listeners.add( listener );
            return machine;
        }

        Builder addTransition( State fromState, Event event, State nextState )
        {
            // Looks up or creates nodes so each State has exactly one node, letting later
            // transitions from a target state attach to the same node.
            StateNode currentState = states.get( fromState );
            if( currentState == null )
            {
                currentState = new StateNode( fromState );
                states.put( fromState, currentState );
            }
            StateNode nextNode = states.get( nextState );
            if( nextNode == null )
            {
                nextNode = new StateNode( nextState );
                states.put( nextState, nextNode );
            }
            currentState.setTransition( event, nextNode );
            return this;
        }
    }

    public static class NoOpListener implements StateListener
    {
        @Override
        public void onInvalidTransition()
        {
        }

        @Override
        public void onEnter( State state )
        {
        }

        @Override
        public void onExit( State state )
        {
        }
    }

    public interface StateListener
    {
        void onInvalidTransition();

        void onEnter( State state );

        void onExit( State state );
    }

    static StateMachine buildMachine( StateListener listener )
    {
        // A typical path is UNKNOWN to STARTING on ACTIVATE, to ACTIVE on MONITOR_STARTED, to
        // HEARTBEAT on HEARTBEAT, then back to STARTING on ACTIVATE; STARTING leaves only on
        // MONITOR_STARTED, and ACTIVATE while ACTIVE is invalid.
        return new Builder( State.UNKNOWN, listener )
                .addTransition( State.UNKNOWN, Event.ACTIVATE, State.STARTING )
                .addTransition( State.UNKNOWN, Event.DEACTIVATE, State.INACTIVE)
                .addTransition( State.UNKNOWN, Event.HEARTBEAT, State.HEARTBEAT)
                .addTransition( State.INACTIVE, Event.ACTIVATE, State.STARTING )
                .addTransition( State.INACTIVE, Event.HEARTBEAT, State.HEARTBEAT )
                .addTransition( State.ACTIVE, Event.DEACTIVATE, State.INACTIVE )
                .addTransition( State.ACTIVE, Event.HEARTBEAT, State.HEARTBEAT)
                .addTransition( State.STARTING, Event.MONITOR_STARTED, State.ACTIVE )
                .addTransition( State.HEARTBEAT, Event.DEACTIVATE, State.INACTIVE)
                .addTransition( State.HEARTBEAT, Event.ACTIVATE, State.STARTING)
                .addTransition( State.HEARTBEAT, Event.HEARTBEAT, State.HEARTBEAT)
                .build();
    }
}
