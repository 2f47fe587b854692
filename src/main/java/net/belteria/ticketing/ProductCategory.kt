package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * Represents information about a product category.
 *
 * @property sort Number for sorting.
 * @property tariff Tariff of the product.
 * @property tariffDisplay Tariff of the product for display.
 * @property description Product description.
 * @property name Product name.
 */
@Serializable
data class ProductCategory(
    val sort: Int? = -1,
    val tariff: String? = "",
    val tariffDisplay: String? = "",
    val description: String? = "",
    val name: String? = ""
)
