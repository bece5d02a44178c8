/*
 * Registers itself with the monitor as the "LOGAT" tagged message. logEvent stores each event's
 * JSON, wrapped under "e", as monitor metadata whether or not the logger is enabled. logCallEvent
 * writes call events to the Android log only after setEnabled(true), since the flag starts false.
 */
package com.tm.call.event;

import android.util.Log;

import com.tm.autotest.CallEvent;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;

public class LogatLogger implements TaggedMessage {

    private final Monitor monitor = Monitor.getInstance();
    private boolean enabled;

    public  LogatLogger() {
        monitor.addMessage(this);
    }

    public void logEvent(ConnectionEvent event) {
        monitor.storeMetadata("LOGAT", new JsonBuilder().putWritable("e", event).toString());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logCallEvent(CallEvent callEvent) {
        if (enabled) {
            Log.i("RO_APCLog", callEvent.toString());
        }
    }

    @Override
    public String getTag() {
        return "LOGAT";
    }

    @Override
    public String getVersion() {
        return "v{6}";
    }

    @Override
    public TaggedMessage.Dumpable getDumpable() {
        return null;
    }
}
