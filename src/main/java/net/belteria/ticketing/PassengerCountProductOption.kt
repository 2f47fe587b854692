/*
 * Holds a serializable passenger-count choice that is valid only when it matches one of the
 * allowed counts.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PassengerCountProductOption(
    val availableNumberOfPassengers: List<Int>,
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val initialData: Int? = null,
    override val isOptional: Boolean = false
) : ProductOption<Int>() {
    override var actualData: Int? = null
    /**
     * A null actualData always fails, because the list holds only non-null Ints; with [1, 2, 4], 2
     * passes and 3 fails.
     */
    override fun validate() = availableNumberOfPassengers.contains(actualData)


    companion object {
        // Default for optionKey.
        const val key = "PassengerCount"
    }
}
