package net.belteria.common.geo

import kotlin.math.sqrt

fun coordinateDotProduct(a:Coordinate2d, b:Coordinate2d) = a.x * b.x + a.y * b.y

/**
 * Clamps the projection to the segment, so points beyond either end measure to the nearer
 * endpoint.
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

fun coordinateMRCVDistance(a:Coordinate2d, b:Coordinate2d) : Double = a.toWGS84().distance(b.toWGS84())

/**
 * Skips the square root, so it suits comparisons; e.g. (0,0) to (3,4) gives 25, not 5.
 */
fun coordinatePlanarDistanceSquared(a:Coordinate2d, b:Coordinate2d) = (b.x - a.x)*(b.x - a.x)+(b.y - a.y)*(b.y - a.y)
