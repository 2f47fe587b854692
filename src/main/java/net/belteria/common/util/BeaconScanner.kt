/*
 * Wraps BeaconScannerImpl, handing it the uuids, context and scan interval, and turns each beacon
 * list it reports into an onScanFinished call on the listener with this scanner.
 */
package net.belteria.common.util

import java.util.HashSet

class BeaconScanner(
    uuids: HashSet<String>,
    private val listener: Listener,
    context: Context,
    scanIntervalInSeconds: Int,
) {

    interface Listener {
        fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>)
    }

    private val impl = BeaconScannerImpl(uuids, context, { beacons ->
        listener.onScanFinished(this, beacons)
    }, scanIntervalInSeconds)

    fun start() {
        impl.start()
    }

    fun stop() {
        impl.stop()
    }

    val isAvailable: Boolean get() = impl.isAvailable()
}
