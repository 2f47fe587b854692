package net.belteria.tracking

import net.belteria.common.util.DateTime

/**
 * Vehicle infos act as map keys, so equality of VehicleInfo decides what counts as the same
 * vehicle.
 */
fun List<Event>.fixForUnitTests() : List<Event> {
    // set firstSeenAt of every vehicleInfo to the time it was first seen
    val vehicleInfoFirstSeenMillisMap = mutableMapOf<Event.VehicleInfo, DateTime>()
    return map { event ->
        val newEvent: Event = if (event.action == Event.Action.VehicleUpdate) {
            // Only VehicleUpdate events are expected to carry vehicleInfo; a null here throws.
            val currentVehicleInfos = (event.vehicleInfo!!)
            currentVehicleInfos.forEach {
                if (!vehicleInfoFirstSeenMillisMap.containsKey(it))
                    vehicleInfoFirstSeenMillisMap[it] = event.datetime
            }
            // Collected first and removed afterwards, because removing while iterating the key set
            // would fail.
            val deprecatedKeys =  mutableListOf<Event.VehicleInfo>()
            vehicleInfoFirstSeenMillisMap.keys.forEach { vehicleInfo ->
                if (!currentVehicleInfos.contains(vehicleInfo)) {
                    deprecatedKeys.add(vehicleInfo)
                }
            }
            deprecatedKeys.forEach {
                vehicleInfoFirstSeenMillisMap.remove(it)
            }
            // A vehicle that disappears and comes back is treated as newly seen, because its entry
            // was removed.
            event.copy(vehicleInfo = currentVehicleInfos.map {
                // Copies are changed so the input events are not mutated.
                it.copy().apply {
                    firstSeenAt = vehicleInfoFirstSeenMillisMap[it]!!
                }
            })
        } else event
        newEvent
    }
}
