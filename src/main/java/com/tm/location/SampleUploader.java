/*
 * Finds repeated stays in a time-ordered record of cell ids, scores them and stores the result as
 * metadata under the tag. Stays are windows of at most 30 minutes that touch five or more distinct
 * cells; overlapping stays are merged into clusters, each cluster gets the samples in its span,
 * clusters with too few distinct cells are dropped, and the rest are scored. The score mixes where
 * within the cluster span cells first and last appear with how closely those two patterns agree.
 * StayCluster caches its derived values, so each score is worked out once.
 */
package com.tm.location;

import com.tm.monitoring.Monitor;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SampleUploader {

    private String tag;

    public SampleUploader(String tag) {
        this.tag = tag;
    }

    /**
     * buffer maps sample timestamps in milliseconds to cell ids. Any exception along the way is
     * logged and nothing is stored.
     */
    public void report(TreeMap<Long, Integer> buffer) {
        try {
            if (buffer == null) {
                return;
            } else {
                //mobC
                String text = null;



                //R: window of 30 minutes, at least 5 distinct cells
                TreeMap<Long, Long> stayTimes = findStays(buffer, 30 * 60 * 1000, 5);
                // The steps must run in this order: dropSparse counts cells that attachCellData
                // fills in, and scoring after the drop spends no work on discarded clusters.
                TreeMap<Integer, StayCluster> clusters = buildClusters(stayTimes);
                attachCellData(clusters, buffer);
                dropSparse(clusters); //complexity: n
                scoreClusters(clusters); //complexity: n

                StringBuilder clusterReport = new StringBuilder();

                for (Integer clusterId : clusters.keySet()) { //complexity: n
                    // A score of 0.734 prints as 73; each entry is start, end and score, closed by
                    // a bar.
                    long score = Math.round(clusters.get(clusterId).getScore() * 100);
                    clusterReport.append(DateUtil.formatTimestamp(clusters.get(clusterId).getStart()));
                    clusterReport.append(",");
                    clusterReport.append(DateUtil.formatTimestamp(clusters.get(clusterId).getEnd()));
                    clusterReport.append(",");
                    clusterReport.append(score);
                    clusterReport.append("|");
                }
                // With no cluster left nothing is stored, so an empty mobC{} never reaches
                // storeMetadata.
                if (clusterReport.length() > 0) {
                    text = "mobC{" + clusterReport.toString() + "}";
                }

                //store
                if (text != null) {
                    Monitor.getInstance().storeMetadata(this.tag, text);
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /*
     * Sliding window over the samples, no longer than the given time span.
     * Whenever the window holds at least the given number of distinct cells,
     * it is shrunk from the front until it holds fewer; the last removed
     * timestamp and the window end are recorded as a stay.
     */
    private TreeMap<Long, Long> findStays(TreeMap<Long, Integer> buffer, int count, int cells) {
        // count holds the window span in milliseconds and cells the distinct-cell threshold;
        // report passes 1,800,000 and 5.
        TreeMap<Long, Long> results = new TreeMap<Long, Long>();
        TreeMap<Long, Integer> tempWindow = new TreeMap<Long, Integer>();
        HashSet<Integer> uniqueInWindow = new HashSet<Integer>(cells);

        for (Long ts : buffer.keySet()) { //complexity: n
            tempWindow.put(ts, buffer.get(ts));
            uniqueInWindow.add(buffer.get(ts));
            // uniqueInWindow only grows through add, so once the front is trimmed it is rebuilt
            // from the window to forget cells that fell out.
            boolean hasFilled = (ts - tempWindow.firstKey() > count);
            // The window keeps samples at most count ms older than the newest; a sample exactly 30
            // minutes older stays in.
            while ((ts - tempWindow.firstKey()) > count) {
                tempWindow.remove(tempWindow.firstKey());
            }
            if (hasFilled) uniqueInWindow = distinctCells(tempWindow);
            if (uniqueInWindow.size() >= cells) {
                Long oldest;
                // Removes from the front until fewer than cells distinct cells remain; with cells
                // of 2 or more the newest sample alone fails the test, so the window never
                // empties. Samples at minutes 0 to 4 on cells A to E: at minute 4 the minute-0
                // sample is removed and the stay (0 min, 4 min) is recorded.
                do {
                    oldest = tempWindow.firstKey();
                    tempWindow.remove(oldest);
                    uniqueInWindow = distinctCells(tempWindow);
                } while (uniqueInWindow.size() >= cells);
                // The stay starts at the last removed sample, the earliest one needed to reach the
                // threshold, and ends at the current sample.
                results.put(oldest, tempWindow.lastKey());
            }
        }

        return results;
    }

    //== helpers ==
    private HashSet<Integer> distinctCells(TreeMap<Long, Integer> window) {
        HashSet<Integer> result = new HashSet<Integer>();
        for (Long ts : window.keySet()) {
            result.add(window.get(ts));
        }
        return result;
    }

    /*!
     * Zusammenfassende Cluster bilden für überlappende Stay-Zeitfenster
     * Cluster -> häufigkeit + übersicht
     */
    private TreeMap<Integer, StayCluster> buildClusters(TreeMap<Long, Long> stays) {
        // Stays arrive in start order and each joins the first cluster, by index, that it
        // overlaps; clusters are never merged with each other.
        TreeMap<Integer, StayCluster> result = new TreeMap<Integer, StayCluster>();

        for (Long start : stays.keySet()) { //complexity: n
            Long end = stays.get(start);

            int matchCluster = -1;
            StayCluster matchCand = null;
            for (Integer clusterIndex : result.keySet()) { //complexity: n
                StayCluster candidate = result.get(clusterIndex);
                // The stay encloses the cluster, which takes both its bounds: cluster [10, 20]
                // with stay (5, 25) becomes [5, 25].
                if (start < candidate.getStart() && candidate.getEnd() < end) {
                    matchCluster = clusterIndex;
                    matchCand = candidate;

                    //extend start+end
                    matchCand.setStart(start);
                    matchCand.setEnd(end);

                    break;
                } else if (candidate.getStart() < start && start <= candidate.getEnd() && candidate.getEnd() < end) {
                    // The stay starts inside the cluster and ends after it: [10, 20] with (15, 30)
                    // becomes [10, 30].
                    matchCluster = clusterIndex;
                    matchCand = candidate;

                    //extend end
                    matchCand.setEnd(end);

                    break;
                } else if (start < candidate.getStart() && candidate.getStart() <= end && end < candidate.getEnd()) {
                    // The stay starts before the cluster and ends inside it: [10, 20] with (5, 15)
                    // becomes [5, 20].
                    matchCluster = clusterIndex;
                    matchCand = candidate;

                    //extend start
                    matchCand.setStart(start);

                    break;
                } else if (candidate.getStart() <= start && end <= candidate.getEnd()) {
                    // The stay lies within the cluster, whose bounds stay as they are. A stay
                    // starting exactly at a cluster's start but ending after it matches none of
                    // the four cases and opens a new cluster.
                    matchCluster = clusterIndex;
                    matchCand = candidate;
                    break;
                }
            }

            //merge to result-clusters
            if (matchCluster >= 0) {
                if (matchCand != null) {
                    // Each joined stay adds one to the cluster's count, which dropSparse uses.
                    matchCand.setCount(matchCand.getCount() + 1);
                    result.put(matchCluster, matchCand);
                }
            } else if (matchCluster == -1) {
                // Clusters are only added here, so keys run 0, 1, 2 and so on, and the size is the
                // next free index.
                result.put(result.size(), new StayCluster(start, end, 1));
            }

        }

        return result;
    }

    private void attachCellData(TreeMap<Integer, StayCluster> clusters, TreeMap<Long, Integer> allCells) {
        for (Integer clusterIndex : clusters.keySet()) { //complexity: n
            StayCluster cluster = clusters.get(clusterIndex);
            Long clusterEnd = cluster.getEnd();

            // subMap excludes the end key, so the end sample is passed on its own; stay bounds are
            // buffer timestamps, so that lookup finds a cell.
            cluster.attachCells(allCells.subMap(cluster.getStart(), clusterEnd), allCells.get(clusterEnd));
            clusters.put(clusterIndex, cluster);
        }
    }

    //== scoring ==

    private void dropSparse(TreeMap<Integer, StayCluster> clusters) {
        if (clusters == null) return;

        List<Integer> badCluster = new ArrayList<Integer>();
        for (Integer i : clusters.keySet()) { //complexity: n
            double v = clusters.get(i).getCount();
            // The minimum grows with the number of merged stays: count 1 needs round(5.43) = 5
            // cells, count 2 needs 6, count 9 needs 10.
            long desiredMinimum = Math.round(4.0 / 7.0 * (v - 2) + 6);
            if (clusters.get(i).getCellCount() < desiredMinimum) badCluster.add(i);
        }
        // Indices are collected first and removed afterwards, since removing while iterating the
        // key set would throw ConcurrentModificationException.
        for (Integer i : badCluster) {
            if (clusters.containsKey(i)) clusters.remove(i);
        }
    }

    private void scoreClusters(TreeMap<Integer, StayCluster> clusters) {
        if (clusters == null) return;

        // getScore caches its result, so this pass fixes every remaining cluster's score before
        // the report loop reads it.
        for (Integer index : clusters.keySet()) { //complexity: n
            StayCluster cluster = clusters.get(index);
            double score = cluster.getScore();
        }
    }

    //=== subclasses ===

    private class StayCluster {

        /**
         * These derived values start as null and are filled on first use; score, cellCount and the
         * seen maps are then reused.
         */
        private TreeMap<Long, Integer> cellTimes = null;
        private Integer cellCount = null;
        private HashMap<Integer, Long> firstSeen = null;
        private HashMap<Integer, Long> lastSeen = null;

        private Double firstMedian = null; //median of gaps between first encounters and the latest one
        private Double lastMedian = null; //median of gaps between last encounters and the latest one
        private ArrayList<Long> firstGaps = null;
        private ArrayList<Long> lastGaps = null;

        private Double score = null;

        private long start;
        private long end;
        private int count;

        //== init ==
        public StayCluster(long start, long end, int count) {
            this.start = start;
            this.end = end;
            this.count = count;
        }

        //== getters/setters ==
        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public long getDuration() {
            return end - start;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }


        //== cell-times ==
        public boolean attachCells(SortedMap<Long, Integer> cells, Integer target) {
            /*!
             * hinzufügen aller cells vor endzeit
             * + zusätzliche zelle für endzeit
             */
            if (cells == null) return false;

            // Cells attach only once; a second call returns false and leaves the stored samples as
            // they are.
            if (this.cellTimes == null) {
                this.cellTimes = new TreeMap<Long, Integer>();

                for (Long ts : cells.keySet()) { //complexity: n
                    this.cellTimes.put(ts, cells.get(ts));
                }

                // The end sample is stored under the cluster end, completing the closed span from
                // start to end.
                this.cellTimes.put(end, target);

                return true;
            }

            return false;
        }

        public HashMap<Integer, Long> getFirstSeen() {
            if (firstSeen == null && cellTimes != null) {
                firstSeen = new HashMap<Integer, Long>();

                // Keys come in ascending time, so the first time a cell is met is its first
                // sighting.
                for (Long ts : cellTimes.keySet()) { //complexity: n
                    if (!firstSeen.containsKey(cellTimes.get(ts))) {
                        firstSeen.put(cellTimes.get(ts), ts);
                    }
                }
            }

            return firstSeen;
        }

        public HashMap<Integer, Long> getLastSeen() {
            if (lastSeen == null && cellTimes != null) {
                lastSeen = new HashMap<Integer, Long>();

                for (Long ts : cellTimes.keySet()) { //complexity: n
                    // Later timestamps overwrite earlier ones, leaving each cell's last sighting;
                    // the map size is the distinct-cell count.
                    lastSeen.put(cellTimes.get(ts), ts);
                }
            }

            return lastSeen;
        }

        public Integer getCellCount() {
            if (cellCount == null && getLastSeen() != null) {
                cellCount = lastSeen.size();
            }

            return cellCount;
        }

        //== median ==
        public Double medianGap(HashMap<Integer, Long> seen, int type) {
            if (seen == null) return null;

            //convert to list
            List<Long> first = new ArrayList<Long>(seen.size());
            for (Integer cell : seen.keySet()) {
                Long ts = seen.get(cell);
                first.add(ts);
            }
            // Gaps are measured back from the latest sighting in the map: first sightings {A: 0,
            // B: 10, C: 40} give gaps 40, 30, 0 and a median of 30.
            long max = Collections.max(first);

            // type 1 keeps the list as firstGaps and type 2 as lastGaps for regularityScore; the
            // same list is then sorted in place.
            ArrayList<Long> gaps = new ArrayList<Long>(seen.size());
            for (Long ts : first) { //complexity: n
                gaps.add(max - ts);
            }

            //save gaps
            if (type == 1) {
                this.firstGaps = gaps;
            }
            if (type == 2) {
                this.lastGaps = gaps;
            }

            //sort
            Collections.sort(gaps);

            //median
            int size = gaps.size();
            int middle = size / 2;

            // An odd count takes the middle gap; an even count averages the two middle ones, so 0,
            // 10, 30, 40 gives 20.
            if (size % 2 == 1) {
                //uneven
                return Double.valueOf(gaps.get(middle));
            } else {
                //even
                return Double.valueOf(gaps.get(middle - 1) + gaps.get(middle)) / 2.0;
            }
        }

        //== scoring ==
        public double getScore() {
            // The medianGap calls must run before regularityScore, because they fill the firstGaps
            // and lastGaps it sums.
            if (score == null) {
                //median
                if (firstMedian == null || firstGaps == null) firstMedian = medianGap(getFirstSeen(), 1);
                if (lastMedian == null || lastGaps == null) lastMedian = medianGap(getLastSeen(), 2);

                //score
                score = (sizeScore(firstMedian) + sizeScore(lastMedian) + regularityScore()) / 3.0;
            }

            // Both size scores lie between 0 and 1; regularityScore is at most 1 but can be
            // negative, so the mean can fall below 0.
            return score;
        }

        //=== helpers ===
        private double sizeScore(double median) {
            // Median gaps are rated against the cluster duration D: 0 up to 10% of D, rising to 1
            // at 25%, 1 up to 75%, falling to 0 at 90%, and 0 beyond. A zero duration always gives
            // 0.
            double lowerMax = 10 / 100.0 * getDuration();
            double lowerMin = 25 / 100.0 * getDuration();
            double upperMin = 75 / 100.0 * getDuration();
            double upperMax = 90 / 100.0 * getDuration();

            //ok: linear, konstant, linear
            double result = 0;
            if (lowerMax < median && median <= lowerMin) {
                // With D of 1000, a median of 175 scores 1 / 150 * 75 = 0.5; a median of 825 also
                // scores 0.5 on the falling side.
                result = 1 / (lowerMin - lowerMax) * (median - lowerMax) + 0;
            } else if (lowerMin < median && median <= upperMin) {
                result = 1.0;
            } else if (upperMin <= median && median < upperMax) {
                result = -1 / (upperMax - upperMin) * (median - upperMin) + 1;
            }

            return result;
        }

        private double regularityScore() {
            long fullFirst = 0;
            if (firstGaps != null) {
                for (Long g : firstGaps) {
                    fullFirst += g;
                }
            }

            long fullLast = 0;
            if (lastGaps != null) {
                for (Long g : lastGaps) {
                    fullLast += g;
                }
            }

            // Compares the summed first and last gaps: sums 100 and 80 give 1 - 20 / 50 = 0.6,
            // equal sums give 1, and a first sum of 0 gives 0.
            double maxDifference = fullFirst / 2.0;
            double result = 0;

            if (maxDifference > 0) {
                double difference = Math.abs(fullFirst - fullLast);
                result = 1 - difference / maxDifference;
            }

            return result;
        }
    }
}
