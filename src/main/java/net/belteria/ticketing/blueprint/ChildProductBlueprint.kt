/*
 * Holds a child product record decoded with kotlinx.serialization, mapping the PascalCase JSON
 * keys onto properties and filling the four properties overridden from ProductBlueprint. The
 * custom option blocks stay as raw JsonObject values, while both description fields are decoded
 * through DescriptionSerializer into string maps.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Absent keys take the defaults: empty strings for efaId and name, empty lists, null for the
 * price, display and option fields, and false for jpOnly. Only creditRestrictions and jpOnly are
 * read-only after decoding.
 */
@Serializable
data class ChildProductBlueprint(
    @SerialName("EfaId")                        override var efaId: String? = "",
    @Serializable(with = DescriptionSerializer::class)
    @SerialName("Description")                  override var description: Map<String, String>? = null,
    @SerialName("Name")                         override var name: String? = "",
    @Serializable(with = DescriptionSerializer::class)
    @SerialName("ShortDescription")             override var shortDescription: Map<String, String>? = null,
    @SerialName("PriceLevel")                   var priceLevels: List<String?>? = emptyList(),
    @SerialName("Price")                        var price: Double? = null,
    @SerialName("PriceLevelDisplay")            var priceLevelDisplay: String? = null,
    @SerialName("Persons")                      var persons: List<Int>? = emptyList(),
    @SerialName("CustomOptionsRequired")        var customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional")        var customOptionsOptionalBlueprint: JsonObject? = null,
    @SerialName("CreditRestrictions")           val creditRestrictions: CreditRestrictions? = null,
    @SerialName("JpOnly")                       val jpOnly: Boolean = false,
) : ProductBlueprint()
