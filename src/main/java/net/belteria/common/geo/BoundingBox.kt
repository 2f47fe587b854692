/*
 * Axis-aligned rectangle stored as two corners, with y growing downward so that top is the smaller
 * y. The edge, size and center getters are recomputed from the corners on every call, and the
 * containment, distance, union and scale methods all read them. Nothing checks that the corners
 * are ordered.
 */
package net.belteria.common.geo

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * An aligned Bounding box
 */
data class BoundingBox(val leftUpper: Coordinate2d, val rightLower: Coordinate2d) {

    val height get() = rightLower.y - leftUpper.y
    val width get() = rightLower.x - leftUpper.x

    val left get() = leftUpper.x
    val right get() = rightLower.x
    val top get() = leftUpper.y
    val bottom get() = rightLower.y

    val center get() = Coordinate2d(left + width / 2, top + height / 2)

    /**
     * Uses data-class equality, so only a box with both corners at the origin counts as empty; a
     * zero-size box anywhere else does not.
     */
    val isEmpty get() = this == empty

    fun contains(coord: Coordinate2d): Boolean {
        return contains(coord.x, coord.y)
    }

    fun contains(x: Double, y: Double): Boolean {
        // Edges are inclusive. An inverted box (left > right or top > bottom) contains no point.
        return x <= right && left <= x && y <= bottom && top <= y
    }

    fun distance(p: Coordinate2d): Double {
        // Points inside the box or on its edge get -1.0 rather than 0. For box (0,0)-(10,10) and
        // p=(13,14), dx=3 and dy=4 give 5.
        if (contains(p)) return -1.0
        val dx = max(max(0.0, left - p.x), p.x - right)
        val dy = max(max(0.0, top - p.y), p.y - bottom)
        return sqrt(dx * dx + dy * dy)
    }

    fun union(other: BoundingBox): BoundingBox {
        return BoundingBox(
            Coordinate2d(min(leftUpper.x, other.leftUpper.x), min(leftUpper.y, other.leftUpper.y)),
            Coordinate2d(max(rightLower.x, other.rightLower.x), max(rightLower.y, other.rightLower.y))
        )
    }

    /**
     * Scale a bounding box by a scaling factor (related to its center)
     */
    fun scale(s: Double): BoundingBox {
        // These locals shadow width and height and hold half extents. Box (0,0)-(10,4) with s=2
        // has center (5,2) and halves 10 and 4, so the result is (-5,-2)-(15,6).
        val width = (width * s) * .5
        val height = (height * s) * .5

        val center = center
        val leftUpper = Coordinate2d(center.x - width, center.y - height)
        val rightLower = Coordinate2d(center.x + width, center.y + height)
        return BoundingBox(leftUpper, rightLower)
    }

    companion object {

        /**
         * Union with empty always pulls the result out to include the origin.
         */
        val empty = BoundingBox(Coordinate2d.Zero, Coordinate2d.Zero)
    }
}
