package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * Represents the target zone for an order item
 *
 * @param optionKey special key to identify the option (here predefined)
 * @param optionSubType additional data for a sub type
 * @param initialData initial default data (configurationData)
 * @param isFixed marks that the order items cannot change if this is true
 * @param isVisible allows to hide the option
 * @param isOptional marks the option as optional
 * @param actualData stored user data
 */
@Serializable
data class TargetZoneIdProductOption(
    override val optionKey: String = "TargetZoneId",
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {
    /**
     * Validation passes only once actualData has been set. Any non-null value counts, including an
     * empty string. The isOptional flag is not consulted here, so an optional option without data
     * still fails.
     */
    override fun validate(): Boolean = actualData != null

    companion object {
        /**
         * Same text as the optionKey default. Changing only one of them makes lookups by key miss
         * options built with the default.
         */
        const val key = "TargetZoneId"
    }
}
