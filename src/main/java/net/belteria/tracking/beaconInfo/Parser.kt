/*
 * Reads the binary beacon table. It holds a count, then for each beacon two variable-length
 * strings, two shorts and two ints. These become BeaconInfo entries in file order. Records that
 * create rejects are skipped, so the result can be shorter than the count.
 */
package net.belteria.tracking.beaconInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.util.BinaryReader

internal object Parser {
    private val logger = Logging.logger("Beacon.Parser")

    fun parseFile(file: String, context: Context): List<Event.BeaconInfo> {
        logger.trace{"Parsing $file"}
        val fileData = context.resourcesManager.readFile(file)
        // A missing resource gives an empty list instead of an exception.
        if(fileData == null) {
            logger.error{"Could not read $file"}
            return emptyList()
        }

        val reader = BinaryReader(fileData)

        val numBeacons = reader.getInt()
        logger.trace{ "$numBeacons in file $file" }

        val result = ArrayList<Event.BeaconInfo>()

        // The reads must follow the file's exact field order; one wrong read shifts every later
        // record.
        repeat(numBeacons) {
            val senderId = reader.getVariableLengthString()
            // Global ids are lowercased here, while create uppercases the sender uuid.
            val globalId = reader.getVariableLengthString().lowercase()
            val level = reader.getShort().toInt()
            val elevation = reader.getShort().toInt()
            // Coordinates are stored as integers scaled by 100, so 4812 becomes 48.12.
            val lat = reader.getInt() / 100.0
            val lng = reader.getInt() / 100.0

            val coordinate = Coordinate2d(lat, lng)
            Event.BeaconInfo.create(
                senderId = senderId,
                globalId = globalId,
                coord = coordinate,
                level = level,
                elevation = elevation
            )?.let { result += it }
        }

        return result
    }
}
