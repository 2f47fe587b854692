/*
 * Represents one ticket as an immutable data class that kotlinx.serialization can encode and
 * decode, holding its prices, tax, leg range, validity and traveller details.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Every constructor parameter has a default, so decoding accepts input missing any key; absent Int
 * fields then read -1, Float fields 0.0f and String fields empty.
 */
@Serializable
data class Ticket(
    val id: String = "",
    val name: String = "",
    val comment: String = "",
    val currency: String = "",
    val priceLevel: String = "",
    val priceBrutto: Float = 0.0f,
    val priceNetto: Float = 0.0f,
    val taxPercent: Float = 0.0f,
    val fromLeg: Int = -1,
    val toLeg: Int = -1,
    val net: String = "",
    val person: String = "",
    val travellerClass: String = "",
    val timeValidity: String = "",
    val validMinutes: Int = -1,
    val isShortHaul: String = "",
    val returnsAllowed: String = "",
    val validForOneOperatorOnly: String = "",
    val numberOfChanges: Int = -1,
    val nameValidityArea: String = "",
) {
    // Short form: only id, name and gross price
    override fun toString(): String = "Ticket(id=$id, name=$name, priceBrutto=$priceBrutto)"
}
