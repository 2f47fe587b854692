/*
 * Defines a serializable passenger-type option whose chosen value is checked against an allowed
 * list, by default ADULT and CHILD with ADULT preselected.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PassengerTypeProductOption(
    val validTypes: List<PassengerType> = listOf(PassengerType.ADULT, PassengerType.CHILD),
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override val initialData: PassengerType? = PassengerType.ADULT
) : ProductOption<PassengerTypeProductOption.PassengerType>() {

    enum class PassengerType {
        ADULT, CHILD
    }

    companion object {
        const val key = "PassengerType"
    }

    /**
     * Starts null and is set after construction; it is not a constructor parameter.
     */
    override var actualData: PassengerType? = null

    /**
     * Returns false while actualData is null, because validTypes cannot contain null.
     */
    override fun validate() = validTypes.contains(actualData)
}
