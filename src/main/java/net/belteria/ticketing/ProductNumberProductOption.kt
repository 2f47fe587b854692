/*
 * Serializable product option whose data is a product number string, keyed by the companion
 * constant; a non-fixed one counts as valid whenever a value is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ProductNumberProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = ""
) : ProductOption<String>() {
    override fun validate(): Boolean {
        // An empty string, the default, still passes; only null fails.
        return actualData != null
    }

    companion object {
        const val key = "ProductNumber"
    }
}
