package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class Product(
    val tariff: String? = "",
    val efaId: String = "",
    val description: String = "",
    val name: String = "",
    val shortDescription: String = "",
    val fromPrice: Price? = null,
    var actualPrice: Price? = null,
    val configurableOptions: List<ProductOption<*>>,
    val customRequiredOptions: List<ProductOption<*>>,
    val customOptionalOptions: List<ProductOption<*>>,
    val childProducts: List<ChildProduct>,
    val totalCredit: Int = 1,
    var mainTicketDetail: TicketDetail? = null,
    var activeChildProduct: ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,
    var selectedChild: ChildProduct? = null,
    val creditRestrictions: CreditRestrictions? = null
) {

    /**
     * Declared outside the constructor, so copy() does not carry it over and equals() and
     * hashCode() ignore it.
     */
    var customProperties: JsonObject = JsonObject(emptyMap())

    companion object {
        // Malformed JSON, or JSON missing one of the four list fields without defaults, throws a
        // SerializationException instead of returning null.
        fun fromJson(str: String): Product? = jsonTicketingParserEncodingDefaults.decodeFromString(
            serializer(),
            str
        )
    }

    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    /**
     * Order is configurable, then required, then optional options; duplicates are kept.
     */
    internal fun allProductOptions(): List<ProductOption<*>> = listOf(
        configurableOptions,
        customRequiredOptions,
        customOptionalOptions
    ).flatten()
}
