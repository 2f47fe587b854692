package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d

/**
 * One stop of the stop file (STOP_AREA.bin), in MRCV. The station fields (parentId, parentName,
 * ratingCount, netEntries) are shared by all stops of a station.
 */
data class Info(
    val id: String,
    val name: String,
    val parentId: String,
    val parentName: String,
    val ratingCount: Int,
    val rating: Short,
    val userRatingCount: Short,
    val isStop: Boolean,
    val centerLocation: Coordinate2d,
    val geometry: Geometry,
    val netEntries: List<Net>,
) {
    /**
     * A tariff net (three letters, lowercase) and the zones of the station in it.
     */
    data class Net(val name: String, val zones: List<Int>)

    /**
     * Distance from [coord] to the stop's geometry, in MRCV units.
     */
    fun distance(coord: Coordinate2d): Double = geometry.distance(coord)
}
