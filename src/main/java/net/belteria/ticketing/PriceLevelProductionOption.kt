/*
 * Product option that holds a selected price level and validates it against a list of allowed
 * levels set per instance.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PriceLevelProductionOption(
    var availablePriceLevels: List<PriceLevel>,
    override val optionKey: String = Companion.key,
    override val optionSubType: String = "",
    override val initialData: PriceLevel? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
): ProductOption<PriceLevel>() {
    /**
     * Starts as null, so validate returns false until a level is assigned.
     */
    override var actualData: PriceLevel? = null

    override fun validate(): Boolean {
        // Membership uses the list's equals checks. A null selection never matches, because the
        // list holds only non-null levels.
        return availablePriceLevels.contains(actualData)
    }

    companion object {
        /**
         * Default value for optionKey.
         */
        const val key: String = "PriceLevel"
    }
}
