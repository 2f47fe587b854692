package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Kept as the server's text: a validity may be a bare date such as "2024-12-14", which the ISO
 * date-time serializer would reject.
 */
@Serializable
data class TimePeriod(
    val from: String = "",
    val to: String = ""
)
