/*
 * Groups items into lists under keys computed by a supplied KeyExtractor, relying on each key's
 * equals and hashCode; getGroups exposes the live map.
 */
package com.tm.netperform.util.aggregation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Aggregator<T> {

    public interface KeyExtractor<T> {
        AggregationKey extractKey(T obj);
        KeyType getKeyType();
    }

    private final HashMap<AggregationKey, List<T>> groups = new HashMap<>();
    private final KeyExtractor<T> keyExtractor;

    public Aggregator(KeyExtractor<T> keyExtractor) {
       this.keyExtractor = keyExtractor;
    }

    public void addAll(List<T> list) {
        for (T item : list) {
            add(item);
        }
    }

    void add(T item) {

        // Null items are dropped before the extractor sees them.
        if (item == null) {
            return;
        }

        AggregationKey key = keyExtractor.extractKey(item);
        List<T> dayHourSessions;

        if (groups.containsKey(key)) {
            dayHourSessions = groups.get(key);
        } else {
            dayHourSessions = new ArrayList<>();
        }

        dayHourSessions.add(item);
        // The put is what stores a newly created list; for an existing key it stores the same list
        // again. Items keep insertion order within a group.
        groups.put(key,  dayHourSessions);
    }

    public HashMap<AggregationKey, List<T>> getGroups() {
        return groups;
    }

    public KeyExtractor<T>getKeyExtractor(){
        return keyExtractor;
    }
}
