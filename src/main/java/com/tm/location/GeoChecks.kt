/*
 * Tests whether a coordinate falls inside a box that is centered on a point and extends by
 * separate latitude and longitude radii.
 */
package com.tm.location

import kotlin.math.abs

object GeoChecks {

    @JvmStatic
    fun isInside(lat: Double, lon: Double, boundingArea: BoundingArea) = isWithinRadius(
        lat, lon, boundingArea.centerLat, boundingArea.centerLon, boundingArea.radiusLat,
        boundingArea.radiusLon
    )

    fun isWithinRadius(
        lat: Double, lon: Double, centerLat: Double, centerLon: Double, radiusLat: Double,
        radiusLon: Double
    ): Boolean {
        // Each axis is compared on its own without wrapping, so a center longitude of 179 with a
        // radius of 2 does not contain -179, because the difference is 358.
        val latDiff = abs(centerLat - lat)
        val lonDiff = abs(centerLon - lon)
        return latDiff <= radiusLat && lonDiff <= radiusLon
    }

}
