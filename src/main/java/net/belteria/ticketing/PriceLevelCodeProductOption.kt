/*
 * Serializable product option carrying a price level code string, keyed by default with the
 * companion constant and valid once its actual data is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PriceLevelCodeProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null,
) : ProductOption<String>() {
    override fun validate(): Boolean{
        // Only nullness is checked, so an empty string passes and initialData is ignored.
        return actualData != null
    }
    companion object {
        const val key = "PriceLevelCode"
    }
}
