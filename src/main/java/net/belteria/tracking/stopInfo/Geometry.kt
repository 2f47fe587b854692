package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon

/**
 * The outline of a stop as the stop file gives it (MRCV): one point, or the polygon of its
 * points.
 */
data class Geometry(val coords: List<Coordinate2d>) {
    /**
     * Built even for a single point, where distance never uses it. Its distances are planar, in
     * the units of the coords.
     */
    private val polygon = Polygon(coords)

    /**
     * Distance from [coord] to the point, or to the polygon (0 inside it).
     */
    fun distance(coord: Coordinate2d): Double =
        if (coords.size == 1) coords[0].distance(coord) else polygon.planarDistance(coord)

    companion object {
        fun fromCoords(coords: List<Coordinate2d>) = Geometry(coords)
    }
}
