package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/**
 * A stop as the start and end stop options and the product data form hold it, and as the EFA stop
 * zone answer lists it (with its zone infos). Built as `TicketStop(id, name)` from a chosen stop.
 */
@Serializable
data class TicketStop(
    val id: String? = "",
    val name: String? = "",
    val placeName: String? = "",
    val zoneInfos: List<ZoneInfo>? = null,
)
