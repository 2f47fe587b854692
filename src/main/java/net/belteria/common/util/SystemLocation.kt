package net.belteria.common.util

import net.belteria.common.geo.Coordinate

/**
 * One position fix of the device. accuracy is in metres; -1.0 marks a position that is not a real
 * fix.
 */
data class SystemLocation(
    val wgs84: Coordinate,
    val accuracy: Double,
    val altitude: Double? = null,
    val level: Int? = null,
    val speed: Double? = null,
    val isMockLocation: Boolean = false,
    val timeStamp: DateTime = DateTime(),
)
