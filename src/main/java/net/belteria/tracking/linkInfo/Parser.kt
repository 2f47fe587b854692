/*
 * Reads a binary link-area file: a polygon count, then for each polygon a type byte, a coordinate
 * count and that many lon/lat integer pairs. All polygons go into one Info, split into areas and
 * holes.
 */
package net.belteria.tracking.linkInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.common.util.Context
import net.belteria.tracking.TileProvider
import net.belteria.tracking.util.BinaryReader

class Parser(fileName: String, context: Context) :
    TileProvider.Parser<Info>(fileName, context) {
    override fun parseBytes(byteArray: ByteArray): List<Info> {
        val binaryReader = BinaryReader(byteArray)
        val numPolygons = binaryReader.int

        val areas = ArrayList<Polygon>()
        val holes = ArrayList<Polygon>()

        // A count of zero or less makes this range empty, so no polygons are read.
        for (polyNum in 1..numPolygons) {
            val polygonAsAreaPolygon = isArea(binaryReader)
            val numCoords = numCoords(binaryReader)
            val coords = ArrayList<Coordinate2d>(10)
            for (coordNum in 1..numCoords) {
                val lon = binaryReader.int
                val lat = binaryReader.int

                // Stored values are hundredths, so a raw 1234 becomes 12.34.
                coords.add(Coordinate2d(lon / 100.0, lat / 100.0))
            }
            val polygon = Polygon(coords)
            if (polygonAsAreaPolygon) {
                areas.add(polygon)
            } else {
                holes.add(polygon)
            }
        }
        // A file with no polygons yields no Info at all.
        if (!areas.any() && !holes.any()) {
            return emptyList()
        }
        return listOf(Info(areas, holes))
    }

    /**
     * A zero byte marks an area; any other value marks a hole.
     */
    private fun isArea(binaryReader: BinaryReader) = binaryReader.byte == 0x0.toByte()
    private fun numCoords(binaryReader: BinaryReader) = binaryReader.short.toInt()
}
