/*
 * Holds a fence centre and per-axis radii, using -1 as a not-set marker for each value.
 */
package com.tm.tasks.config

import com.tm.location.BoundingArea

data class GeoFencingElement internal constructor(
        val centerLat: Double = -1.toDouble(),
        val centerLon: Double = -1.toDouble(),
        val radiusLat: Double = -1.toDouble(),
        val radiusLon: Double = -1.toDouble()
) {

    fun toGeoFence(): BoundingArea {
        return BoundingArea(centerLat, centerLon, radiusLat, radiusLon)
    }

    /**
     * Any value left at -1, such as the defaults, makes the fence invalid; toGeoFence does not
     * check this.
     */
    fun isValid(): Boolean {
        return centerLat != -1.0
                && centerLon != -1.0
                && radiusLat != -1.0
                && radiusLon != -1.0
    }
}
