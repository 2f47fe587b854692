/*
 * Holds a polyline of planar points, computes its bounding box once on first use, and hands both
 * distance measures to the point list's extensions.
 */
package net.belteria.common.geo

data class Line(val coords: List<Coordinate2d>) {
  val boundingBox: BoundingBox by lazy { coords.boundingBox() }

  fun distance(x: Double, y: Double) = distance(Coordinate2d(x, y))
  fun distance(coord: Coordinate2d) = coords.planarDistance(coord)
  fun mrcvDistance(x: Double, y: Double) = mrcvDistance(Coordinate2d(x, y))
  fun mrcvDistance(coord: Coordinate2d) = coords.mrcvDistance(coord)
}
