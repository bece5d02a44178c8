package com.tm.network;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.consent.CellState;
import com.tm.radio.CellLocationInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.listeners.CellListener;
import com.tm.listeners.ConnectivityListener;
import com.tm.listeners.DozeListener;
import com.tm.location.SampleUploader;
import com.tm.location.SensorTracker;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.DozeTracker;
import com.tm.async.Schedulers;
import com.tm.roaming.RoamingDetector;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.system.api.TelephonySource;
import com.tm.timeutil.DateUtil;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class NetworkEventRecorder implements Handler.Callback, ConnectivityListener, DozeListener, CellListener, TaggedMessage {
   private final int messageWhat = 2;
   private final Handler handler = new Handler(this);
   private long lastPeriodicTime = 0L;
   private long lastDozeTime = 0L;

   private long lastFlushTime = 0L;
   private final long pollIntervalMs = 60000L;
   private final long eventIntervalMs = 900000L;
   private final long flushIntervalMs = 7200000L;
   private final long retentionMs = 1800000L;
   private long lastEventTime = 0L;
   private final TelephonySource stateProvider = ServiceRegistry.getTelephonyApi();
   private TreeMap<Long, Integer> samples = null;
   private final int maxSamples = 1000;
   private final Object lock = new Object();
   private NetworkEventRecorder.Sample pendingSample = null;
   private SensorTracker scheduler;
   private final Monitor monitor;

   public NetworkEventRecorder(SensorTracker sensorTracker, Monitor monitor) {
      this.monitor = monitor;
      scheduler = sensorTracker;
      lastFlushTime = SystemStats.getCurrentTimeMillis();
      if (Monitor.getPermissionModule().isCellData()) {
         samples = new TreeMap<>();
      }
      monitor.getListenerRegistry().register((CellListener) this);
      monitor.getListenerRegistry().register((ConnectivityListener) this);
      monitor.getListenerRegistry().register((DozeListener) this);
      monitor.addMessage(this);
   }

   public void onPeriodicTick() {
      long ts = SystemStats.getElapsedRealtime();
      // Alternates: one tick opens a battery sample, the next discards it unless finishSample ran
      // in between.
      if (pendingSample == null) {
         pendingSample = new NetworkEventRecorder.Sample(ts, getBatteryLevel());
      } else {
         pendingSample = null;
      }

      // Snapshot requests are throttled to at most one per 60000 ms of the recorded value; the
      // result comes back through handleMessage with what == 2.
      if (Math.abs(ts - this.lastPeriodicTime) > pollIntervalMs) {
         lastPeriodicTime = ts;
         scheduler.register(NetworkEventRecorder.class.getName(), handler, messageWhat);
         scheduler.requestSnapshot(NetworkEventRecorder.class.getName());
         if (monitor == null) {
         }

      }
   }

   public void finishSample() {
      long ts = SystemStats.getElapsedRealtime();
      int battery = getBatteryLevel();
      if (pendingSample == null) {
         return;
      }

      // Only a change in battery level produces a record; equal levels just clear the pending
      // sample.
      if (Math.abs(pendingSample.getValue() - battery) > 0) {
         StringBuilder builder = appendTimedValue(new StringBuilder(), 1, SystemStats.getCurrentTimeMillis());
         appendDelta(builder, pendingSample, new NetworkEventRecorder.Sample(ts, battery));
         if (builder != null) {
            emit(builder);
         }
      }

      pendingSample = null;
   }


   private void appendDelta(StringBuilder builder, NetworkEventRecorder.Sample first, NetworkEventRecorder.Sample second) {
      if (first != null && second != null) {
         // Elapsed time in seconds, rounded, written in hex; 90500 ms becomes 91, written "5b".
         long diff = Math.round((double)(second.getTimestamp() - first.getTimestamp()) / 1000.0D);
         builder.append("bi2{");
         builder.append(Long.toHexString(diff));
         builder.append("|");
         builder.append(first.getValue());
         builder.append("|");
         builder.append(second.getValue());
         builder.append("}");
      }
   }

   @Override
   public void onIdleChanged(DozeTracker.DozeState newState) {
      StringBuilder builder = new StringBuilder();
      builder.append("doz{");
      builder.append("st{");
      builder.append(newState.ordinal());
      builder.append("}");
      appendCommonFields(builder);
      builder.append("}");
      emit(builder);
   }

   @Override
   public void onIdleChanged(DozeTracker.PowerSaveState psState) {
      StringBuilder builder = new StringBuilder();
      builder.append("psm{");
      builder.append("st{");
      builder.append(psState.ordinal());
      builder.append("}");
      appendCommonFields(builder);
      builder.append("}");
      emit(builder);
   }

   private void appendCommonFields(StringBuilder builder) {
      builder.append("t{");
      builder.append(DateUtil.formatTimestamp(SystemStats.getCurrentTimeMillis()));
      builder.append("}");
      builder.append("bi{");
      builder.append(getBatteryLevel());
      builder.append("}");
      builder.append("nwt{");
      builder.append(NetworkUtil.getCurrentNetworkType().getCode());
      builder.append("}");
   }

   // Returns a copy of all samples and drops those older than the retention window
   private TreeMap<Long, Integer> drainSamples(long now) {
      synchronized(lock) {
         // Clones before pruning so the returned map still holds the entries removed from the live
         // map.
         TreeMap<Long, Integer> map = (TreeMap)samples.clone();
         if (map != null) {
            // Entries older than 1800000 ms (30 minutes) before now are removed from the live map
            // but still sent once in this copy.
            SortedMap sorted = map.headMap(now - retentionMs);
            if (sorted != null) {
               Iterator iter = sorted.keySet().iterator();

               while(iter.hasNext()) {
                  long key = (Long) iter.next();
                  if (samples.containsKey(key)) {
                     samples.remove(key);
                  }
               }
            }

            return map;
         }
      }
      return null;
   }

   public void flushSamples() {
      if (samples != null) {
         long time = lastFlushTime = SystemStats.getCurrentTimeMillis();
         TreeMap map = drainSamples(time);
         new SampleUploader(getTag()).report(map);
      }
   }

   public void maybeFlush() {
      if (samples == null) {
         return;
      }

      long now = SystemStats.getCurrentTimeMillis();
      // Flushes at most every 7200000 ms (2 hours); the upload runs on the computation scheduler,
      // off the caller's thread.
      if (now - lastFlushTime > flushIntervalMs) {
         lastFlushTime = now;
         TreeMap sampleMap = drainSamples(now);
         if (sampleMap != null) {
            Schedulers.getComputationScheduler().execute(() -> {
               this.sendSamples(sampleMap);
            });
         }
      }
   }

   private void sendSamples(TreeMap map) {
      new SampleUploader(getTag()).report(map);
   }

   @Override
   public void onSignalStrengthChanged(CellSignalInfo event, int changes) {

   }

   @Override
   public void onCellLocationChanged(CellLocationInfo cellinfo, int eventType) {
      try {
         if (monitor == null) {
            return;
         }

         // A location of no known kind (e.g. the null one a new registration may get first) has no
         // cell and would take the 15-minute slot from the cell that follows.
         if (cellinfo == null || !cellinfo.isValid()) {
            return;
         }

         long now = SystemStats.getCurrentTimeMillis();
         // Cell records are rate-limited to one per 900000 ms (15 minutes); samples below are
         // still collected every time.
         if (now - this.lastEventTime > eventIntervalMs) {
            this.lastEventTime = now;
            StringBuilder builder = appendTimedValue(new StringBuilder(), 6, SystemStats.getCurrentTimeMillis());
            builder = appendCellInfo(cellinfo, builder);
            if (builder != null) {
               emit(builder);
            }
         }

         if (samples != null) {
            // The size check is outside the lock, so the map may grow slightly past 1000 entries
            // under concurrent updates.
            if (samples.size() <= maxSamples) {
               synchronized(lock) {
                  samples.put(SystemStats.getCurrentTimeMillis(), cellinfo.hashCode());
               }
            }

            maybeFlush();
         }
      } catch (Exception e) {
         Monitor.logError(e);
      }

   }

   @Override
   public void onSignalChanged(RoamingDetector.RoamingState event) {
      writeResourceRecord(event);
   }

   public void writeResourceRecord(RoamingDetector.RoamingState roamingState) {
      StringBuilder builder = new StringBuilder(1024);
      builder.append("rsc{");
      builder.append("t{");
      builder.append(DateUtil.formatTimestamp(SystemStats.getCurrentTimeMillis()));
      builder.append("}");
      builder.append("roa{");
      builder.append(roamingState.getValue());
      builder.append("}");
      builder.append("nwt{");
      builder.append(NetworkUtil.getCurrentNetworkType().getCode());
      builder.append("}");
      if (stateProvider != null) {
         appendCellInfo(Monitor.getCellInfoFor(stateProvider), builder);
      }

      builder.append("}");
      emit(builder);
   }

   private StringBuilder appendCellInfo(CellLocationInfo cellInfo, StringBuilder builder) {
      if (cellInfo == null) {
         return builder;
      }

      builder.append("c{|");
      CellState cellState = new CellState();
      cellState.update(cellInfo, NetworkUtil.isSimRoaming());
      builder.append(cellState.toString());
      builder.append("}");

      return builder;
   }

   private StringBuilder appendTimedValue(StringBuilder builder, int code, long time) {
      if (builder == null) {
         return null;
      }

      builder.append("t{");
      builder.append(DateUtil.formatTimestamp(time));
      builder.append("|");
      builder.append(code);
      builder.append("}");

      return builder;
   }

   private void emit(StringBuilder builder) {
      if (monitor != null) {
         monitor.storeMetadata(getTag(), builder.toString());
      }
   }

   @Override
   public boolean handleMessage(Message msg) {
      try {
         if (msg.what == this.messageWhat && msg.obj != null) {
            // The cast assumes obj is a String; anything else throws and is logged.
            if (!TextUtils.isEmpty((String)msg.obj)) {
               emit(appendTimedValue(new StringBuilder(), 5, SystemStats.getCurrentTimeMillis()).append(msg.obj));
            }
         }
      } catch (Exception e) {
         Monitor.logError(e);
      }

      // Returns false so the handler's own handleMessage still runs.
      return false;
   }

   private int getBatteryLevel() {
      return monitor.getBatteryStatus().getLevel();
   }


   @Override
   public String getVersion() {
      return "v{1}";
   }

   @Override
   public TaggedMessage.Dumpable getDumpable() {
      return null;
   }

   private class Sample {
      private long timestamp;
      private int value;

      public Sample(long timestamp1, int value1) {
         timestamp = timestamp1;
         value = value1;
      }

      public long getTimestamp() {
         return timestamp;
      }

      public int getValue() {
         return value;
      }
   }

   @Override
   public String getTag() {
      return "J";
   }

}
