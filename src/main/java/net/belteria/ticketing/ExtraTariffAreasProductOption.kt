/*
 * Holds a serializable product option whose value is a list of strings, with its key defaulting to
 * the companion constant and most flags fixed by constructor defaults.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ExtraTariffAreasProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: List<String>? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: List<String>? = null) : ProductOption<List<String>>() {

    /**
     * Any non-null list passes, even an empty one, while a null value passes only when isOptional
     * is true.
     */
    override fun validate() = if (actualData != null) {
        true
    } else {
        isOptional
    }

    companion object {
        const val key = "ExtraTariffAreas"
    }
}
