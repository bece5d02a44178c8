package com.tm.network;

import com.tm.ims.ServiceRegistry;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;
import com.tm.monitoring.Monitor;
import com.tm.system.api.ActivityManagerSource;

public class MemoryUsageSampler implements Reportable {
   private final MemoryUsageSampler.MemoryStat pssStat = new MemoryUsageSampler.MemoryStat();
   private final MemoryUsageSampler.MemoryStat pdStat = new MemoryUsageSampler.MemoryStat();
   private final MemoryUsageSampler.MemoryStat sdStat = new MemoryUsageSampler.MemoryStat();

   public MemoryStat getPssStat() {
      return pssStat;
   }

   public MemoryStat getPdStat() {
      return pdStat;
   }

   public MemoryStat getSdStat() {
      return sdStat;
   }

   public void sample() {
      try {
         int ts;
         android.os.Debug.MemoryInfo[] infos;
         ActivityManagerSource activityManager = ServiceRegistry.getActivityApi();
         ts = android.os.Process.myPid();
         if (activityManager != null) {
            infos = activityManager.getProcessMemoryInfo(new int[] { ts });
         } else {
            infos = new android.os.Debug.MemoryInfo[0];
         }

         int pss = 0;
         int pd = 0;
         int sd = 0;
         int length = infos.length;

         for(int i = 0; i < length; ++i) {
            android.os.Debug.MemoryInfo info = infos[i];
            pd += info.getTotalPrivateDirty();
            sd += info.getTotalSharedDirty();
            pss += info.getTotalPss();
         }

         pssStat.addValue(pss);
         pdStat.addValue(pd);
         sdStat.addValue(sd);
      } catch (Exception e) {
         Monitor.logError(e);
      }

   }

   @Override
   public void writeTo(JsonBuilder builder) {
      builder.putObject("mem", (new JsonBuilder()).putInt("v", 2).putWritable("pss", pssStat).putWritable("pd", pdStat).putWritable("sd", sdStat));
   }

   public class MemoryStat implements Reportable {
      int min = 0;
      int max = 0;
      int avg = 0;
      int count = 0;

      public int getAvgMemory() {
         return avg;
      }

      void addValue(int value) {
         // A min of 0 means "no value yet", so a real sample of 0 is replaced by the next value.
         min = min == 0 ? value : Math.min(min, value);
         max = Math.max(max, value);
         avg = computeAverage((double)value);
      }

      // Running average over all values added so far
      private int computeAverage(double value) {
         ++count;
         // Incremental mean rounded each step: avg 10, count becomes 2, value 15 gives 10*1/2 +
         // 15/2 = 12.5, rounded to 13; rounding error can build up over many samples.
         return (int)Math.round((double)avg * ((double)(count - 1) / (double)count) + value / (double)count);
      }

      @Override
      public void writeTo(JsonBuilder builder) {
         builder.putInt("min", min).putInt("max", max).putInt("avg", avg);
      }
   }

}
