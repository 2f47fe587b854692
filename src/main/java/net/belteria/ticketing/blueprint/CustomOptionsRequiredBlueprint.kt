/*
 * Holds a ticket option's origin, relation, product and price details as a kotlinx-serializable
 * value, with its validity bounds written as ISO 8601 date-times.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Every property has a default, so keys missing from the input decode to null bounds, empty
 * strings or a zero price. Keys other than the two bounds use capitalized SerialName spellings.
 */
@Serializable
data class CustomOptionsRequiredBlueprint(
    @Serializable(with = ISO8601DateTimeSerializer::class) val validFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class) val validUntil: DateTime? = null,
    @SerialName("OriginStop") var originStop: String = "",
    @SerialName("OriginZoneId") var originZoneId: String = "",
    @SerialName("OriginZoneName") var originZoneName: String = "",
    @SerialName("OriginStopId") var originStopId: String = "",
    @SerialName("RelationId") var relationId: String = "",
    @SerialName("ProductNumber") var productNumber: String = "",
    @SerialName("PriceLevel") var priceLevel: String = "",
    @SerialName("Price") var price: Double = 0.0
)
