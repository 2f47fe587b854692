/*
 * Product option whose value is a RelationArea; it validates only when a value is set and its id
 * occurs among the ids of availableDataList.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
data class RelationIdValueProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val initialData: RelationArea? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: RelationArea? = null
) :
    ProductOption<RelationArea>() {

    /**
     * Set after construction; while it stays empty, validate returns false for every value.
     */
    var availableDataList: List<RelationArea> = emptyList()

    override fun validate(): Boolean {
        if(actualData == null) {
            return false
        }

        val availableIds = availableDataList.map { it.id }.toList()
        // Matches by id only, so other fields that differ from the listed entry still pass.
        return availableIds.contains((actualData as RelationArea).id)
    }

    companion object {
        const val key = "RelationId"
        const val subType = "Value"
    }
}
