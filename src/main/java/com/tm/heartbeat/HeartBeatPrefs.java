/*
 * Persists heartbeat state and the activation code in a private SharedPreferences file, resolved
 * through Monitor's context on every call, so that context must exist first. saveState and
 * loadState round-trip HeartBeatInfo field by field, keeping the last response Base64-encoded and
 * the state enum as an ordinal. Missing keys load as 0 timestamps, an empty response and INACTIVE.
 * clearAll empties the preferences and then deletes their backing files.
 */
package com.tm.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import com.tm.monitoring.Monitor;

import java.io.File;

class HeartBeatPrefs
{

    private static long getLong2( String key, long defaultValue )
    {
        return prefs().getLong( key, defaultValue );
    }

    private static void putLong( String key, long value )
    {
        Editor editor = prefs().edit();
        editor.putLong( key, value );
        // apply writes asynchronously; the new value is visible to reads through this same
        // SharedPreferences at once.
        editor.apply();
    }

    private static SharedPreferences prefs()
    {
        return Monitor.getContext().getSharedPreferences( "tm_heartbeat_prefs", Context.MODE_PRIVATE );
    }

    static void clearAll()
    {
        SharedPreferences prefs = prefs();
        Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        // also remove the preference files themselves
        String path = Monitor.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.xml";
        new File( path ).delete();

        path = Monitor.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.bak";
        new File( path ).delete();
    }

    static void saveState( HeartBeatInfo state )
    {
        Editor editor = prefs().edit();

        // The key spelling must match loadState exactly; changing it in one place makes stored
        // activation times read back as 0.
        editor.putLong( "KEY_ACTICATION_TS", state.activationTs );
        editor.putLong( "KEY_DEACTIVATION_TS", state.deactivationTs );
        editor.putLong( "KEY_LAST_TRANSMISSION_TS", state.lastTransmissionTs );

        // NO_WRAP keeps the encoded response on a single line; the response text is encoded with
        // the platform default charset and decoded the same way in loadState.
        String base64Encoded =
                Base64.encodeToString( state.lastTransmissionResponse.getBytes(), android.util.Base64.NO_WRAP );
        editor.putString( "KEY_LAST_TRANSMISSION_RESPONSE", base64Encoded );

        // Stored as an ordinal, which loadState maps back through values(), so the enum order in
        // HeartBeatMonitor is part of the stored format.
        editor.putInt( "KEY_HEARTBEAT_STATE", state.heartBeatState.ordinal() );
        editor.apply();
    }

    static HeartBeatInfo loadState()
    {
        SharedPreferences prefs = prefs();

        HeartBeatInfo state = new HeartBeatInfo();

        state.activationTs = prefs.getLong( "KEY_ACTICATION_TS", 0 );
        state.deactivationTs = prefs.getLong( "KEY_DEACTIVATION_TS", 0 );
        state.lastTransmissionTs = prefs.getLong( "KEY_LAST_TRANSMISSION_TS", 0 );

        String encodedJson = prefs.getString( "KEY_LAST_TRANSMISSION_RESPONSE", "" );
        String decodedJson = new String( Base64.decode( encodedJson, android.util.Base64.NO_WRAP ) );
        state.lastTransmissionResponse = decodedJson;

        int heartBeatStateIndex = prefs.getInt( "KEY_HEARTBEAT_STATE", 0 );
        state.heartBeatState = HeartBeatMonitor.HeartBeatState.values()[heartBeatStateIndex];

        return state;
    }

    static void saveActivationCode( long activationCode )
    {
        putLong( "KEY_ACTIVATION_CODE", activationCode );
    }

    static long getActivationCode()
    {
        // Defaults to -1 when no code is saved; -1 is neither an activation code, the debug code
        // nor 0, so register fails and checkDeactivation does nothing.
        return getLong2( "KEY_ACTIVATION_CODE", -1 );
    }
}
