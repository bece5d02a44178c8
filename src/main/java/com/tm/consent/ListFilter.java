/*
 * Returns a new list of the events whose type is in types, in source order; a null source gives an
 * empty list.
 */
package com.tm.consent;

import com.tm.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

public class ListFilter {
    public static List<UsageEvent> filterByType(List<UsageEvent> source, List<UsageEvent.EventType> types)
    {
        List<UsageEvent> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (UsageEvent event : source) {
            // types must be non-null unless source is null or empty.
            if (types.contains(event.getType())) {
                result.add(event);
            }
        }
        return result;
    }
}
