/*
 * Finds stops near the device by running a beacon scan and a device-location lookup in parallel,
 * returning the beacon result when it has any stops and the location result otherwise. Both
 * branches ask the tracking controller for nearby stops and fold each child stop into its parent,
 * so callers see parent ids and names. When both lists are empty, an ErrorException with
 * NoStopsNearby is thrown.
 */
package net.belteria.cibo.util

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.Stop
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.logger.Logging
import net.belteria.common.util.Permissions
import net.belteria.common.util.SystemLocationProvider
import net.belteria.tracking.Controller
import net.belteria.tracking.beaconInfo.BeaconScanner

private const val logTag = "GetNearbyStops"
private val logger = Logging.logger(logTag)

suspend fun getNearbyStops(trackingController: Controller, config: Configuration): List<Stop> {

    return coroutineScope {

        // Both lookups start before either is awaited; as children of coroutineScope, an exception
        // in either cancels the other and propagates, so a location error is thrown even when
        // beacons found stops.
        val beaconDeferred = async { getNearbyBeacons(trackingController) }
        val locationDeferred = async { getNearbyStopsLocation(trackingController, config) }

        val stopsFromBeacons = beaconDeferred.await()
        val stopsFromLocation = locationDeferred.await()

        val stops = when {
            stopsFromBeacons.isNotEmpty() -> stopsFromBeacons
            stopsFromLocation.isNotEmpty() -> stopsFromLocation
            else -> throw ErrorException(Error(ErrorCode.NoStopsNearby))
        }

        logger.info { stops }
        stops
    }
}

private suspend fun getNearbyBeacons(trackingController: Controller): List<Stop> {
    val ctx = trackingController.context
    val beaconScanner = BeaconScanner(context = ctx)

    val beacons = beaconScanner.scan(5)

    if (beacons.isEmpty()) {
        return emptyList()
    }

    // Several beacons can resolve to the same parent stop; the distinctBy below keeps the first
    // per globalId.
    return beacons.map { beacon ->
        trackingController.getNearbyStops(beacon.coord, 20).let { stops ->
            val globalId = beacon.globalId
            // For a globalId such as "a:b:c" this gives "a:b"; an id without ':' is returned
            // whole.
            val expectedParentId = beacon.globalId.substringBeforeLast(':')

            // A stop with a parent matches only as the beacon's own stop, while a parentless stop
            // may also match the beacon's parent id.
            val exactMatch = stops.firstOrNull { stop ->
                if (stop.parentId != null) {
                    stop.id == globalId
                } else {
                    stop.id == expectedParentId || stop.id == globalId
                }
            }
            // Without an exact match the closest candidate wins, with unknown distances ranked
            // last; no candidates yields null, which mapNotNull drops.
            val stopInfo = exactMatch ?: stops.minByOrNull { it.distance ?: Double.MAX_VALUE }

            stopInfo?.copy(
                distance = stopInfo.distance ?: beacon.distance,
                id = stopInfo.parentId ?: stopInfo.id,
                name = stopInfo.parentName ?: stopInfo.name,
                parentId = null,
                parentName = null
            )
        }
    }.mapNotNull { Stop.fromEventStopInfo(it) }
        .distinctBy { it.globalId }
}

private suspend fun getNearbyStopsLocation(
    trackingController: Controller,
    configuration: Configuration
): List<Stop> {

    val ctx = trackingController.context

    if (!Permissions.isLocationServiceEnabled(ctx)) {
        logger.error { "LocationServices disabled!" }
        throw ErrorException(Error(ErrorCode.LocationServicesDisabled))
    }

    val permissionLevel = Permissions.LocationPermission.WHEN_IN_USE
    if (!Permissions.requestLocationPermission(ctx, permissionLevel)) {
        logger.error { "Missing location permission!" }
        throw ErrorException(Error(ErrorCode.MissingLocationPermission))
    }

    val systemLocationProvider = SystemLocationProvider(emptyList(), ctx)

    val deviceLocation = systemLocationProvider.oneTimeLocation()

    // Mock locations are accepted only when the configuration allows them for check-in and
    // check-out.
    if (deviceLocation.isMockLocation && !configuration.allowMockLocationForCheckInOut) {
        throw ErrorException(Error(ErrorCode.DetectedMockLocation))
    }

    return trackingController.getNearbyStops(deviceLocation.wgs84.toMRCV(), 5)
        .filter { it.distance!! < 500 } // only stops closer than 500
        .map {
            val updatedStopInfo = it.copy(
                id = it.parentId ?: it.id,
                name = it.parentName ?: it.name,
                parentId = null,
                parentName = null
            )
            Stop.fromEventStopInfo(updatedStopInfo)
        }.filterNotNull()
}
