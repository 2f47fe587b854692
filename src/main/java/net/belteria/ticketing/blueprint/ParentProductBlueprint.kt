/*
 * Describes one parent product as a kotlinx.serialization model, read from and written to JSON
 * under the capitalized keys given by each SerialName. Validity and selection dates go through
 * ISO8601DateTimeSerializer, and both descriptions go through DescriptionSerializer into string
 * maps. Child products decode recursively as ChildProductBlueprint entries, while category and
 * option blocks stay untyped JsonObject values. Four properties override members of
 * ProductBlueprint.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Only validFrom has no default, so decoding fails when "ProductValidFrom" is absent. A missing
 * key takes its default, such as sort -1, tariff "", totalCredit 1 or an empty child list.
 */
@Serializable
data class ParentProductBlueprint(

    @SerialName("Sort")
    var sort: Int = -1,

    @SerialName("Tariff")
    var tariff: String = "",

    @SerialName("ProductValidFrom")
        @Serializable(with = ISO8601DateTimeSerializer::class)
    val validFrom: DateTime,

    @SerialName("ProductValidUntil")
        @Serializable(with = ISO8601DateTimeSerializer::class)
    val validUntil: DateTime? = null,

    @SerialName("Selection")
        @Serializable(with = ISO8601DateTimeSerializer::class)
    val selection: DateTime? = null,

    @SerialName("ProductChild")
    var childProducts: List<ChildProductBlueprint> = emptyList(),

    @SerialName("ProductCategory")
    var productCategoryBlueprint: JsonObject? = null,

    @SerialName("CustomOptionsRequired")
    var customOptionsRequiredBlueprint : JsonObject? = null,

    @SerialName("CustomOptionsOptional")
    var customOptionsOptionalBlueprint : JsonObject? = null,

    @SerialName("ConfigurableOptions")
    var configurableOptionsBlueprint : JsonObject? = null,

    @SerialName("PreSale")
    var preSale: String? = "",

    @SerialName("TotalCredit")
    var totalCredit: Int? = 1,

    @SerialName("EfaId")
    override var efaId: String? = "",

    @SerialName("Description")
        @Serializable(with = DescriptionSerializer::class)
    override var description: Map<String, String>? = null,

    @SerialName("Name")
    override var name: String? = "",

    @SerialName("ShortDescription")
        @Serializable(with = DescriptionSerializer::class)
    override var shortDescription: Map<String, String>? = null,

    @SerialName("CreditRestrictions")
    val creditRestrictions: CreditRestrictions? = null
) : ProductBlueprint()
