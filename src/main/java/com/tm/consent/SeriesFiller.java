package com.tm.consent;

import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;

import java.util.Map;
import java.util.TreeMap;

/**
 * Class to fill series data report with missing values.
 *
 */
public class SeriesFiller<T> {

    private Factory<T> factory;

    /**
     * Creates a filler that uses the given factory for missing entries.
     */
    public SeriesFiller(Factory<T> factory) {
        this.factory = factory;
    }

    public TreeMap<Long, T> fillRange(Map<Long, T> map, TimeSpan timeSpan) {
        return fillRangeBetween(map, timeSpan.getStart(), timeSpan.getEnd());
    }

    /**
     * Both the keys and the start are aligned to the start of a day, so the 86400000 ms steps land
     * exactly on existing keys. The end is inclusive.
     */
    public TreeMap<Long, T> fillRangeBetween(Map<Long, T> map, long start, long end) {
        return fillMissing(normalizeKeys(map), DateUtil.getStartOfDay(start), end, 86400000L);
    }

    /**
     * Entries falling on the same day collapse into one key, and the entry iterated last wins.
     */
    private Map<Long, T> normalizeKeys(Map<Long, T> map) {
        Map<Long, T> normalMap = new TreeMap<Long, T>();
        for (Map.Entry<Long, T> entry : map.entrySet()) {
            normalMap.put(DateUtil.getStartOfDay(entry.getKey()), entry.getValue());
        }
        return normalMap;
    }

    private TreeMap<Long, T> fillMissing(Map<Long, T> map, long start, long end, long increment) {
        TreeMap<Long, T> filledMap = new TreeMap<Long, T>(map);

        // Existing entries are kept and only gaps get factory objects. For example, start 0 and
        // end 2 days give keys 0, 1 day and 2 days.
        for (long i = start; i <= end; i += increment) {
            if (!map.containsKey(i)) {
                filledMap.put(i, factory.create());
            }
        }

        return filledMap;
    }

    /**
     * A factory for simple objects that return new objects.
     */
    public interface Factory<T> {
        T create();
    }
}
