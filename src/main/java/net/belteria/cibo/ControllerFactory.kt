package net.belteria.cibo

import android.content.Context

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.cibo.configuration.factory.IFactory
import net.belteria.cibo.service.Proxy
import net.belteria.cibo.service.ServiceNotificationBuilder
import net.belteria.cibo.service.defaultServiceNotificationBuilder
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.Logging
import net.belteria.common.logger.LoggingLevel

/**
 * Entry point for building controllers; both public and internal paths read the "net.belteria.cibo"
 * shared preferences.
 */
object ControllerFactory {

    /**
     * The cibo Controller for common backend access.
     *
     * @param organization The organization identifier. Example: boc
     * @param client The client identifier. Example: mobileCode for production and mobileCodeSandbox for sandbox.
     * @param url The url to cibo-backend.
     * @param ctx Application context of the calling application.
     * @param delegate Delegate callback interface.
     * @return A controller that handles the connection to a client that offers tracked trips.
     */
    fun create(organization: String, client: String, url: String, ctx: Context, delegate: Controller.Delegate?): Controller? {

        // The file logging appender is added before the configuration is built, so a configuration
        // failure can still be logged to file.
        val context = net.belteria.common.util.Context(ctx)
        net.belteria.cibo.util.LogFileHelper(context).addAppender(loggingLevel = LoggingLevel.DEBUG)

        // Any failure while building the configuration is logged and turned into a null controller
        // rather than propagated.
        val config = try {
            getConfig(organization, client, url, ctx)
        } catch (th: Throwable) {
            Logging.logger("ControllerFactory").error(th) { "Failed to create configuration." }
            return null
        }

        // Defaults to false, so unless the flag was stored beforehand the controller is wrapped in
        // a Proxy.
        val createNonServiceController = ctx
            .getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE)
            .getBoolean("CreateNonServiceController", false)
        // With the flag set, the caller gets the bare controller with no Proxy in front of it.
        if (createNonServiceController){
            val controller = createController(config, ctx)
            delegate?.let {
                controller.addDelegate(it)
            }
            return controller
        } else {
            // The Proxy receives the configuration and context as well as the inner controller,
            // and the delegate is registered on the Proxy rather than the inner controller.
            val proxy = Proxy(createController(config, ctx), config, ctx)
            delegate?.let {
                proxy.addDelegate(it)
            }
            return proxy
        }

    }

    /**
     * Builds a fresh LogFileHelper on every call, so this can be used before any controller has
     * been created.
     */
    fun getLogFilePaths(ctx: android.content.Context) = net.belteria.cibo.util.LogFileHelper(net.belteria.common.util.Context(ctx)).getLogFilePaths()

    /**
     * Define if library should log to stdout.
     */
    fun setConsoleLoggingEnabled(value: Boolean) {
        // Adds or removes the shared ConsoleOutputAppender object in the common logger
        // configuration, which is global rather than per controller.
        if (value) {
            net.belteria.common.logger.Configuration.addAppender(ConsoleOutputAppender)
        } else {
            net.belteria.common.logger.Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    /**
     * Sets defaultServiceNotificationBuilder; the builder is stored there, not inside this factory.
     */
    fun setServiceNotificationBuilder(builder: ServiceNotificationBuilder) {
        defaultServiceNotificationBuilder = builder
    }

    /**
     * Internal variant of create function. It should be only used internally e.g. by the service
     */
    internal fun createController(config: Configuration, context: android.content.Context): Controller {
        // Both the tracking controller and the log helper take the common Context wrapper, not the
        // Android context.
        val commonContext = net.belteria.common.util.Context(context)
        val trackingController = net.belteria.tracking.ControllerFactory.createInternal(
            commonContext, net.belteria.tracking.Configuration(config.stopInfoProviderConfiguration))
        // first() throws if LogFileHelper returns no paths, so at least one log file path is
        // required here.
        val logFilePath = net.belteria.cibo.util.LogFileHelper(commonContext).getLogFilePaths().first()
        // The second argument is passed as null on this path.
        return ControllerImpl(config, null, context=commonContext ,trackingController = trackingController, logFilePath)
    }

    /**
     * Internal variant of create function. This exposes the configuration object and let you create it manually
     */
    internal fun getConfig(organization: String, client: String, url: String, ctx: android.content.Context): Configuration {
        // Same preferences file that create reads, so fake-location and non-service flags are set
        // in one place.
        val prefs = ctx.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE)
        // Fake locations stay disabled unless "EnableFakeLocations" has been stored as true.
        val options = IFactory.Options(
            enableFakeLocations = prefs.getBoolean("EnableFakeLocations", false)
        )
        val configFactory = ConfigurationFactory()
        return configFactory.create(organization, client, url, options)
    }


}
