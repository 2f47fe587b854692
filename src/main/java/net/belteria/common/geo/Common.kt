/*
 * Finds the shortest distance from a point to a polyline or to one segment, and builds a bounding
 * box around a list of points. Every distance routine projects the point onto a segment in planar
 * coordinates and clamps the projection parameter to [0,1] to pick the nearest point. It then
 * measures with planar distance, with the MRCV distance (conversion to WGS84, then great-circle
 * distance) or with a caller-supplied function. The polyline forms keep the minimum over each
 * consecutive pair of points.
 */
package net.belteria.common.geo

import kotlin.math.max
import kotlin.math.min

fun List<Coordinate2d>.mrcvDistance(
    point: Coordinate2d
): Double {
    // A list with fewer than two points never enters the loop, so it returns Double.MAX_VALUE.
    var distance = Double.MAX_VALUE

    val numPoints = size - 1

    if (numPoints > 0) {
        (0 until numPoints).forEach { i ->
            val endIndex = i + 1

            val start = this[i]
            val end = this[endIndex]

            val lSquared = start.distanceSquared(end)

            // Check if line is actually a point (start and end same coordinate)
            val d = if (lSquared == 0.0) {
                start.mrcvDistance(point)
            } else {
                val dotProduct: Double = coordinateDotProduct(point - start, end - start)
                // t is the clamped projection parameter. For start (0,0), end (10,0) and point
                // (15,5), the dot product 150 over lSquared 100 gives 1.5, which clamps to 1, so
                // the end is the nearest point.
                val t = max(0.0, min(1.0, dotProduct / lSquared))
                // The nearest point is chosen by planar projection; only the final measurement
                // goes through the MRCV distance.
                point.mrcvDistance(start + ((end - start) * t))
            }

            distance = min(distance, d)
        }
    }

    return distance
}

fun List<Coordinate2d>.planarDistance(
    point: Coordinate2d
): Double {
    var distance = Double.MAX_VALUE

    val numPoints = size - 1

    if (numPoints > 0) {
        (0 until numPoints).forEach { i ->
            val endIndex = i + 1

            val start = this[i]
            val end = this[endIndex]

            val lSquared = start.distanceSquared(end)

            // Check if line is actually a point (start and end same coordinate)
            val d = if (lSquared == 0.0) {
                start.distance(point)
            } else {
                val dotProduct: Double = coordinateDotProduct(point - start, end - start)
                val t = max(0.0, min(1.0, dotProduct / lSquared))
                // In the example above the nearest point is (10,0), so the result is sqrt(25+25),
                // about 7.07.
                point.distance(start + ((end - start) * t))
            }

            distance = min(distance, d)
        }
    }

    return distance
}

fun List<Coordinate2d>.distance(
    point: Coordinate2d,
    distanceFunc: (Coordinate2d, Coordinate2d) -> Double
): Double {
    var distance = Double.MAX_VALUE

    val numPoints = size - 1

    if (numPoints > 0) {

        (0 until numPoints).forEach { i ->
            val endIndex = i + 1

            val start = this[i]
            val end = this[endIndex]

            val lSquared = start.distanceSquared(end)

            // Check if line is actually a point (start and end same coordinate)
            val d = if (lSquared == 0.0) {
                // In the degenerate case distanceFunc gets (start, point), while the general case
                // passes (point, projection). The order matters only if distanceFunc is not
                // symmetric.
                distanceFunc(start, point)
            } else {
                val dotProduct: Double = coordinateDotProduct(point - start, end - start)
                val t = max(0.0, min(1.0, dotProduct / lSquared))
                distanceFunc(point, start + ((end - start) * t))
            }

            distance = min(distance, d)
        }
    }

    return distance
}

/**
 * Single-segment form of the MRCV polyline distance, with a and b as the segment ends.
 */
fun mrcvDistanceToLine(a: Coordinate2d, b: Coordinate2d, point: Coordinate2d): Double {

    val lSquared = a.distanceSquared(b)

    // Check if line is actually a point (start and end same coordinate)
    return if (lSquared == 0.0) {
        a.mrcvDistance(point)
    } else {
        val dotProduct: Double = coordinateDotProduct(point - a, b - a)
        val t = max(0.0, min(1.0, dotProduct / lSquared))
        point.mrcvDistance(a + ((b - a) * t))
    }
}

fun planarDistanceToLine(a: Coordinate2d, b: Coordinate2d, point: Coordinate2d): Double {

    val lSquared = a.distanceSquared(b)

    // Check if line is actually a point (start and end same coordinate)
    return if (lSquared == 0.0) {
        a.distance(point)
    } else {
        val dotProduct: Double = coordinateDotProduct(point - a, b - a)
        val t = max(0.0, min(1.0, dotProduct / lSquared))
        point.distance(a + ((b - a) * t))
    }
}

/**
 * Same clamped projection as the other segment helpers, but the metric is passed in. length holds
 * the squared length, not the length.
 */
fun distanceToLine(a: Coordinate2d, b: Coordinate2d, p: Coordinate2d, distanceFunc: (Coordinate2d, Coordinate2d) -> Double): Double {

    val length = a.distanceSquared(b)

    // Check if line is actually a point (start and end same coordinate)
    return if (length == 0.0) {
        distanceFunc(a, p)
    } else {
        val dotProduct: Double = coordinateDotProduct(p - a, b - a)
        val t = max(0.0, min(1.0, dotProduct / length))

        distanceFunc(p, a + ((b - a) * t))
    }
}

/**
 * On an empty list the extremes keep their seed values, so the box has left Double.MAX_VALUE and
 * right -Double.MAX_VALUE and contains no point. For (1,5) and (3,2) the box is (1,2)-(3,5).
 */
fun List<Coordinate2d>.boundingBox(): BoundingBox {
    var maxX = -Double.MAX_VALUE
    var minX = Double.MAX_VALUE

    var minY = Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE

    this.forEach { coord ->
        minX = min(coord.x, minX)
        maxX = max(coord.x, maxX)
        minY = min(coord.y, minY)
        maxY = max(coord.y, maxY)
    }
    val leftUpper = Coordinate2d(minX, minY)
    val rightLower = Coordinate2d(maxX, maxY)

    return BoundingBox(leftUpper, rightLower)
}
