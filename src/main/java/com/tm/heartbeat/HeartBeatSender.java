/*
 * Sends the on, active and off heartbeat uploads through HttpUtil, each time reusing one
 * UploadConfig with the type changed and the current HeartBeatInfo attached as extra info. Of the
 * report callbacks only onError and onDelay act. onError records the transmission time and any
 * JSON reply into the shared state, persists it, and in ACTIVE_MODE turns a reply lacking configId
 * into stored code 0. onDelay stores the debug code when it receives it.
 * HeartBeatMonitor.checkDeactivation later reads either code and switches the heartbeat off.
 */
package com.tm.heartbeat;

import com.tm.consent.Logger;
import com.tm.diagnostics.HttpUtil;
import com.tm.diagnostics.ReportItem;
import com.tm.diagnostics.ReportListener;
import com.tm.diagnostics.UploadConfig;
import com.tm.diagnostics.UploadConfig.UploadType;
import com.tm.monitoring.Monitor;
import com.tm.connectivity.SystemStats;
import com.tm.remote.RemoteTaskId;

import java.util.List;

public class HeartBeatSender implements ReportListener
{

    private HeartBeatInfo state;
    private UploadConfig request;

    HeartBeatSender( HeartBeatInfo state )
    {
        this.state = state;
        // One config per sender with this sender as its listener; it is configured as debug,
        // disabled and with an empty upload URL before each send sets the type.
        request = new UploadConfig( this ).asDebug().setEnabled( false ).setUploadUrl( "" );
    }

    void sendActiveHeartbeat()
    {
        Logger.logInfo( "RO.HeartBeat", "send heartbeat" );
        // Extra info is taken from state at send time, so fields set just before the call are
        // included.
        request.setType( UploadType.HEART_BEAT_ACTIVE ).setExtraInfo( state.toExtraInfo() );
        HttpUtil.sendAsync( request );
    }

    void sendInitialHeartbeat()
    {
        Logger.logInfo( "RO.HeartBeat", "send initial heartbeat" );
        request.setType( UploadType.HEART_BEAT_ON ).setExtraInfo( state.toExtraInfo() );
        HttpUtil.sendAsync( request );
    }

    void sendDeactivationHeartbeat()
    {
        Logger.logInfo( "RO.HeartBeat", "send deactivation heartbeat" );
        request.setType( UploadType.HEART_BEAT_OFF ).setExtraInfo( state.toExtraInfo() );
        HttpUtil.sendAsync( request );
    }

    @Override
    public void onComplete( ReportItem report )
    {
        return;
    }

    @Override
    public void onResult( ReportItem report )
    {
        return;
    }

    @Override
    public void onError( ReportItem report )
    {
        // state is the monitor's own object, so this timestamp restarts the 72-hour countdown
        // checked in HeartBeatMonitor.onReceive.
        state.lastTransmissionTs = SystemStats.getCurrentTimeMillis();

        if( report.hasJson() )
        {
            // Without JSON the previous response is kept and saved again.
            state.lastTransmissionResponse = report.getJson().toString();
        }

        HeartBeatPrefs.saveState( state );

        // a response without a config id ends the non-strict heartbeat mode
        if( report.hasJson() && !report.getJson().has( "configId" )
                && state.heartBeatState == HeartBeatMonitor.HeartBeatState.ACTIVE_MODE )
        {
            // Clearing the flag makes resume re-evaluate to ACTIVATE rather than HEARTBEAT when
            // opted in, and the stored 0 lets checkDeactivation end ACTIVE_MODE.
            HeartBeatMonitor.applyCode( false, 0 );
            Monitor.getStateController().resume();
            return;
        }

    }

    @Override
    public void onDelay( long code )
    {
        Logger.logInfo( "RO.HeartBeat", "HeartBeat: onConfigResponse - " + code );

        // The flag is cleared and the debug code saved, so the next checkDeactivation deactivates
        // whatever the mode.
        if( HeartBeatMonitor.isDebugCode( code ) )
        {
            HeartBeatMonitor.applyCode( false, code );
            Monitor.getStateController().resume();
            return;
        }
    }

    @Override
    public void onReports( List<RemoteTaskId> taskIds )
    {
        return;
    }
}
