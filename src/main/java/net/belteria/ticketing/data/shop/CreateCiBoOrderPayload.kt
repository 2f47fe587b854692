/*
 * Holds the four order-creation fields as strings and round-trips them through the shared
 * jsonTicketingParser under capitalized keys such as PaymentID.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateCiBoOrderPayload(

    @SerialName("IsCanceled") val isCanceled: String = "",
    @SerialName("PaymentID") val paymentId: String = "",
    @SerialName("SubjectID") val subjectId: String = "",
    @SerialName("Client") val client: String = "",

) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Catches every Throwable, so malformed input returns null instead of throwing.
         */
        fun fromJson(str: String): CreateCiBoOrderPayload? {
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (ex: Throwable) {
                null
            }
        }

    }
}
