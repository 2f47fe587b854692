/*
 * Turns binary stop-area tile bytes into a flat list of Info records, one per stop-area entry, and
 * picks the byte layout from the format number of the context's data version. Each layout reads
 * blocks until the reader has no more bytes: an int count, then that many records. Formats 3, 4
 * and 5 nest entries under a station header whose id, name, net entries and, in later formats,
 * rating count and center are shared by all its entries. Format 2 stores each entry flat and
 * derives the parent id from the entry's own id. Coordinates are stored as ints scaled by 100.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.tracking.TileProvider
import net.belteria.tracking.util.BinaryReader
import net.belteria.tracking.util.DataVersion

internal class Parser(fileName: String, context: Context) :
    TileProvider.Parser<Info>(fileName, context) {
    /**
     * Read once when the parser is built, so every parseBytes call on this instance uses the same
     * layout.
     */
    private val format = DataVersion.fromContext(context).format

    /**
     * An unrecognised format is logged and yields an empty list instead of throwing, so the caller
     * simply sees no stop areas.
     */
    override fun parseBytes(byteArray: ByteArray): List<Info> = when (format) {
        3 -> parseBytesFormat3(byteArray)
        4 -> parseBytesFormat4(byteArray)
        5 -> parseBytesFormat5(byteArray)
        2 -> parseBytesFormat2(byteArray)
        else -> {
            logger.error { "Unknown STOP_AREA format value '$format'" }
            emptyList()
        }
    }

    private fun parseBytesFormat3(byteArray: ByteArray): List<Info> {
        val reader = BinaryReader(byteArray)
        val result = mutableListOf<Info>()
        // Several count-prefixed blocks may follow one another in one byte array; each block's
        // records are appended to the same result.
        while (reader.hasNext) {
            // Number of stations in this block; zero or a negative value gives an empty range, so
            // nothing more is read for the block.
            val size = reader.int

            (1..size).forEach {
                val stationId = reader.variableLengthString
                val stationName = reader.variableLengthString
                // This one list object is passed to every Info built for this station, so all its
                // entries share the same net entries.
                val netEntries: MutableList<Info.Net> = mutableListOf()
                (1..reader.byte).forEach {
                    netEntries.add(
                        Info.Net(
                            reader.getString(3).lowercase(),
                            (1..reader.byte).map { reader.int }
                        )
                    )
                }

                (1..reader.short).forEach {
                    // Entries of the station, counted by a short; the field order here must match
                    // the writer exactly, since the reader has no markers to resync on.
                    val id = reader.variableLengthString
                    val name = reader.variableLengthString
                    val rating = reader.short
                    val userRatingCount = reader.short
                    // Only the exact byte value 1 marks a stop; any other value reads as false.
                    val isStop = reader.byte == 1.toByte()
                    val parsedGeometryCoordinate = (1..reader.byte).map {
                        val lat = reader.int
                        val lng = reader.int
                        // Stored ints are hundredths, so lat 5123 becomes 51.23.
                        Coordinate2d(lat / 100.0, lng / 100.0)
                    }

                    val geometry = Geometry.fromCoords(parsedGeometryCoordinate)

                    // The first coordinate doubles as the center, so each entry must carry at
                    // least one coordinate or get(0) throws; format 3 has no rating count and
                    // stores 0.
                    result += Info(
                        id = id,
                        name = name,
                        parentId = stationId,
                        parentName = stationName,
                        ratingCount = 0,
                        rating = rating,
                        userRatingCount = userRatingCount,
                        isStop = isStop,
                        centerLocation = parsedGeometryCoordinate[0],
                        geometry = geometry,
                        netEntries = netEntries
                    )
                }
            }
        }
        return result
    }

    /**
     * Version 4 of the STA File Format brings STA ratingCount Field
     */
    private fun parseBytesFormat4(byteArray: ByteArray): List<Info> {
        val reader = BinaryReader(byteArray)
        val result = mutableListOf<Info>()
        while (reader.hasNext) {
            val size = reader.int
            (1..size).forEach {
                val stationId = reader.variableLengthString
                val stationName = reader.variableLengthString
                // The only layout change from format 3: an int rating count after the station
                // name, before the net entries, shared by all the station's entries.
                val ratingCount = reader.int
                val netEntries: MutableList<Info.Net> = mutableListOf()
                (1..reader.byte).forEach {
                    netEntries.add(
                        Info.Net(
                            reader.getString(3).lowercase(),
                            (1..reader.byte).map { reader.int }
                        )
                    )
                }

                (1..reader.short).forEach {
                    val id = reader.variableLengthString
                    val name = reader.variableLengthString
                    val rating = reader.short
                    val userRatingCount = reader.short
                    val isStop = reader.byte == 1.toByte()
                    val parsedGeometryCoordinate = (1..reader.byte).map {
                        val lat = reader.int
                        val lng = reader.int
                        Coordinate2d(lat / 100.0, lng / 100.0)
                    }

                    val geometry = Geometry.fromCoords(parsedGeometryCoordinate)

                    result += Info(
                        id = id,
                        name = name,
                        parentId = stationId,
                        parentName = stationName,
                        ratingCount = ratingCount,
                        rating = rating,
                        userRatingCount = userRatingCount,
                        isStop = isStop,
                        centerLocation = parsedGeometryCoordinate[0],
                        geometry = geometry,
                        netEntries = netEntries
                    )
                }
            }
        }
        return result
    }

    /**
     * Version 5 of the STA File Format brings one STA Coord Entry per Station Center
     */
    private fun parseBytesFormat5(byteArray: ByteArray): List<Info> {
        val reader = BinaryReader(byteArray)
        val result = mutableListOf<Info>()
        while (reader.hasNext) {
            val size = reader.int

            (1..size).forEach {
                val stationId = reader.variableLengthString
                val stationName = reader.variableLengthString
                val ratingCount = reader.int
                // Station center read once, after the rating count, and scaled by 100 like the
                // other coordinates.
                val centerLat = reader.int
                val centerLng = reader.int
                val centerLocation = Coordinate2d(centerLat / 100.0, centerLng / 100.0)
                val netEntries: MutableList<Info.Net> = mutableListOf()
                (1..reader.byte).forEach {
                    netEntries.add(
                        Info.Net(
                            reader.getString(3).lowercase(),
                            (1..reader.byte).map { reader.int }
                        )
                    )
                }

                (1..reader.short).forEach {
                    val id = reader.variableLengthString
                    val name = reader.variableLengthString
                    val rating = reader.short
                    val userRatingCount = reader.short
                    val isStop = reader.byte == 1.toByte()
                    val parsedGeometryCoordinate = (1..reader.byte).map {
                        val lat = reader.int
                        val lng = reader.int
                        Coordinate2d(lat / 100.0, lng / 100.0)
                    }

                    val geometry = Geometry.fromCoords(parsedGeometryCoordinate)

                    result += Info(
                        id = id,
                        name = name,
                        parentId = stationId,
                        parentName = stationName,
                        ratingCount = ratingCount,
                        rating = rating,
                        userRatingCount = userRatingCount,
                        isStop = isStop,
                        centerLocation = centerLocation,
                        geometry = geometry,
                        netEntries = netEntries
                    )
                }
            }
        }
        return result
    }

    private fun parseBytesFormat2(byteArray: ByteArray): List<Info> {
        val reader = BinaryReader(byteArray)
        // An id with three or more colons has its last colon segment dropped to form the parent
        // id: "a:b:c:d" gives parent "a:b:c", while "a:b:c" keeps itself as parent.
        fun parseGlobalId() = with(reader.variableLengthString) {
            if (this.count { it == ':' } >= 3)
                this to substringBeforeLast(':') else this to this
        }

        val result = mutableListOf<Info>()
        while (reader.hasNext) {
            val size = reader.int
            // Format 2 records are flat: id, parent name, name, rating, user rating count, stop
            // flag, coordinates, then net entries.
            result.addAll((1..size).map {
                val (id, parentId) = parseGlobalId()
                val parentName = reader.variableLengthString
                val name = reader.variableLengthString
                val rating = reader.short
                val userRatingCount = reader.short
                val isStop = reader.byte == 1.toByte()
                val parsedGeometryCoordinate = (1..reader.byte).map {
                    val lat = reader.int
                    val lng = reader.int
                    Coordinate2d(lat / 100.0, lng / 100.0)
                }

                val geometry = Geometry.fromCoords(parsedGeometryCoordinate)

                // Net entries come last here and are read per entry, so entries are not sharing
                // one list as in the station-based formats.
                val netEntries = (1..reader.byte).map {
                    Info.Net(
                        reader.getString(3).lowercase(),
                        (1..reader.byte).map { reader.int }
                    )
                }

                // This layout carries neither a rating count nor a separate center, so ratingCount
                // is 0 and the first coordinate serves as the center.
                Info(
                    id = id,
                    name = name,
                    parentId = parentId,
                    parentName = parentName,
                    ratingCount = 0,
                    rating = rating,
                    userRatingCount = userRatingCount,
                    isStop = isStop,
                    centerLocation = parsedGeometryCoordinate[0],
                    geometry = geometry,
                    netEntries = netEntries
                )
            })
        }
        return result
    }
}
