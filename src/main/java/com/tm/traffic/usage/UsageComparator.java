package com.tm.traffic.usage;

import java.util.Comparator;

/**
 * Raw Comparator: compare() casts both arguments, so anything other than a UsageSnapshot throws
 * ClassCastException.
 */
public class UsageComparator implements Comparator {
    private int mode = 0;

    @Override
    public int compare(Object obj1, Object obj2) {
        // Null arguments are passed through and fail inside compareUsage.
        return compareUsage((UsageSnapshot) obj1, (UsageSnapshot) obj2);
    }

    /**
     * Creates a new UsageComparator instance using total bytes
     */
    public UsageComparator() {
        mode = 0;
    }

    /**
     * Creates a new UsageComparator instance using total, rx or tx bytes
     *
     * @param compareType 0: total, 1: rx, 2: tx, everything else: all compare as equal
     */
    public UsageComparator( final int compareType ) {
        mode = compareType;
    }

    public int compareUsage( final UsageSnapshot firstUsage, final UsageSnapshot secondUsage ) {
        switch( mode ) {
            case 0:
                return firstUsage.compareTotal( secondUsage );
            case 1:
                return firstUsage.compareRx( secondUsage );
            case 2:
                return firstUsage.compareTx( secondUsage );

            default:
                break;
        }
        // Unknown modes make every pair equal, so sorting keeps the existing order.
        return 0;
    }
}
