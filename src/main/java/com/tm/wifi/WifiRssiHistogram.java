/*
 * Measures how much the set of audible access points and their signal levels changed between the
 * last two scans. Each rebuild shifts current into previous and fills current with the absolute
 * level per BSSID, clamped to 40..150. computeDivergence compares both maps over their union,
 * getScore maps the result to 0..100, and toRecord renders the BSSID count and divergence in hex
 * for sample records.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import com.tm.consent.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiRssiHistogram
{
    /**
     * Turns natural logarithms into base 2.
     */
    private final double                    logOfTwo         = Math.log(2.0);

    /**
     * Bounds for absolute RSSI: 40 is the strongest level, and 150, also given to an absent BSSID,
     * is the weakest.
     */
    private final int                       minRssi          = 40;

    private final int                       maxRssi          = 150;

    private HashMap<String, RssiBucket>     previous         = null;

    private HashMap<String, RssiBucket>     current          = null;

    /**
     * Number of distinct BSSIDs in the latest scan.
     */
    private long                            bssidCount       = 0;

    public WifiRssiHistogram(List<ScanResult> wifiScanResult)
    {
        current = new HashMap<String, RssiBucket>();
        rebuild(wifiScanResult);
        // Cleared so the score stays 0 until update brings a second scan.
        previous = null;
    }

    public void update(List<ScanResult> result)
    {
        rebuild(result);
    }

    private void rebuild(List<ScanResult> result)
    {
        Logger.logInfo("RO.WifiHistogramRxLevel", "=============================================");
        Logger.logInfo("RO.WifiHistogramRxLevel", "Insert new ScanResult in WifiHistogramRxLevel");

        // A null scan leaves both maps as they are, so the next score compares the same pair
        // again.
        if (result == null)
        {
            return;
        }

        previous = null;
        // A deep copy, so previous keeps the old levels after current is replaced.
        previous = copyBuckets(current);

        current = null;
        current = new HashMap<String, RssiBucket>();
        for (ScanResult s : result)
        {
            // For duplicate BSSIDs, the last entry's level wins.
            current.put(s.BSSID, new RssiBucket(s.BSSID, Math.abs(s.level)));
        }

        bssidCount = current.size();
    }

    private HashMap<String, RssiBucket> copyBuckets(HashMap<String, RssiBucket> r)
    {
        if (r == null)
            return null;

        HashMap<String, RssiBucket> c = new HashMap<String, RssiBucket>();
        for (String s : r.keySet())
        {
            c.put(s, new RssiBucket(s, r.get(s).getLevel()));
        }
        return c;
    }

    private long computeDivergence()
    {
        if (current == null)
        {
            return 0;
        }

        if (previous == null)
        {
            return 0;
        }

        Set<String> all = unionKeys(previous.keySet(), current.keySet());

        HashMap<String, RssiBucket> cL = new HashMap<String, RssiBucket>(all.size());
        HashMap<String, RssiBucket> pL = new HashMap<String, RssiBucket>(all.size());
        for (String s : all)
        {
            // A BSSID missing from one scan gets level 150, so an access point that appears or
            // vanishes counts as a jump from or to the weakest level.
            if (current.keySet().contains(s))
                cL.put(s, new RssiBucket(s, current.get(s).getLevel()));
            else
                cL.put(s, new RssiBucket(s));

            if (previous.keySet().contains(s))
                pL.put(s, new RssiBucket(s, previous.get(s).getLevel()));
            else
                pL.put(s, new RssiBucket(s));
        }
        int sizeTemp = cL.size();
        if (sizeTemp != pL.size())
            return 0;

        double score = 0.0;
        for (String s : cL.keySet())
        {
            // Each level becomes p = 40/level, which is 1 for the strongest and about 0.27 for the
            // weakest. Previous 40 (p=1) and current 80 (p=0.5) give pm 0.75 and terms -0.292 and
            // 0.415, summing to 0.1225; with one BSSID the result is round(0.1225*2000) = 245.
            double pc = minRssi / ((double) cL.get(s).getLevel());
            double pp = minRssi / ((double) pL.get(s).getLevel());

            double pm = (pc + pp) / 2.0;

            double dpc = pc * (Math.log(pc / pm) / logOfTwo);
            double dpp = pp * (Math.log(pp / pm) / logOfTwo);

            score = score + dpc + dpp;
        }
        // Two empty scans make this 0/0, which is NaN, and Math.round turns NaN into 0.
        score = score / sizeTemp;

        Logger.logInfo("RO.WifiMS", "Result of Jeffrey Divergence: " + score);

        return Math.round(score * 2000.0);
    }

    private Set<String> unionKeys(Set<String> keys1, Set<String> keys2)
    {

        Set<String> both = new HashSet<String>();

        for (String s : keys1)
        {
            both.add(s);
        }

        for (String s : keys2)
        {
            if (!both.contains(s))
                both.add(s);
        }

        return both;
    }

    public long getScore()
    {
        // Divergence per unit from 0.010 to 0.040 maps linearly to 0..100. A value of 50 gives
        // (0.025-0.010)/0.030 = 0.5, so 50, while 245 gives 100.
        double result = ((double) computeDivergence() / 2000.0 - 0.010) / 0.030;

        if (result < 0.0)
            return 0;
        else if (result > 1.0)
            return 100;
        else
            return Math.round(100.0 * result);
    }

    public String toRecord()
    {
        String bssidCountStr = Long.toHexString(bssidCount);
        long score = computeDivergence();
        // Divergence is capped at 255 to fit two hex digits, so 3 BSSIDs with divergence 300 give
        // |3|ff.
        String scoreStr = Long.toHexString(score > 255 ? 255 : score);
        Logger.logInfo("RO.WifiHistogramRxLevel", "=============================================");
        Logger.logInfo("RO.WifiHistogramRxLevel",
                "Append WifiHistogramRxLevel with JeffreyDivergence: " + scoreStr);
        return "|" + bssidCountStr + "|" + scoreStr;
    }

    /**
     * Absolute level for one BSSID, clamped to minRssi..maxRssi when a level is given; without
     * one, it starts at 150.
     */
    private class RssiBucket
    {

        private String              bssid;

        private int                 level;

        private final int           maxLevel         = 150;

        public RssiBucket(String bssid)
        {
            this.bssid = bssid;
            this.level = maxLevel;
        }

        public RssiBucket(String bssid, int level)
        {
            this.bssid = bssid;
            if (level < minRssi)
                this.level = minRssi;
            else if (level > maxRssi)
                this.level = maxRssi;
            else
                this.level = level;
        }

        public int getLevel()
        {
            return this.level;
        }

        public String toString()
        {
            if (bssid == null || level == maxLevel)
            {
                return "";
            }

            return bssid + "#" + level + "#";
        }
    }
}
