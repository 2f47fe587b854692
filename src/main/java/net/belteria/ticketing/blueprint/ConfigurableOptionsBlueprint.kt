/*
 * Holds a price level that maps to the JSON key "Preisstufe" and has a default, so input may omit
 * that key.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ConfigurableOptionsBlueprint(
    @SerialName("Preisstufe")
    public var priceLevel: String = ""
)
