/*
 * Checks geodesic distance, the MRCV projection and its inverse, and the planar geometry of
 * polygons and bounding boxes against hand-computed values.
 */
package net.belteria.common.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoTest {

    @Test
    fun `distances in WGS84 and MRCV`() {
        // The expected value is one degree of longitude on the equator of a sphere of radius 6,371
        // km: 2π × 6,371,000 m / 360 ≈ 111,194.93 m.
        assertEquals(111_194.9, Coordinate(0.0, 0.0).distance(Coordinate(0.0, 1.0)), 0.1)
        assertEquals(Coordinate2d(0.0, 12_000_000.0), Coordinate(0.0, 0.0).toMRCV())
        assertEquals(20_037_508.34, Coordinate(0.0, 180.0).toMRCV().x, 1e-6)
        val duesseldorf = Coordinate(51.2277, 6.7735)
        // Projecting and then inverting must give back the input within 1e-9 degrees.
        val back = duesseldorf.toMRCV().toWGS84()
        assertEquals(duesseldorf.lat, back.lat, 1e-9)
        assertEquals(duesseldorf.lon, back.lon, 1e-9)
        val cologne = Coordinate(50.9375, 6.9603)
        // Distance measured between the projected points must equal the WGS84 distance within 1e-6
        // m.
        assertEquals(duesseldorf.distance(cologne), duesseldorf.toMRCV().mrcvDistance(cologne.toMRCV()), 1e-6)
        // Nearest point of a polyline is on its segment, not its extension.
        assertEquals(5.0, listOf(Coordinate2d(0.0, 0.0), Coordinate2d(10.0, 0.0)).planarDistance(Coordinate2d(13.0, 4.0)), 1e-9)
    }

    @Test
    fun `polygons and bounding boxes`() {
        // An L shape: its notch (2,7) lies in the bounding box but outside the polygon.
        val l = Polygon(listOf(0.0 to 0.0, 10.0 to 0.0, 10.0 to 10.0, 5.0 to 10.0, 5.0 to 5.0, 0.0 to 5.0).map { Coordinate2d(it.first, it.second) })
        assertTrue(l.contains(2.0, 2.0))
        assertTrue(l.contains(7.0, 7.0))
        assertFalse(l.contains(2.0, 7.0))
        assertFalse(l.contains(11.0, 1.0))
        // From the notch point (2,7), the nearest edge is y = 5 between x 0 and 5, so the distance
        // is 7 − 5 = 2; the edge x = 5 is 3 away.
        assertEquals(2.0, l.planarDistance(2.0, 7.0), 1e-9)
        assertEquals(0.0, l.planarDistance(7.0, 7.0), 0.0)

        val box = BoundingBox(Coordinate2d(0.0, 0.0), Coordinate2d(10.0, 10.0))
        assertEquals(box, l.boundingBox)
        assertTrue(box.contains(10.0, 10.0))
        // A point inside the box gives -1, not 0.
        assertEquals(-1.0, box.distance(Coordinate2d(5.0, 5.0)), 0.0)
        // (13,14) lies beyond the corner (10,10), so the distance is √(3² + 4²) = 5.
        assertEquals(5.0, box.distance(Coordinate2d(13.0, 14.0)), 1e-9)
        // Scaling by 2 keeps the centre (5,5) and doubles each side from 10 to 20, giving −5..15.
        assertEquals(BoundingBox(Coordinate2d(-5.0, -5.0), Coordinate2d(15.0, 15.0)), box.scale(2.0))
        assertEquals(BoundingBox(Coordinate2d(0.0, -3.0), Coordinate2d(12.0, 10.0)), box.union(BoundingBox(Coordinate2d(2.0, -3.0), Coordinate2d(12.0, 1.0))))
        assertTrue(listOf<Polygon>().boundingBox().isEmpty)
    }
}
