/*
 * Converts a personalized ticket record to and from JSON through the shared ticketing parser, with
 * capitalized JSON keys and date fields read and written as ISO 8601 text.
 */
package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.jsonTicketingParser

/**
 * UserID is the only property without a default, so decoding input that lacks it fails; a missing
 * text field becomes an empty string and a missing Usage becomes 1.
 */
@Serializable
data class PersonalizationTicket(
    @SerialName("ID")
    val id:Long? = null,
    @SerialName("UserID")
    val userId:Long,
    @SerialName("TicketEntitlementID")
    val ticketEntitlementId:Long? = null,
    @SerialName("Name")
    val name:String?="",
    @SerialName("Key")
    val key:String?="",
    @SerialName("PriceLevel")
    val priceLevel:String? = "",
    @SerialName("AreaNumber")
    val areaNumber:String? = "",
    @SerialName("ZoneName")
    val zoneName:String? = "",
    @SerialName("ZoneKey")
    val zoneKey:String? = "",
    @SerialName("Created")
    @Serializable(ISO8601DateTimeSerializer::class)
    val created: DateTime? = null,
    @SerialName("ValidUntil")
    @Serializable(ISO8601DateTimeSerializer::class)
    val validUntil:DateTime? = null,
    @SerialName("ValidFrom")
    @Serializable(ISO8601DateTimeSerializer::class)
    val validFrom:DateTime? = null,
    @SerialName("Tariff")
    val tariff:String? = "",
    @SerialName("Usage")
    val usage: Int? = 1
) {
    /**
     * Serialized with the shared parser's settings, so its output matches what fromJson reads.
     */
    fun toJson():String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str:String):PersonalizationTicket? {
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (t:Throwable) {
                null
            }
        }
    }
}
