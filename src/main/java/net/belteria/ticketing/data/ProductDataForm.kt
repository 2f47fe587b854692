/*
 * Abstract serializable contract for a product form, where subclasses supply pricing, area,
 * tariff, stop or zone, and passenger fields along with their own JSON rendering.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

@Serializable
abstract class ProductDataForm {

    /**
     * Each subclass produces its own JSON string, and this class fixes no format.
     */
    abstract fun toJson(): String

    abstract val areaNumber: String
    abstract val price: Double
    abstract val useQuota: Int
    abstract val productNumber: String
    abstract val efaId: String
    abstract val priceLevel: String
    abstract val tariff: String

    abstract val originStop: TicketStop?
    abstract val destinationStop: TicketStop?
    abstract val originZone: String?
    abstract val targetZone: String?
    abstract val validFrom: String
    abstract val eavCode: String
    abstract val ticketName: String?
    abstract val passengerCount: Int
    abstract val zones: List<String>?
    abstract val relationKeys: List<RelationKey>
}
