/*
 * Holds a latitude/longitude pair, converts it into the planar Coordinate2d space and computes
 * great-circle distance in meters. x maps to longitude and y to latitude. Free-standing helpers
 * for dot products, segment distance, and planar, squared-planar and MRCV distance follow;
 * Coordinate2d delegates to them.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Model for latitude / longitude based geographical coordinates
 * The geographical coordinates will be derived from the WGS84 system.
 */
@Serializable(with = CoordinateSerializer::class)
data class Coordinate(val lat: Double, val lon: Double) {

    val x: Double get() = lon
    val y: Double get() = lat

    val isValid: Boolean
        get() {
            // The bounds are inclusive, so exactly ±180 and ±90 are valid.
            return lon >= -180 && lon <= 180 && lat >= -90 && lat <= 90
        }

    fun roundedValues(): Coordinate {
        val multiplier = 10.0.pow(5)
        // toInt truncates toward zero, so this cuts to five decimals instead of rounding:
        // 12.3456789 becomes 12.34567 and -1.234567 becomes -1.23456.
        val lng = (lon * multiplier).toInt() / multiplier
        val lat = (lat * multiplier).toInt() / multiplier
        return Coordinate(lat, lng)
    }

    fun toMRCV(): Coordinate2d {
        val hs: Double = 20_037_508.34
        val d = 180
        val mx: Double = hs * lon / d
        val my: Double = ln(tan((90 + lat) * PI / 360)) / (PI / 180) * hs / d
        // Subtracting from 12_000_000 flips the axis so that y decreases going north, which
        // matches BoundingBox, where top is the smaller y. Coordinate2d.toWGS84 undoes both steps.
        return Coordinate2d(mx, 12_000_000 - my)
    }

    fun distance(other: Coordinate): Double {
        return Companion.distance(this, other)
    }

    companion object {

        fun distance(a: Coordinate, b: Coordinate): Double {
            val p = 0.017453292519943295    // Math.PI / 180
            // This is the haversine term, the squared sine of half the central angle written with
            // cosine identities. asin(sqrt(a2)) then yields half that angle.
            val a2 = 0.5 - cos((b.lat - a.lat) * p) / 2 +
                    cos(a.lat * p) * cos(b.lat * p) *
                    (1 - cos((b.lon - a.lon) * p)) / 2

            return 12742 * asin(sqrt(a2)) * 1000 // 2 * R; R = 6371 km
        }
    }
}

fun coordinateDotProduct(a:Coordinate2d, b:Coordinate2d) = a.x * b.x + a.y * b.y

/**
 * Same clamped projection as the polyline helpers, written with explicit branches: t below 0
 * measures to a, t above 1 measures to b, and anything else measures to the projected point.
 */
fun minDistanceToSegment(p:Coordinate2d, a:Coordinate2d, b:Coordinate2d) : Double =
  Coordinate2d(b.x - a.x, b.y - a.y).let { c ->
    if (c.x == 0.0 && c.y == 0.0)
      a.distance(p)
    else
      // projection parameter of p onto the segment a-b
      (((p.x - a.x) * c.x + (p.y - a.y) * c.y) / (c.x * c.x + c.y * c.y)).let {
        when {
          it < 0.0 -> a.distance(p)
          it > 1.0 -> b.distance(p)
          else -> p.distance(Coordinate2d(a.x + it * c.x, a.y + it * c.y))
        }
      }
  }


fun coordinatePlanarDistance(a:Coordinate2d, b:Coordinate2d) : Double = sqrt((b.x - a.x)*(b.x - a.x)+(b.y - a.y)*(b.y - a.y))

/**
 * Both points go back to latitude/longitude, so the result is a great-circle distance in meters,
 * not in planar units.
 */
fun coordinateMRCVDistance(a:Coordinate2d, b:Coordinate2d) : Double = a.toWGS84().distance(b.toWGS84())

fun coordinatePlanarDistanceSquared(a:Coordinate2d, b:Coordinate2d) = (b.x - a.x)*(b.x - a.x)+(b.y - a.y)*(b.y - a.y)
