/*
 * Looks up product options by key across a product's several option lists, and builds a
 * PersonalizationTicket from a product. The untyped search is the base that the typed and
 * product-first variants delegate to.
 */
package net.belteria.ticketing.extension

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.data.personalization.PersonalizationTicket

/**
 * Checks five lists in a fixed order and returns the first match: configurableOptions, then the
 * selected child's required and optional options, then the product's own required and optional
 * options. The key always compares case-insensitively, and a null subType matches any subtype. For
 * example, a key present in both configurableOptions and customOptionalOptions yields the
 * configurable one.
 */
fun Product.searchForProductOption(optionKey: String, subType: String? = null): ProductOption<*>? {
    configurableOptions.firstOrNull { it.optionKey.equals(optionKey, ignoreCase = true) && (subType == null || it.optionSubType.equals(subType, ignoreCase = true)) }?.let { return it }
    selectedChild?.customRequiredOptions?.firstOrNull { it.optionKey.equals(optionKey, ignoreCase = true) && (subType == null || it.optionSubType.equals(subType, ignoreCase = true)) }?.let { return it }
    selectedChild?.customOptionalOptions?.firstOrNull { it.optionKey.equals(optionKey, ignoreCase = true) && (subType == null || it.optionSubType.equals(subType, ignoreCase = true)) }?.let { return it }
    customRequiredOptions.firstOrNull { it.optionKey.equals(optionKey, ignoreCase = true) && (subType == null || it.optionSubType.equals(subType, ignoreCase = true)) }?.let { return it }
    return customOptionalOptions.firstOrNull { it.optionKey.equals(optionKey, ignoreCase = true) && (subType == null || it.optionSubType.equals(subType, ignoreCase = true)) }
}

/**
 * Typed form of [searchForProductOption]: the option of that key as [T], or null when it is absent
 * or of another type.
 */
@JvmName("searchForTypedProductOption")
inline fun <reified T : ProductOption<*>> Product.searchForProductOption(optionKey: String, subType: String? = null): T? =
    searchForProductOption(optionKey, subType) as? T

/**
 * [searchForProductOption] with the product as its first argument, as the AVV and VRR validators
 * call it.
 */
@JvmName("searchForProductOptionOf")
fun searchForProductOption(originalProduct: Product, productOptionType: String, relationIdSubType: String? = null): ProductOption<*>? =
    originalProduct.searchForProductOption(productOptionType, relationIdSubType)

/**
 * A usage of 0 leaves priceLevel and areaNumber empty and validUntil null; any other usage takes
 * these from mainTicketDetail and activeChildProduct. Tariff, name and key prefer mainTicketDetail
 * and fall back to the product's own fields. An empty validTo string is treated as absent rather
 * than parsed.
 */
fun Product.toPersonalizationTicket(userId: Long, usage: Int): PersonalizationTicket {
    return PersonalizationTicket(
            userId = userId,
            tariff = mainTicketDetail?.net ?: tariff ?: "",
            name = mainTicketDetail?.name ?: name,
            priceLevel = if (usage == 0) "" else mainTicketDetail?.priceLevel ?: "",
            key = mainTicketDetail?.id ?: efaId,
            areaNumber = if (usage == 0) "" else activeChildProduct?.areaNumber ?: "",
            validFrom = DateTime(),
            validUntil = if (usage == 0) null else mainTicketDetail?.validTo?.takeIf { it.isNotEmpty() }?.let { ISO8601Formatter.parse(it) },
            usage = usage
    )

}
