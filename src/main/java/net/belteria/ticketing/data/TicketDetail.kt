/*
 * Holds the details of one ticket as a kotlinx.serialization data class, including its prices,
 * legs, validity rules, nested relation keys and a free-form map of string properties.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.util.StringMapSerializer

/**
 * Every property has a default, so a key missing from the input decodes to an empty string, zero
 * or an empty list instead of failing. Only properties is non-null. The url property uses the
 * serial name URL.
 */
@Serializable
data class TicketDetail(
    var id: String? = "", var name: String? = "", var comment: String? = "",
    @SerialName("URL")
    var url: String? = "", var currency: String? = "",
    var priceLevel: String? = "",
    var priceBrutto: Double? = 0.0, var priceNetto: Double? = 0.0, var taxPercent: Double? = 0.0,
    var fromLeg: Int? = 0, var toLeg: Int? = 0, var net: String? = "",
    var person: String? = "", var travellerClass: String? = "",
    var timeValidity: String? = "",
    var validMinutes: Int? = 0,
    var isShortHaul: String? = "",
    var returnsAllowed: String? = "",
    var validForOneJourneyOnly: String? = "",
    var validForOneOperatorOnly: String? = "",
    var nameValidityArea: String? = "",
    var numberOfChanges: Int? = 0,
    val validFrom: String? = "",
    val validTo: String? = "",
    val relationKeys: List<RelationKey>? = emptyList(),
    @Serializable(with = StringMapSerializer::class)
    var properties: Map<String, String> = emptyMap()
)
