/*
 * Builds tracking controllers and vehicle scanners from an Android Context. The public entry
 * points wrap that Context in the common util Context. They set up the logger only once, keeping
 * its file in the top-level logFile for later calls and for logFilePath. create goes through the
 * two-argument createInternal, which adds a default configuration and calls the three-argument
 * overload that builds the providers. In that overload, system location and beacon data feed a
 * fused location provider, and the stop-info provider consumes that same fused provider. Console
 * logging is switched on or off separately on the logger configuration.
 */
package net.belteria.tracking

import android.content.Context
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import net.belteria.tracking.util.initLogger

object ControllerFactory {

    /**
     * Creates a new instance of [Controller]
     *
     * @param ctx             Android Context for the tracking service
     * @param controllerListener  Controller Listener for incoming events
     * @return                Controller
     */
    fun create(
        ctx: Context,
        controllerListener: Controller.Listener? = null
    ): Controller {
        val privateContext = net.belteria.common.util.Context(ctx)
        // The logger is initialised only while logFile is still null; later factory calls keep the
        // existing log file.
        if (logFile == null) {
            logFile = initLogger(privateContext)
        }
        return createInternal(privateContext, controllerListener)
    }

    fun createInternal(
        context: net.belteria.common.util.Context,
        configuration: Configuration,
        controllerListener: Controller.Listener? = null
    ): Controller {
        val beaconInfoProvider = net.belteria.tracking.beaconInfo.Provider("STOP_AREA_Beacon.bin", context)
        val systemLocationProvider = SystemLocationProvider(context)
        // This one fused instance is handed both to the stop-info provider below and to the
        // controller, so stop lookups and location events come from the same source.
        val fusedLocationProvider = FusedLocationProvider(systemLocationProvider, beaconInfoProvider)

        val stopInfoProviderConfiguration = configuration.stopInfoProviderConfiguration
        val stopInfoProvider = net.belteria.tracking.stopInfo.Provider(
            fusedLocationProvider,
            stopInfoProviderConfiguration,
            context = context
        )
        val linkInfoProvider = net.belteria.tracking.linkInfo.Provider(context = context)
        val ivantoProvider = net.belteria.tracking.vehicleInfo.ivanto.Provider(context = context)
        val barometricProvider = net.belteria.tracking.barometer.Provider(context)

        val provider = ControllerImpl(
            fusedLocationProvider,
            stopInfoProvider,
            linkInfoProvider,
            ivantoProvider,
            barometricProvider,
            context
        )
        // The optional listener is registered only after the controller is fully built;
        // ControllerImpl ignores a listener that is already in its list.
        controllerListener?.let {
            provider.addListener(it)
        }
        return provider
    }

    fun createInternal(
        context: net.belteria.common.util.Context,
        controllerListener: Controller.Listener? = null
    ): Controller {
        // create reaches only this overload, so controllers built through the public entry point
        // always get this default stop-info configuration.
        val defaultStopInfoProviderConfiguration = StopInfoProviderConfiguration(false)
        val defaultControllerConfiguration = Configuration(defaultStopInfoProviderConfiguration)

        return createInternal(context, defaultControllerConfiguration, controllerListener)
    }

    fun createVehicleScanner(ctx: Context, delegate: VehicleScanner.Delegate): VehicleScanner {
        val privateContext = net.belteria.common.util.Context(ctx)
        if (logFile == null){
            logFile = initLogger(privateContext)
        }
        // The scanner gets its own vehicle provider instance, which no controller shares.
        val ivantoProvider = net.belteria.tracking.vehicleInfo.ivanto.Provider(emptyList(), privateContext, 3)
        return VehicleScanner(ivantoProvider, delegate)
    }

    /**
     * Returns null while no logger file has been set up, for example before the first create or
     * createVehicleScanner call.
     */
    fun logFilePath(): String? {
        return logFile?.path();
    }

    fun setConsoleLoggingEnabled(value: Boolean) {
        if (value){
            net.belteria.common.logger.Configuration.addAppender(ConsoleOutputAppender)
        }
        else{
            net.belteria.common.logger.Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

}
