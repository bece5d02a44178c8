package com.tm.network;

import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;

import java.util.HashMap;

public class DebugTraceLogger implements TaggedMessage {
   private final String tag = "RO.DEBUG.TRACE";
   /**
    * Lazily created singleton with no synchronization; the first call binds it to whatever
    * Monitor.getInstance() returns at that time.
    */
   private static DebugTraceLogger instance = null;
   private boolean enabled = false;
   private HashMap<String, Integer> counts = new HashMap<>();
   private final int limit = 10;
   private final Monitor monitor;

   private DebugTraceLogger(Monitor monitor1) {
      monitor = monitor1;
      monitor.addMessage(this);
   }

   public static DebugTraceLogger getInstance() {
      if (instance == null) {
         instance = new DebugTraceLogger(Monitor.getInstance());
      }
      return instance;
   }

   public void trace(String tag, String msg) {
      write(tag + "{" + msg + "}");
   }

   private synchronized void write(String text) {
      if (this.monitor != null) {
         // The configuration flag is read on every write, so tracing can be switched on or off at
         // runtime.
         if (!Monitor.getConfiguration().isDebugTrace()) {
            return;
         }

         monitor.storeMetadata(getTag(), text);
      }
   }

   @Override
   public String getVersion() {
      return "v{1}";
   }

   @Override
   public TaggedMessage.Dumpable getDumpable() {
      return null;
   }

   @Override
   public String getTag() {
      return "DbgT";
   }

}
