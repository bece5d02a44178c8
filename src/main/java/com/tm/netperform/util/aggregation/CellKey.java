/*
 * Aggregation key for a single cell, equal when the wrapped cell identities are equal.
 */
package com.tm.netperform.util.aggregation;

import com.tm.cell.CellIdentityInfo;
import com.tm.message.JsonBuilder;

public class CellKey implements AggregationKey {

    private final CellIdentityInfo cellIdentity;
    private final int hash;

    public CellKey(CellIdentityInfo id){
        this.cellIdentity = id;
        // The hash is taken once here, so it stays valid only while the identity's own hashCode
        // does not change.
        this.hash = computeHash();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellKey that = (CellKey) o;

        // Two keys wrapping null identities are equal, and both hash to 0.
        return cellIdentity != null ? cellIdentity.equals(that.cellIdentity) : that.cellIdentity == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    private int computeHash() {
        return cellIdentity != null ? cellIdentity.hashCode() : 0;
    }

    @Override
    public void writeTo(JsonBuilder builder) {
        builder.putWritable("cellIdentity", cellIdentity);
    }
}
