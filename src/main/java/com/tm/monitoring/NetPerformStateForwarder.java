/*
 * Translates state machine transitions into NetPerformStateListener callbacks, which run on the
 * main scheduler. The forwarder stays registered with the controller while the machine is
 * STARTING. It removes itself on the first other state entered, or on an invalid transition, so it
 * reports at most one outcome per registration.
 */
package com.tm.monitoring;

import com.tm.async.Schedulers;
import com.tm.state.MonitorStateController;
import com.tm.state.StateMachine.State;
import com.tm.state.StateMachine.StateListener;
import com.ixvoza.netperform.NetPerformStateListener;

class NetPerformStateForwarder implements StateListener {
    private final MonitorStateController manager;
    private final NetPerformStateListener listener;

    NetPerformStateForwarder(MonitorStateController manager, NetPerformStateListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onEnter(final State state) {
        postStateChange(state);
        if (state != State.STARTING) {
            manager.removeListener(this);
        }
    }

    @Override
    public void onInvalidTransition() {
        // Detaches without notifying the listener.
        manager.removeListener(this);
    }

    private void postStateChange(final State state) {
        Schedulers.getMainScheduler().execute(() -> dispatchState(state));
    }

    private void dispatchState(final State state) {
        // STARTING and any state not listed produce no callback, so the listener hears nothing
        // until the machine leaves startup.
        switch (state) {
            case ACTIVE:
                listener.onStarted();
                break;
            case INACTIVE:
                listener.onStopped();
                break;
            case HEARTBEAT:
                listener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
                break;
            default:
                break;
        }
    }

    @Override
    public void onExit(final State state) {
    }
}
