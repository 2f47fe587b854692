/*
 * Scans repeatedly for beacons that advertise one service UUID and turns each beacon's
 * advertisement bytes into vehicle records, which are reported to listeners as events. The scanner
 * calls onScanFinished after each scan. Between scans, that method keeps the last reported list
 * and the currently chosen vehicle. A changed list sends VehicleUpdate, losing the chosen vehicle
 * sends VehicleLost, and choosing a new one (the strongest signal) sends VehicleFound. A private
 * extension turns the parsed services bitmask into the actions a vehicle offers.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.common.util.BeaconService
import net.belteria.common.util.BeaconServiceScanner
import net.belteria.common.util.Context
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.tracking.Connectible
import net.belteria.tracking.Event
import net.belteria.tracking.Event.VehicleInfo
import kotlin.experimental.and

class Provider(listeners: List<net.belteria.tracking.Provider.Listener> = listOf(), private val context: Context, scanIntervalInSeconds: Int=10): net.belteria.tracking.Provider(listeners), BeaconServiceScanner.Listener {

    override val logTag: String
        get() = "Provider.Ivanto"

    private val parser = Parser(context)
    /**
     * This provider is passed as the listener, so each finished scan arrives in onScanFinished.
     */
    private val scanner = BeaconServiceScanner(listOf("00001F1F-0000-1000-8000-00805F9B34FB"), context, this, scanIntervalInSeconds)
    private var currentVehicle: VehicleInfo? = null
    /**
     * Null until the first scan, so the first scan always sends VehicleUpdate, even when it finds
     * nothing.
     */
    private var currentVehicleList: List<VehicleInfo>? = null
    
    override fun start() {
        scanner.start()
    }

    override fun stop() {
        scanner.stop()
    }

    override fun resumeProvider(events: List<Event>) {
    }

    override fun onScanFinished(services: Set<BeaconService>) {
        this.logger.trace { "Found Bluetooth-Services: ${services}" }
        // associateWith keeps insertion order, so the RSSI sort carries through and index 0 is the
        // strongest beacon whose data parsed. Beacons the parser rejects (null) are dropped by
        // filterNotNull.
        val discoveredVehicles = services
            // If we don't have any data there's no chance we're a vehicle
            .filter { it.advertisementData?.byteArray != null }
            // So we can prefer a vehicle that is nearby
            .sortedByDescending { it.rssi }
            // Transform the data to a readable list
            .associateWith { parser.parseLine(it.advertisementData!!.byteArray!!) }
            // Transform our vehicles list to match our generalized Event.VehicleInfo class
            .map { if (it.value == null) {
                null
            } else {
                VehicleInfo(it.value!!.name, it.value!!.direction, it.value!!.efaId).apply {
                    this.nextStop = it.value!!.nextStop
                    this.bytes = it.value!!.bytes?.toHexString()
                    this.connectible = Connectible.fromServices(it.value!!.services, it.key, context)
                    // Copies firstSeenAt from an equal vehicle in the previous list, so the
                    // timestamp keeps the first sighting across scans instead of resetting on each
                    // scan.
                    this.firstSeenAt = currentVehicleList?.firstOrNull{ el -> el == this }?.firstSeenAt ?: this.firstSeenAt
                }
            }
            }.filterNotNull()

        // Holds the chosen vehicle from before this scan, because currentVehicle may be cleared
        // below while the lost event still needs it.
        val vehicleFound = currentVehicle

        this.logger.trace { "Found vehicles: ${discoveredVehicles}" }
        this.logger.trace { "Current vehicleInfo is $vehicleFound" }

        // List equality compares elements in order, so a change in RSSI ranking alone also sends
        // an update.
        if (discoveredVehicles != currentVehicleList) {
            this.sendEvent(
                Event(
                    action = Event.Action.VehicleUpdate,
                    vehicleInfo = discoveredVehicles
                )
            )
            currentVehicleList = discoveredVehicles

        }

        if (vehicleFound != null) {
            this.logger.trace { "Checking for current vehicleInfo." }
            // When the chosen vehicle is gone, VehicleLost is always sent before any VehicleFound
            // in the same scan.
            if (!discoveredVehicles.contains(vehicleFound)) {
                logger.debug { "Current vehicleInfo was not found. Sending VEHICLE_LOST." }
                currentVehicle = null
                this.sendEvent(
                    Event(
                        action = Event.Action.VehicleLost,
                        vehicleInfo = listOf(vehicleFound)
                    )
                )

                if (discoveredVehicles.any()) {
                    logger.debug { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${discoveredVehicles[0]}" }
                    currentVehicle = discoveredVehicles[0]

                    this.sendEvent(Event(
                        action = Event.Action.VehicleFound,
                        vehicleInfo = discoveredVehicles
                    ))
                }
            } else {
                logger.trace { "Current vehicleInfo is still found. Sending nothing." }
            }

        } else if (discoveredVehicles.any()) {
            logger.debug { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${discoveredVehicles[0]}" }
            currentVehicle = discoveredVehicles[0]

            this.sendEvent(Event(
                action = Event.Action.VehicleFound,
                vehicleInfo = discoveredVehicles
            ))
        }

    }

}

/**
 * Bit 0 adds StopRequest (payload 0x01), bit 1 adds ServiceRequest (0x02) and bit 2 adds
 * DoorSignalRequest (0x03). All three use the same characteristic UUID and differ only by payload.
 * For example, services = 5 gives StopRequest and DoorSignalRequest. Zero gives null. A nonzero
 * value with none of these bits, such as 8, gives an empty list.
 */
private fun Connectible.Companion.fromServices(services: Byte, beacon: BeaconService, context: Context): Connectible? {
    if (services.toInt() == 0) {
        return null
    }
    val list = mutableListOf<Connectible.Service>()
    if (services.and(1) != 0.toByte()) {
        list.add(Connectible.Service(Connectible.Service.StopRequestCode, "StopRequest", "00001F20-0000-1000-8000-00805F9B34FB", byteArrayOf(0x01)))
    }
    if (services.and(2) != 0.toByte()) {
        list.add(Connectible.Service(Connectible.Service.ServiceRequest, "ServiceRequest", "00001F20-0000-1000-8000-00805F9B34FB", byteArrayOf(0x02)))
    }
    if (services.and(4) != 0.toByte()) {
        list.add(Connectible.Service(Connectible.Service.DoorSignalRequest, "DoorSignalRequest", "00001F20-0000-1000-8000-00805F9B34FB", byteArrayOf(0x03)))
    }
    // The connection targets this beacon's UUID and the same service UUID the scanner looks for.
    return Connectible(beacon.uuid, "00001F1F-0000-1000-8000-00805F9B34FB", context, list).freeze()
}
