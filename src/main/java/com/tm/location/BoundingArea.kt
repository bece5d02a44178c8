/*
 * Holds a rectangular area as a center point with separate latitude and longitude half-extents. It
 * can be written as a nested "ba" object and is compared by value.
 */
package com.tm.location

import com.tm.message.JsonBuilder

class BoundingArea
    constructor(val centerLat: Double = -1.0, val centerLon: Double = -1.0, val radiusLat: Double = -1.0, val radiusLon: Double = -1.0) {

    // -1.0 marks an unset field, so an area whose real latitude is exactly -1.0 also counts as
    // invalid.
    val isValid: Boolean
        get() = centerLat != -1.0 && centerLon != -1.0 && radiusLat != -1.0 && radiusLon != -1.0

    fun writeTo(message: JsonBuilder) {
        val ba = JsonBuilder()
        ba.putDouble("clat", centerLat)
            .putDouble("clon", centerLon)
            .putDouble("rlat", radiusLat)
            .putDouble("rlon", radiusLon)

        // The four values sit in their own builder under "ba" rather than being merged into
        // message.
        message.putObject("ba", ba)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is BoundingArea -> false
            // Double.compareTo is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0,
            // which matches Double.hashCode in hashCode below.
            centerLat.compareTo(other.centerLat) != 0 -> false
            centerLon.compareTo(other.centerLon) != 0 -> false
            radiusLat.compareTo(other.radiusLat) != 0 -> false
            radiusLon.compareTo(other.radiusLon) != 0 -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = centerLat.hashCode()
        result = 31 * result + centerLon.hashCode()
        result = 31 * result + radiusLat.hashCode()
        result = 31 * result + radiusLon.hashCode()
        return result
    }

    override fun toString(): String {
        return "BoundingArea(centerLat=$centerLat, centerLon=$centerLon, radiusLat=$radiusLat, radiusLon=$radiusLon)"
    }

    companion object

}
