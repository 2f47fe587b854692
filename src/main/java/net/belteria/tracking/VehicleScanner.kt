/*
 * Forwards vehicle lists from an ivanto Provider to a Delegate. The private Wrapper registers
 * itself as the provider's listener when it is built. start and stop pass straight through to the
 * provider.
 */
package net.belteria.tracking

class VehicleScanner(provider: net.belteria.tracking.vehicleInfo.ivanto.Provider, val delegate: Delegate) {


    interface Delegate {
        fun onVehicleUpdate(vehicles: List<Event.VehicleInfo>)
    }

    private val wrapper = Wrapper(provider) {
        delegate.onVehicleUpdate(it)
    }

    fun start() = wrapper.start()
    fun stop() = wrapper.stop()


    private class Wrapper(
        val provider: net.belteria.tracking.vehicleInfo.ivanto.Provider,
        val action: (vehicles: List<Event.VehicleInfo>) -> Unit
    ) : Provider.Listener {
        init {
            provider.addListener(this)
        }

        fun start() = provider.start()
        fun stop() = provider.stop()

        override fun onProviderUpdate(provider: Provider, event: Event) {
            val vehicleInfos = event.vehicleInfo
            // Other actions and events without vehicleInfo are ignored, so the delegate never
            // receives null.
            if(event.action == Event.Action.VehicleUpdate && vehicleInfos != null) {
                action(vehicleInfos)
            }
        }
    }
}
