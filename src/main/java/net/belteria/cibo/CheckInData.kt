/*
 * Describes a check-in (stop, counts of adults, children, animals and bikes, class, optional
 * existing ticket and options) as a serializable value. It converts to and from the HTTP
 * CheckInRequest payload, and round-trips itself and its nested ExistingTicket through JSON using
 * the shared json instance. Both fromJson functions return null instead of throwing when decoding
 * fails.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.common.geo.Coordinate

@Serializable
data class CheckInData(
    val stop: Stop,
    val numAdults: Int,
    val numChildren: Int,
    val numAnimals: Int,
    val numBikes: Int,
    val firstClass: Boolean,
    val existingTicket: ExistingTicket? = null,
    val commonOptions: List<CommonOption>? = null,
) {
    fun toJson() = json.encodeToString(serializer(), this)
    /**
     * Options from baseCommonOptions come first and this object's options are appended after them.
     * A null commonOptions adds nothing, and the control media fields are always sent as empty
     * strings.
     */
    internal fun toCheckInPayload(baseCommonOptions: List<net.belteria.cibo.http.cibo.CommonOption>) = CheckInRequest.Payload(
        numAdults = numAdults,
        numChildren = numChildren,
        numBikes = numBikes,
        numAnimals = numAnimals,
        stop = stop.name,
        stopId = stop.globalId,
        coord = buildList {
            // A coordinate is sent only when both values are present, so a stop with a latitude
            // but no longitude yields an empty coord list.
            if (stop.lon != null && stop.lat != null) {
                add(Coordinate(lat = stop.lat, lon = stop.lon))
            }
        },
        firstClass = firstClass,
        controlMediaId = "",
        controlMedia = "",
        existingTicket = existingTicket?.let {
            CheckInRequest.Payload.ExistingTicket(
                ticket = it.ticket,
                ticketID = it.ticketID,
                areaNumber = it.areaNumber,
            )
        },
        commonOptions = baseCommonOptions + (commonOptions?.map {
            net.belteria.cibo.http.cibo.CommonOption(
                key = it.key,
                value = it.value,
            )
        } ?: emptyList())
    )

    @Serializable
    data class ExistingTicket(
        val ticket: String,
        val ticketID: String,
        val areaNumber: String,
    ) {
        fun toJson() = json.encodeToString(serializer(), this)

        companion object {
            fun fromJson(str: String) =
                runCatching { json.decodeFromString(serializer(), str) }.getOrNull()
        }
    }

    companion object {
        fun fromJson(str: String) =
            runCatching { json.decodeFromString(serializer(), str) }.getOrNull()

        /**
         * A null payload gives null. Only the first coordinate is read back; an empty coord list
         * leaves lat and lon null, and the control media fields are not kept. Options are copied
         * as they are, so base options added by toCheckInPayload remain in commonOptions after a
         * round trip.
         */
        internal fun fromCheckInPayload(payload: CheckInRequest.Payload?): CheckInData? {
            if (payload == null) return null

            return CheckInData(
                stop = Stop(
                    globalId = payload.stopId,
                    name = payload.stop,
                    lat = payload.coord.firstOrNull()?.lat,
                    lon = payload.coord.firstOrNull()?.lon,
                ),
                numAdults = payload.numAdults,
                numChildren = payload.numChildren,
                numBikes = payload.numBikes,
                numAnimals = payload.numAnimals,
                firstClass = payload.firstClass,
                existingTicket = payload.existingTicket?.let {
                    ExistingTicket(
                        ticket = it.ticket,
                        ticketID = it.ticketID,
                        areaNumber = it.areaNumber,
                    )
                },
                commonOptions = payload.commonOptions?.map {
                    CommonOption(
                        key = it.key,
                        value = it.value,
                    )
                },
            )
        }
    }
}
