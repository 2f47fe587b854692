/*
 * Adds a factory on the BeaconInfo companion. It splits a sender id shaped like
 * parent/uuid:major:minor, reads major and minor as hexadecimal and uppercases the uuid. An empty
 * id is logged and gives null.
 */
package net.belteria.tracking.beaconInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.tracking.Event

fun Event.BeaconInfo.Companion.create(senderId:String, globalId:String, coord:Coordinate2d, level: Int, elevation: Int) : Event.BeaconInfo? {
    if (senderId.isEmpty()) {
        Logging.logger("Beacon.Info").error {
            "Can not create Info. senderId is empty! (globalId: $globalId, coord: $coord)"
        }
        return null
    }

    // For example, "p/ab12:1A:0F" gives parent "p" and "ab12:1A:0F", which is then split on
    // colons.
    val (senderParent, senderUuidMajorMinor) = senderId.split("/").let { it[0] to it[1] }
    val (senderUuid, senderMajorHex, senderMinorHex) = senderUuidMajorMinor.split(":")
    // A hex part that fails to parse becomes 0: "1A" gives 26, "zz" gives 0.
    val senderMajor = senderMajorHex.toIntOrNull(16) ?: 0
    val senderMinor = senderMinorHex.toIntOrNull(16) ?: 0

    return Event.BeaconInfo(
        senderParent,
        senderUuid.uppercase(),
        senderMajor,
        senderMinor,
        globalId,
        level,
        elevation,
        coord
    )
}
