/*
 * Immutable point in the planar space produced by Coordinate.toMRCV. It offers component-wise
 * arithmetic operators, and its distance methods delegate to the free functions defined beside
 * Coordinate. Operators taking a Coordinate2d work per axis rather than as vector products, and
 * the Double forms apply the scalar to both axes.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

@Serializable(with = Coordinate2dSerializer::class)
data class Coordinate2d(val x: Double, val y: Double) {

    val isZero: Boolean
        get() {
            return x == 0.0 && y == 0.0
        }

    fun distance(coord: Coordinate2d): Double {
        return coordinatePlanarDistance(this, coord)
    }

    fun mrcvDistance(coord: Coordinate2d): Double {
        return coordinateMRCVDistance(this, coord)
    }

    fun distanceSquared(coord: Coordinate2d): Double {
        return coordinatePlanarDistanceSquared(this, coord)
    }

    fun minimumDistanceToSegment(coordA: Coordinate2d, coordB: Coordinate2d): Double {
        return minDistanceToSegment(this, coordA, coordB)
    }

    operator fun minus(other: Coordinate2d): Coordinate2d {
        return Coordinate2d(x - other.x, y - other.y)
    }

    operator fun plus(other: Coordinate2d): Coordinate2d {
        return Coordinate2d(x + other.x, y + other.y)
    }

    operator fun times(other: Coordinate2d): Coordinate2d {
        // This is a per-axis product, not a dot product; dotProduct gives that.
        return Coordinate2d(x * other.x, y * other.y)
    }

    operator fun div(other: Coordinate2d): Coordinate2d {
        // Per-axis division; a zero component in other yields infinity or NaN under floating-point
        // rules.
        return Coordinate2d(x / other.x, y / other.y)
    }

    operator fun minus(other: Double): Coordinate2d {
        return Coordinate2d(x - other, y - other)
    }

    operator fun plus(other: Double): Coordinate2d {
        return Coordinate2d(x + other, y + other)
    }

    operator fun times(other: Double): Coordinate2d {
        return Coordinate2d(x * other, y * other)
    }

    operator fun div(other: Double): Coordinate2d {
        return Coordinate2d(x / other, y / other)
    }

    fun dotProduct(): Double {
        // The dot product with itself, which is the squared distance from the origin.
        return coordinateDotProduct(this, this)
    }

    fun dotProduct(other: Coordinate2d): Double {
        return coordinateDotProduct(this, other)
    }

    fun roundedValues(): Coordinate2d {
        // Truncates toward zero to one decimal: 3.79 becomes 3.7 and -3.79 becomes -3.7.
        return Coordinate2d((x * 10).toInt() / 10.0, (y * 10).toInt() / 10.0)
    }

    fun toWGS84(): Coordinate {
        val lng =
            x / 20_037_508.34 * 180

        val my = 12_000_000 - y
        // Inverse of Coordinate.toMRCV. The 180 * PI / 180 factor reduces to PI, and 2 *
        // atan(exp(...)) - PI / 2 recovers the latitude in radians before it is converted to
        // degrees.
        val lat = 180 / PI * (2 * atan(exp((my / 20_037_508.34) * 180 * PI / 180)) - PI / 2)

        return Coordinate(lat, lng)
    }

    companion object {
        val Zero = Coordinate2d(0.0, 0.0)
    }
}
