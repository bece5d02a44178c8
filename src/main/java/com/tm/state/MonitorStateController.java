/*
 * Turns monitor requests into StateMachine events. ACTIVATE and HEARTBEAT requests are
 * re-evaluated: not opted in gives DEACTIVATE, opted in with the heartbeat flag gives HEARTBEAT,
 * otherwise ACTIVATE. DEACTIVATE and MONITOR_STARTED pass straight through. The machine is static,
 * so each new controller replaces the machine every instance uses.
 */
package com.tm.state;

import com.tm.consent.Logger;
import com.tm.consent.OptInOutManager;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefsKeys;

public class MonitorStateController
{
    /**
     * Static and shared by all instances; replaced on each constructor call.
     */
    private static StateMachine     machine;

    MonitorStateController( StateMachine.StateListener listener )
    {
        machine = StateMachine.buildMachine( listener );
    }

    public void updateState( StateMachine.Event requestedState )
    {
        Logger.logMessage( getClass(), "updateState:" + requestedState.name() );
        switch( requestedState )
        {
        case ACTIVATE:
        case HEARTBEAT:
            // The requested event is only a trigger; the event sent depends on opt-in and
            // heartbeat flag.
            reevaluate();
            break;
        case DEACTIVATE:
            machine.handleEvent( StateMachine.Event.DEACTIVATE );
            break;
        case MONITOR_STARTED:
            machine.handleEvent( StateMachine.Event.MONITOR_STARTED );
            break;
        }
    }

    private void reevaluate()
    {
        if( isMonitoringEnabled() )
        {
            if( shouldHeartBeat() )
                machine.handleEvent( StateMachine.Event.HEARTBEAT );
            else
                machine.handleEvent( StateMachine.Event.ACTIVATE );
        }

        else
        {
            machine.handleEvent( StateMachine.Event.DEACTIVATE );
        }

    }
    private boolean shouldHeartBeat()
    {
        return PrefsKeys.getHeartBeatState();
    }

    private boolean isMonitoringEnabled()
    {
        return OptInOutManager.isOptedIn();
    }

    public void activate()
    {
        updateState( StateMachine.Event.ACTIVATE );
    }

    public void deactivate()
    {
        updateState( StateMachine.Event.DEACTIVATE );
    }

    public void heartBeat()
    {
        updateState( StateMachine.Event.HEARTBEAT );
    }

    /**
     * Identical to activate; both go through reevaluate.
     */
    public void resume()
    {
        updateState( StateMachine.Event.ACTIVATE );
    }

    public StateMachine.State getState()
    {
        return machine.getState();
    }

    public boolean isRunning()
    {
        final StateMachine.State state = machine.getState();
        // True for STARTING, ACTIVE and HEARTBEAT.
        return state != StateMachine.State.UNKNOWN && state != StateMachine.State.INACTIVE;
    }

    public void addListener( StateMachine.StateListener listener )
    {
        machine.addListener( listener );
    }

    public void removeListener( StateMachine.StateListener listener )
    {
        machine.removeListener( listener );
    }

    public static MonitorStateController create( Monitor listener )
    {
        // The Monitor becomes the first listener of the new machine.
        return new MonitorStateController( listener );
    }
}
