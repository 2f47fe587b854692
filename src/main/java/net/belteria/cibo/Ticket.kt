/*
 * Holds a ticket built from a check-in response, with JSON conversion for storage and an expiry
 * check. fromCheckInResponse accepts only complete responses and normalises the two validity
 * timestamps. fromJson and toJson share the same json instance, so a ticket written by toJson can
 * be read back by fromJson. isValid compares validTo with the current time, optionally shifted by
 * a server offset.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter

@Serializable
data class Ticket(
    val qrCode: String?,
    val tripId: String,
    val validFrom: String,
    val validTo: String,
    val holder: String,
    val dob: String,
    val gender: String,
    val tariffScopeArea: String,
    val tariffScope: List<String>
) {

    companion object {
        /**
         * Returns null for a null response or if any required field is missing. gender is the only
         * optional field and becomes an empty string. The qrCode check means tickets built here
         * always carry a QR code, even though the field is nullable.
         */
        internal fun fromCheckInResponse(response: CheckInRequest.Response?): Ticket? {
            response ?: return null
            if (response.qrCode == null ||
                response.tripId == null ||
                response.validFrom == null ||
                response.validTo == null ||
                response.holder == null ||
                response.dob == null ||
                response.tariffScope == null ||
                response.tariffScopeArea == null
            ) return null
            return Ticket(
                response.qrCode,
                response.tripId,
                ISO8601Formatter.format(response.validFrom),
                ISO8601Formatter.format(response.validTo),
                response.holder,
                response.dob,
                response.gender ?: "",
                response.tariffScopeArea,
                response.tariffScope
            )
        }

        /**
         * Any decoding failure, including malformed or incomplete JSON, is turned into null rather
         * than thrown.
         */
        fun fromJson(str: String): Ticket? {
            return try {
                json.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }

    }

    fun toJson() = json.encodeToString(serializer(), this)

    /**
     * If validTo cannot be parsed, the ticket is treated as valid. The comparison is strict, so a
     * ticket whose validTo equals the shifted current time counts as expired.
     */
    internal fun isValid(serverTimeOffset: Int? = null): Boolean {
        val validTo = ISO8601Formatter.parse(validTo) ?: return true
        val now = DateTime().plus(serverTimeOffset ?: 0)
        return validTo > now
    }

}
