/*
 * Serializable journey record whose absent fields decode to defaults, with fare defaulting to
 * null.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Journey(
    val legs: List<Leg> = emptyList(),
    val rating: Int = 0,
    val isAdditional: Boolean = false,
    val isRealtimeOnlyInformative: Boolean = false,
    val fare: Fare? = null,
    val interchanges: Int = 0
) {
    /**
     * Shows legs only, omitting rating, flags, fare and interchanges.
     */
    override fun toString(): String = "Journey(legs=$legs)"
}
