package net.belteria.efa.model

import kotlinx.serialization.KSerializer
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d

/**
 * Serialization is delegated entirely to EFACoordSerializer, so the default generated layout of
 * coord and z is not used.
 */
data class EFACoord(
    val coord: Coordinate,
    val z: Double?
) {

    val lat: Double
        get() = coord.lat

    val lon: Double
        get() = coord.lon

    val x: Double
        get() = coord.x

    val y: Double
        get() = coord.y

    fun roundedValues(): Coordinate = coord.roundedValues()

    fun toMRCV(): Coordinate2d = coord.toMRCV()

    fun distance(other: Coordinate): Double = coord.distance(other)

    /**
     * Compares only the underlying coordinates; z is ignored.
     */
    fun distance(other: EFACoord): Double = coord.distance(other.coord)

    companion object {
        // Returns the custom serializer that the coords lists name, so both lookups agree; the class
        // itself carries no @Serializable, whose generated serializer() would clash with this one.
        fun serializer(): KSerializer<EFACoord> = EFACoordSerializer
    }
}
