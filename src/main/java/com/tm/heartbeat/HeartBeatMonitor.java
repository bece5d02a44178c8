/*
 * Runs a periodic heartbeat that an activation code stored in HeartBeatPrefs switches on and off.
 * register checks the stored code, sets the heartbeat flag, registers this receiver for the
 * heartbeat broadcast and then restores or starts state through initialize. Each alarm sends an
 * active heartbeat when more than 72 hours have passed since the last transmission, then
 * reschedules itself. The HeartBeatInfo in state is the same object every HeartBeatSender created
 * here updates, so transmission times recorded by a sender feed later delay checks.
 * checkDeactivation tears everything down: it sends a final heartbeat, cancels the alarm, clears
 * preferences and drops the singleton.
 */
package com.tm.heartbeat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.tm.prefs.PrefsKeys;
import com.tm.connectivity.SystemStats;

public class HeartBeatMonitor extends BroadcastReceiver
{

    /**
     * register returns only PASSED or FAILED_INVALID_CODE.
     */
    public enum StartResult
    {
        FAILED,
        FAILED_INVALID_CODE,
        FAILED_MANIFEST_ERROR,
        PASSED

    }

    /**
     * Persisted by ordinal in HeartBeatPrefs, so reordering constants changes the meaning of
     * stored values; INACTIVE must stay first because a missing key loads as ordinal 0.
     */
    enum HeartBeatState
    {
        INACTIVE,
        ACTIVE_STRICT_MODE,
        ACTIVE_MODE
    }

    /**
     * 86400000 ms is 24 hours, the wake-up delay passed to scheduleWakeup after every check.
     */
    static private final long              ALARM_INTERVAL          = 86400000;
    /**
     * 259200000 ms is 72 hours; the comparison is strict, so with daily alarms a wake exactly 72
     * hours after the last transmission sends nothing and the one at 96 hours sends.
     */
    static private final long              FORCED_HEARTBEAT_DELAY  = 259200000;

    private Context                        context;
    private HeartBeatInfo                  state;

    /**
     * Cleared by deactivate, so the next getOrCreateInstance builds a fresh monitor with the
     * context it is given.
     */
    private static HeartBeatMonitor instance;

    /**
     * Only the context of the call that creates the instance is kept; contexts passed on later
     * calls are ignored.
     */
    static public HeartBeatMonitor getOrCreateInstance( Context context )
    {
        if( instance == null )
        {
            instance = new HeartBeatMonitor( context );
        }

        return instance;
    }

    /**
     * Returns null before the first getOrCreateInstance and after deactivate.
     */
    static public HeartBeatMonitor getInstance()
    {
        return instance;
    }

    private HeartBeatMonitor( Context context )
    {
        this.context = context;
        // Placeholder until initialize replaces it with the persisted state; checkDeactivation
        // called before register sees this one.
        this.state = new HeartBeatInfo();
    }

    public StartResult register()
    {
        if( isActivationCode( HeartBeatPrefs.getActivationCode() ) )
        {
            PrefsKeys.setHeartBeatState( true );

            // Uses the same action that createAlarmIntent broadcasts, which is what routes alarm
            // broadcasts to onReceive.
            IntentFilter alarmIntent = new IntentFilter( "com.radioopt.tm.heartbeat" );
            context.registerReceiver( this, alarmIntent );

            this.initialize();

            return StartResult.PASSED;
        }

        return StartResult.FAILED_INVALID_CODE;
    }

    public void checkDeactivation()
    {
        // A missing code reads as -1, which matches neither test below, so nothing happens.
        long activationCode = HeartBeatPrefs.getActivationCode();

        // && binds tighter than ||: deactivate on the debug code in any mode, or on code 0 only in
        // ACTIVE_MODE; code 0 is what HeartBeatSender.onError stores, and strict mode ignores it.
        if( isDebugCode( activationCode )
                || this.state.heartBeatState == HeartBeatState.ACTIVE_MODE
                && activationCode == 0 )
        {
            this.deactivate();
        }
    }

