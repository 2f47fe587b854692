/*
 * A serializable product option that holds a selected ProductInstance and accepts it only if its
 * id matches an instance in a list that is assigned after construction.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.ProductInstance

@Serializable
data class RelationIdProductInstanceProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,

    override val initialData: ProductInstance? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,

    override var actualData: ProductInstance? = null,
    var priceLevel: String = ""
) : ProductOption<ProductInstance>() {

    /**
     * Starts empty, so validate returns false until this list is filled.
     */
    var availableDataList: List<ProductInstance> = listOf()

    companion object {
        const val key = "RelationId"
        const val subType = "ProductInstance"
    }

    // Valid only when the selected instance's id is among the available instances.
    override fun validate(): Boolean {
        // A missing selection fails even when isOptional is true.
        if (actualData == null) return false
        val list = availableDataList.map { it.id }
        return list.contains(actualData!!.id)
    }
}
