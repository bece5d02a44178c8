/*
 * Marker type for grouping keys that can also be written as report output.
 */
package com.tm.netperform.util.aggregation;

import com.tm.message.Reportable;

public interface AggregationKey extends Reportable {
}
