/*
 * Holds one child product's descriptive, pricing, passenger and option data as a serializable
 * record, with useQuota as its only property that can be reassigned.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.data.TicketDetail

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any
 * field. areaNumber defaults to an empty string but also accepts null, and priceLevels may hold
 * null entries.
 */
@Serializable
data class ChildProduct(
    val efaId: String = "",
    val description: String = "",
    val name: String = "",
    val shortDescription: String = "",
    val priceLevels: List<String?> = listOf(),
    val priceLevelDisplay: String = "",
    val price: Price = Price(0.0),
    val ticketDetail: TicketDetail? = null,
    val areaNumber: String? = "",
    val numberOfPassenger: Int = 1,
    var useQuota: Int? = 1,
    val customRequiredOptions: List<ProductOption<*>>? = null,
    val customOptionalOptions: List<ProductOption<*>>? = null,
    val creditRestrictions: CreditRestrictions? = null,
    val jpOnly: Boolean = false,
)
