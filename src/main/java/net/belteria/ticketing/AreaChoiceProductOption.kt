/*
 * Holds the serializable area-choice option of a product, with a default for every property. Only
 * actualData can change after construction, and validate passes once it holds any non-null value,
 * even an empty string.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class AreaChoiceProductOption(
    override val optionKey: String = "AreaChoice",
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null,
) : ProductOption<String>() {
    override fun validate(): Boolean {
        return actualData != null
    }

    companion object {
        const val key = "AreaChoice"
    }
}
