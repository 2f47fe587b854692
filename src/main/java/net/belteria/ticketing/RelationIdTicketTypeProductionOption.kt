package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

/**
 * Constructor defaults take the key and sub type from the companion.
 */
@Serializable
data class RelationIdTicketTypeProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val initialData: TicketDetail? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: TicketDetail? = null,
    val type: String = "",
) : ProductOption<TicketDetail>() {
    /**
     * Not a constructor parameter, so it is left out of equals, hashCode, copy and toString, and
     * is reset to empty after deserialization.
     */
    var availableDataList: List<TicketDetail> = emptyList()

    // Valid when the first relation key id of the selected detail is offered by one of the available details.
    override fun validate(): Boolean = if (actualData == null) {
        false
    } else {
        // Details without relation keys or with an empty key list map to null.
        val valueList = availableDataList.map { it.relationKeys?.firstOrNull()?.id }
        valueList.contains((actualData as TicketDetail).relationKeys?.firstOrNull()?.id)
    }

    companion object {
        const val key = "RelationId"
        const val subType = "TicketType"
    }
}
