/*
 * Describes a link area as area polygons minus hole polygons, and tests whether a coordinate lies
 * inside; the secondary constructor derives the bounding box from the areas alone.
 */
package net.belteria.tracking.linkInfo

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.common.geo.boundingBox
import net.belteria.common.logger.Logging

data class Info(val areas: List<Polygon>, val holes: List<Polygon>, val boundingBox: BoundingBox) {
    /**
     * This constructor will calculate the BoundingBox automatically
     */
    constructor(areas: List<Polygon>, holes: List<Polygon>) : this(areas, holes, areas.boundingBox())

    fun contains(coord: Coordinate2d): Boolean {
        val matchingAreas = areas.sumOf { if (it.contains(coord)) 1 else 0 }
        val matchingHoles = holes.sumOf { if (it.contains(coord)) 1 else 0 }

        // A point inside one area and one hole gives 1 - 1 = 0, so it counts as outside.
        val sum = matchingAreas - matchingHoles

        when (sum) {
            0 -> return false
            1 -> return true
            else -> {
                val logger = Logging.logger("LinkInfo")
                logger.error { "Contains failed!. Sum: $matchingAreas - $matchingHoles = $sum" }
                logger.error { "coord: ${coord.toWGS84()}" }
                logger.error { "areas: $areas" }
                logger.error { "holes: $holes" }
                return false
            }
        }
    }
}
