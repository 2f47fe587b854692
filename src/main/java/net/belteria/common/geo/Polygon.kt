/*
 * Holds a polygon whose last vertex closes back to the first. Point tests use the even-odd rule
 * behind a bounding box computed once, and both distances return zero inside.
 */
package net.belteria.common.geo

data class Polygon(val coords: List<Coordinate2d>) {

  val boundingBox: BoundingBox by lazy { coords.boundingBox() }

  fun contains(coord: Coordinate2d): Boolean = contains(coord.x, coord.y)
  // even-odd rule: toggles for each edge crossed by a horizontal ray from (x, y) towards +x
  fun contains(x: Double, y: Double): Boolean {
    // Points outside the box return early and skip the edge loop.
    if (boundingBox.contains(x, y).not()) return false
    // Seeding prev with the last vertex tests the closing edge. A straddling edge has unequal y
    // values, so no division by zero occurs: prev (0,0), c (2,2), y 1 crosses at x 1.
    return coords.fold(Pair(coords.last(), false)) { (prev, inside), c ->
      c to when {
        (c.y > y) == (prev.y > y) -> inside
        (x < (prev.x - c.x) * (y - c.y) / (prev.y - c.y) + c.x) -> inside.not()
        else -> inside
      }
    }.second
  }

  fun planarDistance(x: Double, y: Double) = planarDistance(Coordinate2d(x, y))
  fun planarDistance(coord: Coordinate2d) = when {
    contains(coord) -> 0.0
    else -> coords.planarDistance(coord)
  }

  fun mrcvDistance(x: Double, y: Double) = mrcvDistance(Coordinate2d(x, y))
  fun mrcvDistance(coord: Coordinate2d) = when {
    contains(coord) -> 0.0
    else -> coords.mrcvDistance(coord)
  }
}

/**
 * An empty list returns BoundingBox.empty, because reduce throws when there are no elements.
 */
fun List<Polygon>.boundingBox() = when (isNotEmpty()) {
  true -> map { it.boundingBox }.reduce { acc, curr -> acc.union(curr) }
  false -> BoundingBox.empty
}
