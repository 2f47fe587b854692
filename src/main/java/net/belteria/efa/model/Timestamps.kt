package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * When an info was made and changed, and when it is shown and valid; the times are kept as the
 * server's text.
 */
@Serializable
data class Timestamps(
    val creation: String = "",
    val lastModification: String = "",
    val availability: TimePeriod? = null,
    val validity: List<TimePeriod> = emptyList()
)
