/*
 * Loads a table of known beacons from a binary resource and sorts it by uuid, then major, then
 * minor, so live scan results can be matched by binary search. scan suspends until one platform
 * scan round finishes. It then returns the known beacons that were seen, nearest first, each
 * carrying its measured distance. Beacons not in the table are dropped.
 */
package net.belteria.tracking.beaconInfo

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import net.belteria.common.logger.Logging
import net.belteria.common.util.Beacon
import net.belteria.common.util.Context
import net.belteria.tracking.Event

internal class BeaconScanner(
    beaconFile:String = "STOP_AREA_Beacon.bin",
    private val context: Context,
) {
    private val logger = Logging.logger("BeaconScanner")

    /**
     * The sort must use the same ordering as searchBeaconInfos, or binarySearch can miss entries;
     * the list is empty when the resource cannot be read.
     */
    private val beaconInfos: List<Event.BeaconInfo> =
        Parser.parseFile(beaconFile, context)
            .sortedWith { a, b ->
                val c = a.uuid.compareTo(b.uuid)
                if(c != 0) c
                else {
                    val d = a.major - b.major
                    if(d != 0) d
                    else a.minor - b.minor
                }
            }

    /**
     * Returns a copy of the matching entry with the scanned distance filled in, which leaves the
     * shared table unchanged, or null when no entry has the same uuid, major and minor.
     */
    internal fun searchBeaconInfos(beacon:Beacon) : Event.BeaconInfo? =
        beaconInfos.binarySearch {
            // Compares the table element against the key, giving a negative value when the element
            // sorts first, as binarySearch expects.
            val c = it.uuid.compareTo(beacon.uuid)
            if(c != 0) c
            else {
                val d = it.major - beacon.major
                if(d != 0) d
                else it.minor - beacon.minor
            }
        }.let { idx -> if(idx >= 0) beaconInfos[idx].copy(distance = beacon.distance) else null }


    suspend fun scan(intervalSeconds:Int = 3): List<Event.BeaconInfo> {
        return suspendCancellableCoroutine { continuation ->
            logger.trace{"Scanning for uuids: $UUIDs"}

            val scanner = net.belteria.common.util.BeaconScanner(
                UUIDs,
                object : net.belteria.common.util.BeaconScanner.Listener {
                    override fun onScanFinished(scanner: net.belteria.common.util.BeaconScanner, beacons: List<Beacon>) {
                        // Stopping after the first finished round means each scan call covers
                        // exactly one interval.
                        scanner.stop()
                        // If the caller's coroutine was already cancelled, the results are
                        // discarded.
                        if (continuation.isActive) {
                            logger.trace{"Beacons: $beacons"}
                            // Sorting happens before the lookup so the nearest matches come first;
                            // for example, distances 4.0 and 1.5 come back in the order 1.5, 4.0.
                            val beaconInfos = beacons
                                .sortedBy { it.distance }
                                .mapNotNull { searchBeaconInfos(it) }

                            continuation.resume(beaconInfos)
                        }
                    }
                },
                context,
                intervalSeconds
            )

            when (scanner.isAvailable) {
                true -> scanner.start()
                // Without scanning support, the call returns an empty list at once instead of
                // suspending with nothing to resume it.
                false -> continuation.resume(emptyList())
            }
        }
    }
}
