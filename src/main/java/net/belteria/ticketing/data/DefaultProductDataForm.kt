/*
 * Holds one product's data form as an immutable serializable record and converts it to and from
 * JSON with the shared jsonTicketingParserEncodingDefaults parser, so toJson and fromJson are
 * meant to round-trip.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * Every constructor parameter has a default, so decoding JSON that lacks a key still builds an
 * object.
 */
@Serializable
data class DefaultProductDataForm(
    override val priceLevel: String = "",
    override val relationKeys: List<RelationKey> = listOf(),
    override val price: Double = -1.0,
    override val efaId: String = "",
    override val tariff: String = "",
    override val validFrom: String = "",
    override val originStop: TicketStop? = null,
    override val destinationStop: TicketStop? = null,
    override val areaNumber: String = "",
    override val useQuota: Int = 1,
    override val passengerCount: Int = 1,
    override val eavCode: String = "",
    override val productNumber: String = "",
    override val zones: List<String> = listOf(),
    override val originZone: String? = "",
    override val targetZone: String? = "",
    override val ticketName: String? = ""
) : ProductDataForm(

) {
    /**
     * Encodes with this class's generated serializer, so the output keys follow the constructor
     * properties.
     */
    override fun toJson(): String {
        return jsonTicketingParserEncodingDefaults
            .encodeToString(serializer(), this)
    }
    companion object {
        /**
         * Catches any Throwable, so malformed JSON or wrong field types give null rather than an
         * exception, and callers must handle null.
         */
        fun fromJson(str: String): DefaultProductDataForm? {
            return try {
                jsonTicketingParserEncodingDefaults
                    .decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
