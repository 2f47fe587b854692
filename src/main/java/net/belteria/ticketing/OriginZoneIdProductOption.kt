/*
 * Defines a serializable string-valued product option for an origin zone, which counts as valid
 * only once its actualData has been set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class OriginZoneIdProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null,
) : ProductOption<String>() {
    override fun validate(): Boolean {
        // Only actualData is checked, so an option with initialData but null actualData fails,
        // even when isOptional is true.
        return actualData != null
    }
    companion object {
        /**
         * Used as the default optionKey.
         */
        const val key = "OriginZoneId"
    }
}
