/*
 * Runs an action once the state machine reaches ACTIVE, at once if it already is. Only one
 * listener is pending at a time: install removes the previous one from the controller before
 * adding the new one, so a replaced action that has not run yet never runs.
 */
package com.tm.state;

public class OneShotListener extends StateMachine.NoOpListener
{
    private final MonitorStateController controller;
    private final Runnable               action;
    static OneShotListener               pending;

    public static synchronized OneShotListener install( MonitorStateController controller, Runnable action )
    {
        if( pending != null )
        {
            controller.removeListener( pending );
        }
        pending = new OneShotListener( controller, action );
        controller.addListener( pending );
        // Checks the current state right away; if it is already ACTIVE the action runs and the
        // listener removes itself before install returns.
        pending.onEnter( controller.getState() );
        return pending;
    }

    private OneShotListener( MonitorStateController controller, Runnable action )
    {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void onEnter( StateMachine.State state )
    {
        if( state == StateMachine.State.ACTIVE )
        {
            action.run();
            // Removing itself inside onEnter does not disturb the notification loop, because
            // StateMachine iterates over a copy of its listeners.
            controller.removeListener( this );
        }
    }

}