    private void deactivate()
    {
        try
        {
            if( context != null )
            {
                // unregisterReceiver throws IllegalArgumentException when this receiver is not
                // registered, for example when register never passed; the catch lets the teardown
                // below continue.
                this.context.unregisterReceiver( this );
            }
        }
        catch( IllegalArgumentException e )
        {
        }

        PrefsKeys.setHeartBeatState( false );
        this.state.heartBeatState = HeartBeatState.INACTIVE;
        // State and deactivation time are set before the sender is built, so the off heartbeat is
        // sent with them already in place.
        this.state.deactivationTs = SystemStats.getCurrentTimeMillis();

        HeartBeatSender sender = new HeartBeatSender( this.state );
        sender.sendDeactivationHeartbeat();

        // Builds an equal PendingIntent (same action, request code 1), which is what lets the
        // alarm manager match and cancel the one scheduled earlier.
        ServiceRegistry.getAlarmApi().cancelAlarm( createAlarmIntent() );

        HeartBeatPrefs.clearAll();

        instance = null;
    }

    public static boolean isKnownCode( long activationCode )
    {
        return isActivationCode( activationCode ) || isDebugCode( activationCode );
    }

    /**
     * Codes that are not activation codes are ignored; an accepted code sets the flag and is
     * saved, then the controller re-evaluates, which yields HEARTBEAT when the user is opted in.
     */
    public static void activateWithCode( long activationCode )
    {
        boolean activationState = isActivationCode( activationCode );

        if( activationState )
        {
            applyCode( activationState, activationCode );
            Monitor.getStateController().heartBeat();
        }
    }

    private void initialize()
    {
        // On a first activation nothing is stored yet, so the state loads as INACTIVE and the
        // branch below sends the initial heartbeat.
        this.state = HeartBeatPrefs.loadState();

        if( this.state.heartBeatState == HeartBeatState.INACTIVE )
        {
            this.state.heartBeatState =
                    HeartBeatPrefs.getActivationCode() == 1963081301 ? HeartBeatState.ACTIVE_STRICT_MODE
                            : HeartBeatState.ACTIVE_MODE;
            this.state.activationTs = SystemStats.getCurrentTimeMillis();

            HeartBeatSender sender = new HeartBeatSender( this.state );
            sender.sendInitialHeartbeat();
            // The return skips the delay check below, since a heartbeat was just sent.
            scheduleAlarm();
            return;
        }

        if( this.state.heartBeatState == HeartBeatState.ACTIVE_MODE
                || this.state.heartBeatState == HeartBeatState.ACTIVE_STRICT_MODE )
        {
            // If no transmission time was ever stored, lastTransmissionTs is 0, the delay equals
            // the current time and an active heartbeat is sent at once.
            long heartBeatDelay = SystemStats.getCurrentTimeMillis() - this.state.lastTransmissionTs;
            if( heartBeatDelay > FORCED_HEARTBEAT_DELAY )
            {
                HeartBeatSender sender = new HeartBeatSender( this.state );
                sender.sendActiveHeartbeat();
            }

            scheduleAlarm();
        }
    }

    private void scheduleAlarm()
    {
        SystemStats
                .scheduleWakeup( createAlarmIntent(), ALARM_INTERVAL );
    }

    private PendingIntent createAlarmIntent()
    {
        Intent intent = new Intent( "com.radioopt.tm.heartbeat" );
        // Request code 1 and FLAG_IMMUTABLE must stay identical for scheduling and cancelling, or
        // cancelAlarm would not match.
        return PendingIntent.getBroadcast( this.context, 1, intent, PendingIntent.FLAG_IMMUTABLE );
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        try
        {
            // Repeats the active branch of initialize; any exception is logged rather than thrown
            // out of the receiver.
            if( "com.radioopt.tm.heartbeat".equals( intent.getAction() ) )
            {
                Logger.logInfo( "RO.HeartBeatMonitor", "on alarm received" );
                long heartBeatDelay = SystemStats.getCurrentTimeMillis() - this.state.lastTransmissionTs;
                if( heartBeatDelay > FORCED_HEARTBEAT_DELAY )
                {
                    HeartBeatSender sender = new HeartBeatSender( this.state );
                    sender.sendActiveHeartbeat();
                }
                this.scheduleAlarm();
            }
        }
        catch( Exception e )
        {
            Monitor.logError( e );
        }
    }

    /**
     * Only writes preferences; the running monitor sees the change when register or
     * checkDeactivation next reads the code.
     */
    static void applyCode( boolean hearBeatState, long activationCode )
    {
        PrefsKeys.setHeartBeatState( hearBeatState );
        HeartBeatPrefs.saveActivationCode( activationCode );
    }

    // code that switches the heartbeat off again
    static boolean isDebugCode( long code )
    {
        return code == 1989110901L;
    }

    // codes that switch the heartbeat on; 1963081301 selects the strict mode
    private static boolean isActivationCode( long code )
    {
        return code == 1963081302 || code == 1963081301L;
    }
}
