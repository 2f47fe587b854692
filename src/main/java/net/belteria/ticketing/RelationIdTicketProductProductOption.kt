/*
 * Serializable ticket-product option whose key and subtype default to the companion constants; it
 * carries TicketDetail values, and validation succeeds only when actualData is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class RelationIdTicketProductProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val initialData: TicketDetail? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: TicketDetail? = null
) : ProductOption<TicketDetail>() {

    companion object {
        const val key: String = "RelationId"
        const val subType: String = "TicketProduct"
    }

    var selectedEfaId: String = ""
    var availableDataList: List<TicketDetail> = emptyList()

    override fun validate(): Boolean {
        actualData ?: return false
        // Only the first relation key counts: a null or empty list, or a null or empty id on that
        // first entry, makes validation fail.
        return !actualData?.relationKeys?.firstOrNull()?.id.isNullOrEmpty()
    }

}
