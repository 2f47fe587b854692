/*
 * Wraps BeaconServiceScannerImpl, forwarding start and stop to it and passing each set of services
 * it reports to the Listener's onScanFinished.
 */
package net.belteria.common.util

class BeaconServiceScanner(uuids: List<String>, context: Context, private val listener: Listener, scanIntervalInSeconds: Int) {

    interface Listener {
        fun onScanFinished(services: Set<BeaconService>)
    }

    private val impl: BeaconServiceScannerImpl = BeaconServiceScannerImpl(uuids, context, scanIntervalInSeconds) { services ->
        listener.onScanFinished(services)
    }

    fun start() {
        impl.start()
    }

    fun stop() {
        impl.stop()
    }
}
