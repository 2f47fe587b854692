/*
 * Models a serializable BLE device whose services are triggered by writing a service's data bytes
 * to that service's characteristic. A request by code first resolves the matching Service, then
 * the Service overload checks for a context, builds a BLEServiceConnector, keeps it in a
 * file-level set until its callback fires, and starts the write. The context is @Transient and
 * defaults to null, so a deserialized instance has no context and its requests report false.
 */
package net.belteria.tracking

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.BLEServiceConnector
import net.belteria.common.util.Context

/**
 * A BLE device whose services can be requested.
 * [serviceUUID] the uuid of the BLE service that is written to
 * [services] the services that can be requested
 */
@Serializable
class Connectible(
    private val uuid: String,
    private val serviceUUID: String,
    @Transient
    private var context: Context? = null,
    val services: List<Service>,
) {

    @Serializable
    class Service(
        val code: Int = -1,
        val name: String,
        internal val characteristic: String,
        internal val data: ByteArray,
    ) {
        /**
         * Equality looks only at name and characteristic, so services differing just in code or
         * data compare equal.
         */
        override fun equals(other: Any?): Boolean {
            return if (this === other) {
                true
            } else {
                // A null other yields a null class here, so the comparison fails and equals
                // returns false.
                if (this::class == other?.let { it::class }) {
                    val service = other as Service
                    if (this.name != service.name) {
                        return false
                    } else {
                        return this.characteristic == service.characteristic
                    }
                } else {
                    false
                }
            }
        }

        /**
         * Hashes the same two fields equals compares, keeping equal services in the same hash
         * bucket.
         */
        override fun hashCode(): Int {
            val nameHash = this.name.hashCode()
            return nameHash * 31 + this.characteristic.hashCode()
        }


        companion object {
            /**
             * The default code of -1 matches none of these constants.
             */
            const val StopRequestCode = 1
            const val ServiceRequest = 2
            const val DoorSignalRequest = 3
        }

    }

    /**
     * Picks the first service with this code; when none matches it logs and reports false without
     * starting any BLE write.
     */
    fun requestService(code: Int, callback: ((Boolean) -> Unit)?) {
        val service = services.find { it.code == code }
        if (service == null) {
            logger.error { "Could not find service with code $code" }
            callback?.invoke(false)
            return
        }

        requestService(service, callback)
    }

    fun requestService(service: Service, callback: ((Boolean) -> Unit)?) {
        val context = this.context
        if (context == null) {
            logger.error { "Can not request service without a context. $service" }
            callback?.invoke(false)
            return
        }

        // The connector passes itself back as done, so it can drop itself from the shared set
        // before success is forwarded.
        val connector = BLEServiceConnector(context, callback = { success, done ->
            synchronized(connectors) {
                connectors.remove(done)
            }
            logger.debug("CheckConnectible") {
                "connectors after remove: $connectors"
            }
            callback?.invoke(success)
        })

        // Registered before writeValue starts, so the callback's remove always finds an entry
        // already present.
        synchronized(connectors) {
            connectors.add(connector)
        }

        logger.debug("CheckConnectible") {
            "connectors:  $connectors"
        }

        connector.writeValue(uuid, serviceUUID, service.characteristic, service.data)
    }

}
private val logger: Logger = Logging.logger("Connectible")
/**
 * Keeps in-flight connectors referenced until they complete; it is shared by every Connectible
 * instance and guarded by synchronizing on the set itself.
 */
private val connectors = mutableSetOf<BLEServiceConnector>()
